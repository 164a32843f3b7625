/*
 * Stand-in for the phone maker's miui.util.IOUtils (host framework, not on these machines).
 */
package miui.util;

import java.io.Closeable;

public class IOUtils {
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                // closing quietly
            }
        }
    }
}
