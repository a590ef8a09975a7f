/*
 * Builds an encrypted, signed POST with DexUtils and checks it from the receiving side. The body
 * must decrypt back with the SM2 private key, plain headers must pass through unchanged, and
 * x-sign must verify.
 */
package com.lanvivia.dex.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.junit.jupiter.api.Test;

class DexUtilsTest {

    @Test
    void httpPostBodyDecryptsAndSignVerifies() throws Exception {
        LinkedHashMap<String, String> headers = new LinkedHashMap<>();
        headers.put("x-sender-id", "example-sender");
        headers.put("x-method", "hello");
        // The '+', '%' and Chinese characters catch any encoding step on the way that is not
        // reversed exactly.
        String body = "{\"name\":\"张三 + 1%\"}";

        HttpPost httpPost = DexUtils.getHttpPost("http://127.0.0.1/dex/hello", headers, body, SM2UtilsTest.PUBLIC_KEY, SM2UtilsTest.PRIVATE_KEY);

        String encBody = EntityUtils.toString(httpPost.getEntity());
        assertEquals(body, SM2Utils.decrypt(encBody, SM2UtilsTest.PRIVATE_KEY));
        assertEquals("hello", httpPost.getFirstHeader("x-method").getValue());
        String sign = httpPost.getFirstHeader("x-sign").getValue();
        // The signed data is built from the encrypted body, not the plain one. Verification uses
        // the user ID "exampleuser", so this passes only if DexUtils signed under that same ID.
        assertTrue(SM2Utils.verify(DexUtils.rangeSignData(headers, encBody), sign, "exampleuser", SM2UtilsTest.PUBLIC_KEY));
    }
}
