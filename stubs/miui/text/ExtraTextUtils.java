/*
 * Stand-in for the phone maker's miui.text.ExtraTextUtils (host framework, not on these machines).
 */
package miui.text;

public class ExtraTextUtils {
    /** Lower-case hexadecimal of the bytes. */
    public static String toHexReadable(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
