package com.lanvivia.dex.validate;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 入向参数校验器
 */
public interface ParamsValidate {

	/**
	 * 解密前参数校验
	 */
	public boolean validateBeforeDecrypt(String params, Map<String, String> publicKeyMap,
			HttpServletRequest request, HttpServletResponse response);

	/**
	 * 解密后参数校验
	 */
	public boolean validateAfterDecrypt(String params, HttpServletRequest request, HttpServletResponse response);

}
