/*
 * Stand-in for the phone maker's miui.security.DigestUtils (host framework, not on these machines).
 */
package miui.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
    /** The digest of the text's UTF-8 bytes by the named algorithm ("MD5", "SHA-1", ...). */
    public static byte[] get(CharSequence text, String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm).digest(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
