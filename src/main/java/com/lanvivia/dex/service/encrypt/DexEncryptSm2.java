/*
 * Encrypts, decrypts, signs and verifies with SM2 through SM2Utils, choosing the public key the
 * same way in encrypt and checkSign. A non-empty publicKeyMap, or an empty one when
 * refreshPublicKey is true, is resolved through CommonUtils.getPublicSecret with the sender alias
 * for fewer than 3 entries and the receiver alias otherwise, and the result overwrites the
 * publicKey field. sign also reads that field, so its output depends on which key the last encrypt
 * or checkSign call stored.
 */
package com.lanvivia.dex.service.encrypt;

import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.utils.CommonUtils;
import com.lanvivia.dex.utils.SM2Utils;
import com.lanvivia.framework.core.util.CollectionUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: DEX 本地实现方式
 */
public class DexEncryptSm2 implements DexEncrypt {

    /**
     * 私钥
     */
    private String privateKey;

    /**
     * 公钥 !!!注意,publicKey数据会在每次请求处理的方法中自动修改,如果非多线程情况下使用
     */
    private String publicKey;

    /**
     * 收款方公钥别名,yml定义的别名
     */
    private String receiverPublicSecret;

    /**
     * 发款方公钥别名,yml定义的别名
     */
    private String senderPublicSecret;

    /**
     * 重新获取公钥 比如发现公钥发生变化过,或者更新提供新的公钥可以使得 公钥可以重新刷新
     */
    private Boolean refreshPublicKey;

    private Logger logger = LoggerFactory.getLogger(DexEncryptSm2.class);

    public DexEncryptSm2(String publicKey, String privateKey, String receiverPublicSecret, String senderPublicSecret,Boolean refreshPublicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.receiverPublicSecret = receiverPublicSecret;
        this.senderPublicSecret = senderPublicSecret;
        this.refreshPublicKey=refreshPublicKey;
    }

    @Override
    public String encrypt(String value, Map<String, String> publicKeyMap) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        //覆盖publicKey 公钥
        if (CollectionUtil.isNotEmpty(publicKeyMap) || (publicKeyMap != null && Boolean.TRUE.equals(refreshPublicKey))) {
            if (publicKeyMap.size() < 3) {
                publicKey = CommonUtils.getPublicSecret(senderPublicSecret, publicKeyMap);
            } else {
                publicKey = CommonUtils.getPublicSecret(receiverPublicSecret, publicKeyMap);
            }
        }
        //加密前要保证 参数不乱码,所以要先转码处理
        try {
            value = URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The key check comes after encoding but before any SM2 call, so an empty key throws
        // DexRequestException without attempting encryption.
        if (StringUtils.isEmpty(publicKey)) {
            logger.error("未获取到公钥无法进行加密");
            throw new DexRequestException("未获取到公钥无法进行加密");
        }
        value = SM2Utils.encrypt(value, publicKey);
        return value;
    }

    @Override
    public String decrypt(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            value = SM2Utils.decrypt(value, privateKey);
            //URL 解码
            value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // If SM2 decryption throws, the ciphertext is returned unchanged; if only URL decoding
            // throws, the decrypted but still encoded text is returned.
            logger.error("解密或者解密失败,返回解密前信息" + value + "错误信息:" + e);
        }
        return value;
    }

    @Override
    public String getPrivateKey() {
        // Both key getters return null rather than the stored keys, unlike the RSA
        // implementations.
        return null;
    }

    @Override
    public String getFetchPublicKey() {
        return null;
    }

    @Override
    public Boolean checkSign(Map<String, String> publicKeyMap, String sign, String params) {
        //覆盖publicKey 公钥
        if (CollectionUtil.isNotEmpty(publicKeyMap) || (publicKeyMap != null && Boolean.TRUE.equals(refreshPublicKey))) {
            if (publicKeyMap.size() < 3) {
                publicKey = CommonUtils.getPublicSecret(senderPublicSecret, publicKeyMap);
            } else {
                publicKey = CommonUtils.getPublicSecret(receiverPublicSecret, publicKeyMap);
            }
        }
        // The same USER_ID constant is passed here and in sign, so both sides of a signature use
        // one identifier.
        return SM2Utils.verify(params, sign, USER_ID, publicKey);
    }

    /**
     * 加签验签混合使用 公钥私钥都要使用
     */
    private static final String USER_ID = "lanvivia";

    @Override
    public String sign(String value) {
        return SM2Utils.sign(value, USER_ID, publicKey, privateKey);
    }

}
