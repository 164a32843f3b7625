/*
 * Packs messages for the wake-path server and unpacks its answers: zipAndEncrypt compresses,
 * encrypts under a fresh IV and puts the IV in front, and decryptAndUnzip takes the IV off the
 * front, decrypts the rest and decompresses, so each undoes the other.
 */
package com.zenralix.request;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The wake-path server's transfer form: the message gzip-compressed, then AES/CBC-encrypted with the
 * key the program and its server share; a random IV of 16 bytes goes in front.
 */
public class TransferUtil {
    /**
     * A fixed key known to both ends; its 16 bytes make the cipher AES-128.
     */
    private static final byte[] KEY = "wakepath.xfer.k1".getBytes();
    private static final int IV_LENGTH = 16;

    public static byte[] zipAndEncrypt(byte[] data) throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        GZIPOutputStream gzip = new GZIPOutputStream(zipped);
        gzip.write(data);
        gzip.close();

        byte[] iv = new byte[IV_LENGTH];
        // A new random IV per message gives different output for the same input each time; the
        // receiver learns it from the first 16 bytes.
        new SecureRandom().nextBytes(iv);
        byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(zipped.toByteArray());

        // PKCS5 padding rounds the ciphertext up to whole 16-byte blocks, so 20 compressed bytes
        // become 32 and the result is 48 bytes, IV first.
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }

    public static byte[] decryptAndUnzip(byte[] data) throws Exception {
        // The first 16 bytes are the IV, and only the bytes after them are decrypted.
        byte[] iv = Arrays.copyOf(data, IV_LENGTH);
        byte[] zipped = cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, IV_LENGTH, data.length - IV_LENGTH);

        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(zipped));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = gzip.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        gzip.close();
        return out.toByteArray();
    }

    private static Cipher cipher(int mode, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(iv));
        return cipher;
    }
}
