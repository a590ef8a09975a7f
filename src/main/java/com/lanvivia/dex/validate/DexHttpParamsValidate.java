/*
 * Checks the signature of an incoming request before its payload is decrypted, and accepts every
 * request after decryption. Six required headers must be non-blank. Those headers, plus the
 * optional format header, are joined in ascending name order, and then the raw params are
 * appended. The joined text, the sign header and the key map go to the encryption service. The
 * service must be set through the setter before any check runs.
 */
package com.lanvivia.dex.validate;

import com.lanvivia.dex.exception.DexResponseException;
import com.lanvivia.dex.service.encrypt.DexEncrypt;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Dex互联网协议 参数校验器
 */
public class DexHttpParamsValidate implements ParamsValidate {

	/**
	 * Stays null until setDexEncrypt is called.
	 */
	private DexEncrypt dexEncrypt;

	@Override
	public boolean validateAfterDecrypt(String params, HttpServletRequest request, HttpServletResponse response) {
		return true;
	}

	@Override
	public boolean validateBeforeDecrypt(String params, Map<String, String> publicKeyMap, HttpServletRequest request,
			HttpServletResponse response) {
		String senderId = request.getHeader("x-sender-id");
		String areaCode = request.getHeader("x-area-code");
		String industryCode = request.getHeader("x-industry-code");
		String method = request.getHeader("x-method");
		String apiVersion = request.getHeader("x-version");
		String timeStamp = request.getHeader("x-timestamp");
		String format = request.getHeader("x-format");

		String requestSign = request.getHeader("x-sign");

		// x-format and x-sign are not required here, so a missing sign header reaches checkSign as
		// null.
		if (StringUtils.isAnyBlank(senderId, areaCode, industryCode, method, apiVersion, timeStamp)) {
			throw new DexResponseException("请求头信息不完整,验签失败。");
		}

		// 按头名称排序后拼接,再追加请求参数,作为验签原文
		Map<String, String> headerMap = new TreeMap<>();
		// The TreeMap orders keys by name, so x-area-code comes before x-format, which comes
		// before x-industry-code, whatever the put order.
		headerMap.put("x-sender-id", senderId);
		headerMap.put("x-area-code", areaCode);
		headerMap.put("x-industry-code", industryCode);
		headerMap.put("x-method", method);
		headerMap.put("x-version", apiVersion);
		headerMap.put("x-timestamp", timeStamp);
		// x-format 可选, 为空时客户端不签
		if (StringUtils.isNotEmpty(format)) {
			headerMap.put("x-format", format);
		}

		StringBuilder sb = new StringBuilder();
		Iterator<Entry<String, String>> it = headerMap.entrySet().iterator();

		while (it.hasNext()) {
			Entry<String, String> entry = it.next();
			// Name and value are joined with no separator, so x-method with value query becomes
			// "x-methodquery".
			sb.append(entry.getKey()).append(entry.getValue());
		}
		sb.append(params);
		return dexEncrypt.checkSign(publicKeyMap, requestSign, sb.toString());

	}

	public DexEncrypt getDexEncrypt() {
		return dexEncrypt;
	}

	public void setDexEncrypt(DexEncrypt dexEncrypt) {
		this.dexEncrypt = dexEncrypt;
	}

}
