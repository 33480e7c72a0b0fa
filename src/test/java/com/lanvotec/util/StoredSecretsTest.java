/*
 * Stores a CryptoUtil-encrypted value under a preference key and checks the ciphertext hides the
 * plain text. It must decrypt only with the key it was made with, and it must be removed cleanly
 * afterwards. A second test pins HashUtil to a fixed hex output and keeps PasswordEncoder apart
 * from it.
 */
package com.lanvotec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredSecretsTest {

    @Test
    public void anEncryptedValueStoredInThePreferencesReadsBackOnlyWithItsKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String plain = "{\"version\":\"1.0\",\"accounts\":[]}";
        String key = KeyProvider.get("");

        KTPreferences.putString(context, "kt_sso_login_user", CryptoUtil.encrypt(plain, key));
        // Reads the raw stored string, bypassing any decryption.
        String stored = KTPreferences.getPreferences(context).getString("kt_sso_login_user", null);

        // The JSON field name must not show in what was stored.
        assertFalse(stored.contains("accounts"));
        assertEquals(plain, CryptoUtil.decrypt(stored, key));
        String withOtherKey;
        try {
            // The other key may throw or return different text; either counts as not reading back.
            withOtherKey = CryptoUtil.decrypt(stored, KeyProvider.get("other"));
        } catch (Exception expected) {
            withOtherKey = null;
        }
        assertNotEquals(plain, withOtherKey);

        KTPreferences.remove(context, "kt_sso_login_user");
        // After removal the default null comes back.
        assertEquals(null, KTPreferences.getPreferences(context).getString("kt_sso_login_user", null));
    }

    @Test
    public void aHashIsTheSameHexDigestEachTime() {
        // The hash of the empty string is pinned to a fixed 32-digit hex value.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HashUtil.hash(""));
        assertEquals(HashUtil.hash("elmetia_tagging_key"), HashUtil.hash("elmetia_tagging_key"));
        // PasswordEncoder must not give the same output as HashUtil.
        assertNotEquals(HashUtil.hash("secret"), PasswordEncoder.encode("secret"));
        // The encoded form must not contain the password itself.
        assertFalse(PasswordEncoder.encode("secret").contains("secret"));
    }
}
