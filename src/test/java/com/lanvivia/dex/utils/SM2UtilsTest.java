/*
 * Tests SM2Utils with a fixed hex key pair that DexUtilsTest also uses. A long text must
 * round-trip, and a signature made under one user ID must verify only for the unchanged text.
 */
package com.lanvivia.dex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class SM2UtilsTest {

    /**
     * These keys are public so DexUtilsTest can reuse them. Every test here assumes the two keys
     * form a matching pair.
     */
    public static final String PUBLIC_KEY = "045ead9e020615e2dcdad2a831a44f5e8a484da36ab04c0053f494ddced5b8525a6edc44af08936a92ed5ceebde2bbe2a5cce08a752e18980734b40e99069bf380";

    public static final String PRIVATE_KEY = "ae558efd27a23326f14886ee1a5dbdc44379fde7c1e96354133833e9bddf7037";

    @Test
    void longTextRoundTripsUnchanged() {
        String cipher = SM2Utils.encrypt(RsaUtilTest.LONG_TEXT, PUBLIC_KEY);
        // Unlike the RSA test, no URL decoding happens here, so decrypt must give back the exact
        // original text.
        assertEquals(RsaUtilTest.LONG_TEXT, SM2Utils.decrypt(cipher, PRIVATE_KEY));
    }

    @Test
    void signatureVerifiesOnlyForTheSignedText() {
        String sign = SM2Utils.sign(RsaUtilTest.LONG_TEXT, "lanvivia", null, PRIVATE_KEY);
        // verify must receive the same user ID, "lanvivia", that was passed to sign.
        assertTrue(SM2Utils.verify(RsaUtilTest.LONG_TEXT, sign, "lanvivia", PUBLIC_KEY));
        assertFalse(SM2Utils.verify(RsaUtilTest.LONG_TEXT + " ", sign, "lanvivia", PUBLIC_KEY));
    }
}
