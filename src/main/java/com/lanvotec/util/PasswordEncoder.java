/*
 * Hashes a password's UTF-8 bytes with SHA-256 and reuses HashUtil.toHex, giving 64 lower-case hex
 * digits.
 */
package com.lanvotec.util;

import java.security.MessageDigest;

/**
 * Turns a password into what the account requests send in its place: its SHA-256 digest as
 * lower-case hex, so a plain password never leaves the device. No password (null, as the binding
 * requests that set none pass) stays null.
 */
public class PasswordEncoder {

    public static String encode(String password) {
        if (password == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return HashUtil.toHex(md.digest(password.getBytes("utf-8")));
        } catch (Exception e) {
            // Failures are wrapped as unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
