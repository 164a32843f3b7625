/*
 * The resource files bundled in the assets that ResUnpacker serves, each with its type and the
 * version code of the copy shipped.
 */
package com.zenralix.security;

import java.util.HashMap;

public class Resources {

    public enum ResourceType {
        ANY, JSON
    }

    public static class ResourceInfo {
        public final String fileName;
        public final int versionCode;
        public final ResourceType type;

        public ResourceInfo(String fileName, int versionCode, ResourceType type) {
            this.fileName = fileName;
            this.versionCode = versionCode;
            this.type = type;
        }
    }

    public static final HashMap<String, ResourceInfo> RESOURCE_FILES = new HashMap<String, ResourceInfo>();

    static {
        RESOURCE_FILES.put("bwlist.ini", new ResourceInfo("bwlist.ini", 1, ResourceType.JSON));
    }
}
