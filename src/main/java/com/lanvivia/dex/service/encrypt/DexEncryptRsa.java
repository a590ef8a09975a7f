/*
 * Encrypts, decrypts, signs and verifies with RSA through RsaUtil, using a private key fixed at
 * construction and a public key field that encrypt and checkSign may replace. Both methods pick
 * the key the same way: a non-empty publicKeyMap, or an empty one when refreshPublicKey is true,
 * is resolved through CommonUtils.getPublicSecret with the sender alias when it has fewer than 3
 * entries and with the receiver alias otherwise. A replaced key stays in the field, so later
 * calls, including getFetchPublicKey, see whichever key was chosen last. Decryption undoes URL
 * encoding after the RSA step.
 */
package com.lanvivia.dex.service.encrypt;

import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.utils.CommonUtils;
import com.lanvivia.dex.utils.RsaUtil;
import com.lanvivia.framework.core.util.CollectionUtil;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: DEX 本地RSA实现方式
 */
public class DexEncryptRsa implements DexEncrypt {

    /**
     * 私钥
     */
    private String privateKey;

    /**
     * 公钥 !!!注意,公钥会在方法调用的时候自动更改,所以适应多个公钥交替操作需要重新赋值该公钥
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

    private Logger logger = LoggerFactory.getLogger(DexEncryptRsa.class);

    public DexEncryptRsa(String publicKey, String privateKey, String receiverPublicSecret, String senderPublicSecret, Boolean refreshPublicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.receiverPublicSecret = receiverPublicSecret;
        this.senderPublicSecret = senderPublicSecret;
        this.refreshPublicKey= refreshPublicKey;
    }

    @Override
    public String encrypt(String value,Map<String, String> publicKeyMap) {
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
        // Runs after the override, so an empty lookup result also ends here with
        // DexRequestException rather than reaching RsaUtil.
        if (StringUtils.isEmpty(publicKey)) {
            throw new DexRequestException("未获取到公钥无法进行加密");
        }
        logger.info("获取的公钥为============" + publicKey);
        value = RsaUtil.encryptByPublicKey(publicKey, value);
        return value;
    }

    @Override
    public String decrypt(String value) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        try {
            value = RsaUtil.decryptByPrivateKey(privateKey, value);
            //URL 解码
            value = URLDecoder.decode(value, StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // Failure is swallowed: if RSA decryption fails, the input comes back unchanged, while
            // if only URL decoding fails, the already decrypted text is returned.
            logger.error("解密或者解密失败,返回解密前信息" + value + "错误信息:" + e);
        }
        return value;
    }

    @Override
    public String getPrivateKey() {
        return this.privateKey;
    }

    @Override
    public String getFetchPublicKey() {
        return this.publicKey;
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
        logger.info("验签方法获取的公钥为============" + publicKey);
        return RsaUtil.verify(publicKey, params, sign);
    }

    @Override
    public String sign(String value) {
        return RsaUtil.sign(privateKey, value);
    }

}
