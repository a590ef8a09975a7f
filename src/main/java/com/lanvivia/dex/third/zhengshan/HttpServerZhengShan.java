/*
 * Server counterpart of HttpClientZhengShan. It unwraps the encryptParam field of a request,
 * decrypting it when a DexEncrypt is set. Replies are plain JSON objects of data, code and msg,
 * never encrypted, with code 0 for success and 1 for failure.
 */
package com.lanvivia.dex.third.zhengshan;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.lanvivia.dex.exception.DexResponseException;
import com.lanvivia.dex.service.httpserver.DexHttpServer;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端请求处理
 *
 */
public class HttpServerZhengShan extends DexHttpServer {

	private Logger logger = LoggerFactory.getLogger(HttpServerZhengShan.class);

	/**
	 * Five minutes in milliseconds: 300000.
	 */
	public static final Long TIME_INTERVAL = 5 * 60 * 1000L;

	/**
	 * 对请求参数进行解密
	 */
	@Override
	public String decrypt(String requestParams) {
		if (StringUtils.isEmpty(requestParams)) {
			return requestParams;
		}
		JSONObject paramJson = JSONObject.parseObject(requestParams);
		// An empty object such as {} yields an empty string rather than an error.
		if (paramJson.isEmpty()) {//如果请求参数为空，直接返回空字符串
			return "";
		}
		// Any other object lacking encryptParam raises DexResponseException.
		if (!paramJson.containsKey(HttpClientZhengShan.PARAMS_KEY)) {
			throw new DexResponseException(String.format("请求参数中不包含具体参数【%s】", HttpClientZhengShan.PARAMS_KEY));
		}
		String params = paramJson.getString(HttpClientZhengShan.PARAMS_KEY);
		if (this.dexEncrypt != null) {
			params = this.dexEncrypt.decrypt(params);
			paramJson = JSONObject.parseObject(params);
		}
		return params;
	}

	/**
	 * 对返回的数据进行封装处理
	 * @param responseData
	 * @return
	 */
	@Override
	public String encrypt(String responseData, Map<String,String> publicKeyMap) {
		// No encryption happens here; the result is only wrapped by renderSuccess.
		return this.renderSuccess(responseData);
	}

	@Override
	public String getExceptioinRtn(String message, Map<String, String> publicKeyMap) {
		JSONObject json = new JSONObject();
		json.put("data", "");
		json.put("code", "1");
		json.put("msg", message);
		return json.toJSONString();
	}

	public String renderSuccess(String msg) {
		JSONObject json = new JSONObject();
		if (StringUtils.isNotEmpty(msg)) {
            // Valid JSON is embedded as parsed structure and other text as a string; for example,
            // [1,2] gives data [1,2], while empty input gives data "".
            json.put("data", JSONValidator.from(msg).validate() ? JSONObject.parse(msg) : msg);
		} else {
			json.put("data", "");
		}
		json.put("code", "0");
		json.put("msg", "操作成功");
		return JSON.toJSONString(json, SerializerFeature.WriteMapNullValue);
	}

}
