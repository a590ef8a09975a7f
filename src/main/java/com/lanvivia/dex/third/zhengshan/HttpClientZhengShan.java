/*
 * Client hooks for ZhengShan: the POST body holds the request parameters as JSON, optionally
 * encrypted, wrapped under the single key encryptParam. Response text is returned as received.
 */
package com.lanvivia.dex.third.zhengshan;

import com.alibaba.fastjson.JSONObject;
import com.lanvivia.dex.httpclient.CommonHttpClient;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class HttpClientZhengShan extends CommonHttpClient {

    public static final String PARAMS_KEY = "encryptParam";
    public static final String TIMESTAMP = "timestamp";

    @Override
    protected void setHttpParams(HttpPost httpPost, Map<String, String> params) {

        // Null or empty parameters leave the request without an entity.
        if(params == null || params.isEmpty()) return ;
        // A millisecond timestamp is added only if the caller supplied none, and it is written
        // into the caller's map.
        if(!params.containsKey(TIMESTAMP)) {
            params.put(TIMESTAMP, String.valueOf(System.currentTimeMillis()));
        }
        String bodyParams = JSONObject.toJSONString(params);
        if(StringUtils.isNotEmpty(bodyParams)) {
            if(dexEncrypt != null) {  //如果配置了加密解密处理类，则进行加密处理
                bodyParams = dexEncrypt.encrypt(bodyParams, null);
            }
            JSONObject jsonObject = new JSONObject();
            // Example: {a=1} becomes {"a":"1","timestamp":"..."}, and after optional encryption
            // the body is {"encryptParam":"<that text>"}.
            jsonObject.put(PARAMS_KEY,bodyParams);
            StringEntity stringEntity = new StringEntity(jsonObject.toJSONString(), StandardCharsets.UTF_8);
            httpPost.setEntity(stringEntity);
        } else {
            StringEntity stringEntity = new StringEntity(bodyParams, StandardCharsets.UTF_8);
            httpPost.setEntity(stringEntity);
        }
    }

    @Override
    protected String processResult(String result) {
        if(StringUtils.isEmpty(result)) {  //如果返回结果为空，则原样返回
            return result;
        }

        return result;

    }

}
