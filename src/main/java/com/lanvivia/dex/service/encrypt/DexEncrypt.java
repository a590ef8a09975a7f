package com.lanvivia.dex.service.encrypt;

import java.util.Map;

/**
 * @Description: 加密接口
 */
public interface DexEncrypt {

    /**
     * 加密方法
     *
     * @param value        加密值
     * @param publicKeyMap 公钥来源
     * @return 加密后数据
     */
    String encrypt(String value, Map<String, String> publicKeyMap);

    /**
     * 解密方法
     *
     * @param value 解密值
     * @return 解密后数据
     */
    String decrypt(String value);

    /**
     * 获取私钥
     *
     * @return
     */
    String getPrivateKey();

    /**
     * 获取公钥
     *
     * @return
     */
    String getFetchPublicKey();

    /**
     * 验签方法,返回true表示验签通过
     *
     * @param sign
     * @param params
     * @return
     */
    Boolean checkSign(Map<String, String> publicKeyMap, String sign, String params);

    /**
     * 签名方法
     *
     * @param params
     * @return
     */
    String sign(String params);
}
