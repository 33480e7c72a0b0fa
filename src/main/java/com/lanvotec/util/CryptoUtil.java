/*
 * Encrypts text with a random IV on each call, and decrypts it by splitting that IV off the
 * decoded bytes; both sides derive the same AES key from the key string.
 */
package com.lanvotec.util;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of stored text. The AES key is the SHA-256 digest of the key string; the output
 * is Base64 of a random 16-byte IV followed by the ciphertext (CBC, PKCS5 padding).
 */
public class CryptoUtil {

    static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    public static String encrypt(String plainText, String key) throws Exception {
        byte[] iv = new byte[16];
        // A fresh IV on each call makes the same text encrypt to different output every time.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plainText.getBytes("utf-8"));
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Throws when the text was not encrypted with this key (or is not Base64 at all).
     */
    public static String decrypt(String encryptedText, String key) throws Exception {
        byte[] data = Base64.decode(encryptedText, Base64.NO_WRAP);
        // 16 bytes or fewer would hold only the IV and no ciphertext block, since PKCS5 padding
        // always yields at least one 16-byte block.
        if (data.length <= 16) {
            throw new IllegalArgumentException("not an encrypted value");
        }
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new IvParameterSpec(Arrays.copyOf(data, 16)));
        // The ciphertext is read in place after the 16 IV bytes.
        return new String(cipher.doFinal(data, 16, data.length - 16), "utf-8");
    }

    static SecretKeySpec secretKey(String key) throws Exception {
        // SHA-256 always gives 32 bytes, so any key string becomes a 256-bit AES key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes("utf-8"));
        return new SecretKeySpec(digest, "AES");
    }
}
