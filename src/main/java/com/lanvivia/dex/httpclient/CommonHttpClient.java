/*
 * Sends HTTP POST requests and returns the body of a 200 response as text. doPostKeyValue posts
 * form-encoded pairs to a URL given per call. doPost posts the params map as JSON to the
 * configured httpUrl, encrypting it first when a DexEncrypt is set. Both build the request through
 * generateHttpPost, which applies the stored headers. Both finish in executePost, which sets the
 * content type, runs the call on a new client and passes the text through the overridable
 * processResult. Failures surface as DexRequestException.
 */
package com.lanvivia.dex.httpclient;

import com.alibaba.fastjson.JSONObject;
import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.service.encrypt.DexEncrypt;
import com.lanvivia.dex.utils.CommonUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;

/**
 * 带加密的增强型httpclient
 */
public class CommonHttpClient {
	/**
	 * Only this status yields a result; any other code is reported as a failed request.
	 */
	private final static int RESPONSE_CODE_200 = 200;

	/**
	 * Copied onto every request built by generateHttpPost.
	 */
	protected Map<String, String> headers;
	protected String httpUrl;
	protected DexEncrypt dexEncrypt;

	public DexEncrypt getDexEncrypt() {
		return dexEncrypt;
	}

	public void setDexEncrypt(DexEncrypt dexEncrypt) {
		this.dexEncrypt = dexEncrypt;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public String doPostKeyValue(String httpUrl, Map<String, String> params) {
		if (StringUtils.isEmpty(httpUrl)) {
			throw new DexRequestException("请求路径不能为空");
		}
		HttpPost httpPost = generateHttpPost(httpUrl);
		if (params != null && !params.isEmpty()) {
			final List<NameValuePair> list = new ArrayList<>();
			// Entries whose key or value is null or empty are dropped, e.g. {a=1, b=""} sends only
			// a=1.
			params.entrySet().stream().filter(item -> !StringUtils.isAnyEmpty(item.getKey(), item.getValue())).forEach(item -> list.add(new BasicNameValuePair(item.getKey(), item.getValue())));
			// If every entry was dropped, no body is set, and executePost then labels the request
			// as JSON.
			if (CollectionUtils.isNotEmpty(list)) {
				UrlEncodedFormEntity httpEntity = new UrlEncodedFormEntity(list, StandardCharsets.UTF_8);
				httpPost.setEntity(httpEntity);
			}
		}
		return executePost(httpPost);
	}

	public String doPost(Map<String, String> params) {
		if (StringUtils.isEmpty(httpUrl)) {
			throw new DexRequestException("请求路径不能为空");
		}
		HttpPost httpPost = generateHttpPost(httpUrl);
		setHttpParams(httpPost, params);
		return executePost(httpPost);
	}

	protected void setHttpParams(HttpPost httpPost, Map<String, String> params) {
		if (params != null && !params.isEmpty()) {
			// The whole map becomes one JSON string, so the body is a single JSON or encrypted
			// text rather than form fields.
			String message = JSONObject.toJSONString(params);
			if (dexEncrypt != null) {
				message = dexEncrypt.encrypt(message, null);
			}
			StringEntity entity = new StringEntity(message, StandardCharsets.UTF_8);
			httpPost.setEntity(entity);
		}
	}

	protected void setHttpHeaders(HttpPost httpPost) {
		if (headers != null && !headers.isEmpty()) {
			headers.entrySet().stream().forEach(item -> {
				httpPost.setHeader(item.getKey(), item.getValue());
			});
		}
	}

	/**
	 * Subclasses can override this to unwrap or decrypt the response; here the text is returned
	 * unchanged.
	 */
	protected String processResult(String result) {
		return result;
	}

	/**
	 * The null return is never reached from the public methods, since both reject an empty URL
	 * before calling this.
	 */
	private HttpPost generateHttpPost(String httpUrl) {
		if (StringUtils.isEmpty(httpUrl)) {
			return null;
		}
		HttpPost httpPost = new HttpPost(httpUrl);
		setHttpHeaders(httpPost);
		return httpPost;
	}

	private String executePost(HttpPost httpPost) {
		// A new client is built for each call and closed when the try block ends.
		try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
			// Set after the configured headers, so for non-form bodies this value takes precedence
			// over a Content-type from headers.
			if (!(httpPost.getEntity() instanceof UrlEncodedFormEntity)) {
				httpPost.setHeader("Content-type", "application/json;charset=utf-8");
			}
			Optional<HttpResponse> httpResponse = Optional.ofNullable(httpClient.execute(httpPost));
			// A non-200 status, a missing entity or a body that fails to read each leave the
			// Optional empty, which then throws DexRequestException("请求失败").
			String result = httpResponse.filter(item -> item.getStatusLine().getStatusCode() == RESPONSE_CODE_200).map(HttpResponse::getEntity).map(item -> {
				try {
					return CommonUtils.transformInputstream(item.getContent());
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}).orElseThrow(() -> new DexRequestException("请求失败"));
			return processResult(result);
		} catch (IOException e) {
			e.printStackTrace();
			throw new DexRequestException("组织请求参数失败", e);
		}
	}

}
