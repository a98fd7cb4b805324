/*
 * Hashes text to a hex MD5 string. The UTF-8 bytes go through MessageDigest, and each of the 16
 * digest bytes becomes two hex digits.
 */
package com.solrafen.norranex.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {

    /**
     * The MD5 of the UTF-8 bytes of the text, as 32 lowercase hex digits.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as its unsigned value, so -1 gives "ff" and 10 gives "0a".
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
