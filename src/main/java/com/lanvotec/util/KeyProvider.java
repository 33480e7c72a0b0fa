/*
 * Derives a key string as the MD5 hex of a fixed prefix plus the name, the same for equal names.
 */
package com.lanvotec.util;

/**
 * Gives the key that CryptoUtil uses for one kind of stored data. The key is derived from the
 * name, so every game on the device that uses the SDK reads the shared account store with the
 * same key.
 */
public class KeyProvider {

    public static String get(String name) {
        return HashUtil.hash("lanvotec.store." + name);
    }
}
