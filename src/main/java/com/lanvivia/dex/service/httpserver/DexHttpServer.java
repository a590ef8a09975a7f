/*
 * Handles request and response payloads on the server side, steered by an optional DexEncrypt and
 * the encryptEntireParams switch. decrypt turns received text into plain text, encrypt prepares a
 * result for the caller, and getExceptioinRtn builds a failure reply. In whole mode the entire
 * text is decrypted, or a DexResponseBody envelope is built and encrypted. In partial mode only
 * the data field of a parsed body is processed.
 */
package com.lanvivia.dex.service.httpserver;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.JSONValidator;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.baomidou.mybatisplus.toolkit.IdWorker;
import com.lanvivia.dex.model.DexRequestBody;
import com.lanvivia.dex.model.DexResponseBody;
import com.lanvivia.dex.service.encrypt.DexEncrypt;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务端请求处理
 *
 */
public class DexHttpServer {

	private Logger logger = LoggerFactory.getLogger(DexHttpServer.class);
	
	/**
	 * Null after the no-argument constructor; decrypt, encrypt and getExceptioinRtn then pass the
	 * text through without encryption.
	 */
	protected  DexEncrypt dexEncrypt;

	/**
	 * 判断是否是对请求报文全体做加密处理还是做其中加密域的部分进行加密和解密
	 * 默认是全体
	 */
	protected Boolean encryptEntireParams = true;

	public DexHttpServer(DexEncrypt dexEncrypt) {
		this.dexEncrypt = dexEncrypt;
	}
	
	public DexHttpServer() {
		
	}

	/**
	 * 对请求参数进行解密
	 *
	 * @param requestParams
	 * @return
	 */
	public String  decrypt(String requestParams) {
		if(StringUtils.isEmpty(requestParams) || this.dexEncrypt==null) {
			return requestParams;
		}
		if(encryptEntireParams) {
			return this.dexEncrypt.decrypt(requestParams);
		}
		// Partial mode decrypts only the data field, treating a null field as the empty string,
		// and then serialises the body back to JSON.
		DexRequestBody dexRequestBody = JSONObject.parseObject(requestParams, DexRequestBody.class);
		if(dexRequestBody == null ) {
			return requestParams;
		}
		dexRequestBody.setData(this.dexEncrypt.decrypt(dexRequestBody.getData() == null ? "" : dexRequestBody.getData().toString()));
		return JSONObject.toJSONString(dexRequestBody);
	}

	/**
	 * 对返回的数据进行加密处理
	 *
	 * @param responseData
	 * @return
	 */
	public String  encrypt(String responseData, Map<String, String> publicKeyMap) {
		if(StringUtils.isEmpty(responseData) || this.dexEncrypt==null) {
			return responseData;
		}

		if(encryptEntireParams) {
			DexResponseBody dexResponseBody = new DexResponseBody();
			dexResponseBody.setTxStatus("1");
			// Typing of the data: true and false become Booleans, non-JSON text stays a string,
			// and valid JSON is parsed so it nests as structure. For example, {"a":1} nests as an
			// object, while ok stays the string "ok".
			if(StringUtils.isNotBlank(responseData) && ("true".equals(responseData) || "false".equals(responseData))) {  //布尔类型转化
				dexResponseBody.setData(Boolean.valueOf(responseData));
			} else
			if(!JSONValidator.from(responseData).validate()) {  //非JSON文本原样返回
				dexResponseBody.setData(responseData);
			} else {
				dexResponseBody.setData(JSONObject.parse(responseData));
			}
			dexResponseBody.setRtnMessage("返回成功");
			// The sequence number comes from IdWorker, and the date and time come from the local
			// clock.
			dexResponseBody.setReceiveSeqNo(IdWorker.getId());
			dexResponseBody.setReceiveDate(LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
			dexResponseBody.setReceiveTime(LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
			logger.info("返回数据处理后返回给第三方的数据格式：======="+dexResponseBody.toString());
			return this.dexEncrypt.encrypt(dexResponseBody.toString(), publicKeyMap);
		}
		// Partial mode expects responseData to be a serialised DexResponseBody; only a non-null
		// data field is encrypted, and WriteMapNullValue keeps null fields in the output.
		DexResponseBody dexResponseBody = JSONObject.parseObject(responseData, DexResponseBody.class);
		if(dexResponseBody.getData() != null) {
			dexResponseBody.setData(this.dexEncrypt.encrypt(dexResponseBody.getData().toString(), publicKeyMap));
		}
		return JSONObject.toJSONString(dexResponseBody, SerializerFeature.WriteMapNullValue);
	}
	
	/**
	 * 获取抛出异常返回给第三方数据
	 * @param message
	 * @return
	 */
	public String getExceptioinRtn(String message, Map<String, String> publicKeyMap) {
		DexResponseBody dexResponseBody = new DexResponseBody();
		// The failure envelope uses txStatus 0 where success uses 1, and it is encrypted only when
		// a DexEncrypt is set.
		dexResponseBody.setTxStatus("0");
		dexResponseBody.setRtnMessage(message);
		message = dexResponseBody.toString();
		if(this.dexEncrypt != null) {
			message = this.dexEncrypt.encrypt(dexResponseBody.toString(), publicKeyMap);
		}
		return message;
	}


	public DexEncrypt getDexEncrypt() {
		return dexEncrypt;
	}

	public void setDexEncrypt(DexEncrypt dexEncrypt) {
		this.dexEncrypt = dexEncrypt;
	}

	public Boolean getEncryptEntireParams() {
		return encryptEntireParams;
	}

	public void setEncryptEntireParams(Boolean encryptEntireParams) {
		this.encryptEntireParams = encryptEntireParams;
	}
}
