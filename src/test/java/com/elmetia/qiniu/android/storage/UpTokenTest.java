/*
 * Checks that UpToken.parse accepts only a token of three colon-separated parts whose last part is
 * a URL-safe Base64 JSON policy with both a scope and a deadline, and returns null otherwise.
 */
package com.elmetia.qiniu.android.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elmetia.qiniu.android.utils.UrlSafeBase64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpTokenTest {

    /**
     * Builds a token with fixed first and second parts, so only the encoded policy varies between
     * cases.
     */
    static String token(String policy) {
        return "accessKey:signature:" + UrlSafeBase64.encodeToString(policy);
    }

    @Test
    public void aTokenParsesOnlyWithThreePartsAScopeAndADeadline() {
        String good = token("{\"scope\":\"videos\",\"deadline\":1900000000,\"returnUrl\":\"http://127.0.0.1/done\"}");
        // A parsed token keeps the whole string it was parsed from, and the returnUrl in its
        // policy is reported by hasReturnUrl.
        UpToken upToken = UpToken.parse(good);
        assertEquals(good, upToken.token);
        assertTrue(upToken.hasReturnUrl());

        // Each case fails one rule: a null token, two parts, a policy that isn't JSON, a policy
        // without scope, and a policy without deadline.
        assertNull(UpToken.parse(null));
        assertNull(UpToken.parse("accessKey:signature"));
        assertNull(UpToken.parse(token("not json")));
        assertNull(UpToken.parse(token("{\"deadline\":1900000000}")));
        assertNull(UpToken.parse(token("{\"scope\":\"videos\"}")));
    }
}
