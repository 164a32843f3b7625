/*
 * Sets a file's access mode from its octal permission bits (owner and others; group follows
 * others, as java.io.File can tell only those two apart).
 */
package com.zenralix.security.utility;

import java.io.File;

public class FileUtils {

    /**
     * Returns 0 when every bit was applied, -1 otherwise (e.g. when the file does not exist).
     */
    public static int setPermissions(File file, int mode) {
        boolean ok = file.setReadable((mode & 0004) != 0, false)
                & file.setWritable((mode & 0002) != 0, false)
                & file.setExecutable((mode & 0001) != 0, false)
                & file.setReadable((mode & 0400) != 0, true)
                & file.setWritable((mode & 0200) != 0, true)
                & file.setExecutable((mode & 0100) != 0, true);
        return ok ? 0 : -1;
    }
}
