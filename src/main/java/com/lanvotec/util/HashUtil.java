/*
 * Computes the MD5 of a string's UTF-8 bytes and writes it as 32 lower-case hex digits; toHex is
 * shared with PasswordEncoder.
 */
package com.lanvotec.util;

import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex, used for cache file names and request signatures.
 */
public class HashUtil {

    public static String hash(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return toHex(md.digest(text.getBytes("utf-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking each nibble with 0xf drops the sign extension, so byte -1 gives "ff".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
