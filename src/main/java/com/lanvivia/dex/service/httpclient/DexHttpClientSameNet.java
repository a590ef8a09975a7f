/*
 * Overrides two hooks of DexHttpClient for same-network calls: the response status comes from one
 * response header, and every request goes to the fixed httpUrl, whatever the request body holds.
 */
package com.lanvivia.dex.service.httpclient;

import com.lanvivia.dex.model.DexRequestBody;
import com.lanvivia.dex.model.DexRequestHeader;
import com.lanvivia.dex.model.DexResponseHeader;
import com.lanvivia.dex.service.encrypt.DexEncrypt;

import org.apache.http.HttpResponse;

/**
 * 同网络请求处理工具
 *
 */
public class DexHttpClientSameNet extends DexHttpClient {

	protected static final String STATUS_CODE_NET_SAME = "x-sameNetTxStatus";

	public DexHttpClientSameNet(DexRequestHeader dexRequestHeader) {
		super(dexRequestHeader);
	}

	public DexHttpClientSameNet(DexRequestHeader dexRequestHeader, DexEncrypt dexEncrypt) {
		super(dexRequestHeader, dexEncrypt);
	}

	@Override
	protected DexResponseHeader getResponseStatus(HttpResponse response) {
		DexResponseHeader dexResponseHeader = new DexResponseHeader(false);
		// Only the first header named x-sameNetTxStatus is read, and its text is stored as the
		// status unchanged.
		dexResponseHeader.setStatus(response.getFirstHeader(STATUS_CODE_NET_SAME).getValue());
		return dexResponseHeader;
	}

	@Override
	protected String buildHttpUrl(DexRequestBody dexRequestBody) {
		return this.httpUrl;
	}
	
	
}
