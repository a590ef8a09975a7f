/*
 * Round-trips a text longer than one RSA block through RsaUtil, and checks that a signature fails
 * once the text changes. A 2048-bit RSA key pair is made once when the class loads. The keys reach
 * RsaUtil as Base64 strings of their standard encodings: X.509 for the public key and PKCS#8 for
 * the private key.
 */
package com.lanvivia.dex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class RsaUtilTest {

    /**
     * 长于一个RSA分段,含 '+' '%' 与中文
     */
    static final String LONG_TEXT = "{\"name\":\"张三 + 1%\",\"memo\":\"" + "数据交换+%20测试".repeat(40) + "\"}";

    private static final KeyPair KEY_PAIR = generate();

    @Test
    void longTextRoundTripsUnchanged() throws Exception {
        String cipher = RsaUtil.encryptByPublicKey(publicKey(), LONG_TEXT);
        // The test URL-decodes the decrypted text once before comparing. It passes only if
        // encryptByPublicKey URL-encoded the text first; otherwise the '+' and the literal "%20"
        // in LONG_TEXT would both decode to spaces.
        String decoded = URLDecoder.decode(RsaUtil.decryptByPrivateKey(privateKey(), cipher), StandardCharsets.UTF_8.name());
        assertEquals(LONG_TEXT, decoded);
    }

    @Test
    void signatureVerifiesOnlyForTheSignedText() {
        String sign = RsaUtil.sign(privateKey(), LONG_TEXT);
        assertTrue(RsaUtil.verify(publicKey(), LONG_TEXT, sign));
        // A single trailing space must be enough to make verification fail.
        assertFalse(RsaUtil.verify(publicKey(), LONG_TEXT + " ", sign));
    }

    private String publicKey() {
        return Base64.getEncoder().encodeToString(KEY_PAIR.getPublic().getEncoded());
    }

    private String privateKey() {
        return Base64.getEncoder().encodeToString(KEY_PAIR.getPrivate().getEncoded());
    }

    /**
     * Checked exceptions are wrapped in IllegalStateException because this runs from a static
     * field initializer, which cannot throw them.
     */
    private static KeyPair generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
