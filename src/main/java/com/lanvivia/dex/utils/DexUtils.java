/*
 * Builds a signed POST: headers are copied in order, the body is encrypted with the public key,
 * and a signature over the headers plus the encrypted body is added as x-sign.
 */
package com.lanvivia.dex.utils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class DexUtils {

    /**
     * 加签获取HttpPost
     * @param serverUrl
     * @param headers
     * @param body
     * @return
     */
    public static HttpPost getHttpPost(String serverUrl, LinkedHashMap<String, String> headers, String body,String publicKey,String privateKey){
        HttpPost httpPost = new HttpPost(serverUrl);
        for(Map.Entry<String, String> i : headers.entrySet()){
            httpPost.addHeader(i.getKey(),i.getValue());
        }

        String encBody = SM2Utils.encrypt(body, publicKey);
        HttpEntity httpEntity = new StringEntity(encBody, "UTF-8");
        httpPost.setEntity(httpEntity);
        String signData = rangeSignData(headers, encBody);
        String sign = SM2Utils.sign(signData,"exampleuser",publicKey,privateKey);
        // setHeader replaces any x-sign already copied from headers.
        httpPost.setHeader("x-sign",sign);
        return httpPost;
    }

    /**
     * Appends each key directly followed by its value, in insertion order, then the encrypted
     * body, with no separators; for example, {a=1, b=2} with body XYZ gives a1b2XYZ.
     */
    public static String rangeSignData(LinkedHashMap<String, String> headers, String encBody){
        StringBuilder sb =  new StringBuilder();
        for(Map.Entry<String,String> i : headers.entrySet()){
            sb.append(i.getKey()).append(i.getValue());
        }
        sb.append(encBody);
        return sb.toString();
    }


}
