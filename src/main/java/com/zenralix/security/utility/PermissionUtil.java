/*
 * Holds one app's package name and a map from permission id to action. The getter hands out the
 * live map, so changes made through it show in the object; the setter replaces the map outright.
 */
package com.zenralix.security.utility;

import java.util.HashMap;

public class PermissionUtil {

    /** An app and the action (1 reject, 2 prompt, 3 accept) of each of its permissions. */
    public static class AppPermissionInfo {
        private String mPackageName;
        private HashMap<Long, Integer> mPermissionToAction = new HashMap<Long, Integer>();

        public String getPackageName() {
            return mPackageName;
        }

        public void setPackageName(String packageName) {
            mPackageName = packageName;
        }

        public HashMap<Long, Integer> getPermissionToAction() {
            return mPermissionToAction;
        }

        public void setPermissionToAction(HashMap<Long, Integer> permissionToAction) {
            mPermissionToAction = permissionToAction;
        }
    }
}
