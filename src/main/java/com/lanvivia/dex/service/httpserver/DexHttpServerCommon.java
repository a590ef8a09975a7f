/*
 * Variant of DexHttpServer that ignores encryptEntireParams: decrypt and encrypt hand the whole
 * string straight to DexEncrypt, with no envelope and no JSON parsing. When the input is empty or
 * no DexEncrypt is set, the input is returned unchanged.
 */
package com.lanvivia.dex.service.httpserver;

import com.lanvivia.dex.service.encrypt.DexEncrypt;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 服务端数据处理类，加解密由外部参数来确定
 * 
 *
 */
public class DexHttpServerCommon extends DexHttpServer {


	public DexHttpServerCommon(DexEncrypt dexEncrypt) {
		super(dexEncrypt);
	}

	public DexHttpServerCommon() {
		super();
	}

	/**
	 * 对请求参数进行解密
	 *
	 * @param requestParams
	 * @return
	 */
	@Override
	public String  decrypt(String requestParams) {
		if(StringUtils.isEmpty(requestParams) || this.dexEncrypt==null) {
			return requestParams;
		}
		requestParams = this.dexEncrypt.decrypt(requestParams);
		return requestParams;
	}

	/**
	 * 对返回的数据进行加密处理
	 *
	 * @param responseData
	 * @return
	 */
	@Override
	public String  encrypt(String responseData, Map<String, String> publicKeyMap) {
		if(StringUtils.isEmpty(responseData) || this.dexEncrypt==null) {
			return responseData;
		}
		// publicKeyMap is passed to DexEncrypt as given.
		return this.dexEncrypt.encrypt(responseData, publicKeyMap);
	}

}
