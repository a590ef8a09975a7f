/*
 * Wraps JDK RSA for DEX. It encrypts with an X.509 public key, decrypts with a PKCS#8 private key,
 * and signs and verifies with SHA256withRSA, all as static methods with no shared state. Plaintext
 * is URL-encoded before encryption and then cut into chunks that fit the key. Decryption gives
 * back the URL-encoded text, so the caller must URL-decode it to get the original. Every checked
 * failure comes out as DexRequestException.
 */
package com.lanvivia.dex.utils;

import com.lanvivia.dex.exception.DexRequestException;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA加解密及签名工具,密钥、密文及签名均为Base64
 */
public class RsaUtil {

    private static final String KEY_ALGORITHM = "RSA";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * PKCS1 填充占用的字节数
     */
    private static final int PADDING_SIZE = 11;

    /**
     * 公钥加密,加密前先做URL编码,按密钥长度分段加密
     * @param publicKey X.509 公钥
     * @param text 明文
     * @return 密文
     */
    public static String encryptByPublicKey(String publicKey, String text) {
        try {
            PublicKey key = getPublicKey(publicKey);
            // With the default JDK provider the bare "RSA" transformation means ECB with PKCS#1
            // v1.5 padding, which is what the 11-byte reserve above assumes.
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // URL-encoding turns the text into ASCII before it is turned into bytes. For example
            // "张" becomes "%E5%BC%A0", which is 9 bytes, a space becomes "+" and "+" becomes
            // "%2B".
            byte[] data = URLEncoder.encode(text, StandardCharsets.UTF_8.name()).getBytes(StandardCharsets.UTF_8);
            // Encrypted chunks are joined before the Base64 step. With a 256-byte key, 600
            // plaintext bytes become chunks of 245, 245 and 110, and the output is 3 × 256 = 768
            // cipher bytes.
            return Base64.getEncoder().encodeToString(doFinal(cipher, data, blockSize(key) - PADDING_SIZE));
        } catch (Exception e) {
            throw new DexRequestException("RSA公钥加密失败", e);
        }
    }

    /**
     * 私钥解密,按密钥长度分段解密,返回的仍是URL编码后的文本
     * @param privateKey PKCS#8 私钥
     * @param text 密文
     * @return 明文
     */
    public static String decryptByPrivateKey(String privateKey, String text) {
        try {
            PrivateKey key = getPrivateKey(privateKey);
            Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] data = Base64.getDecoder().decode(text);
            // Decryption splits the cipher bytes by the whole block size, so the ciphertext length
            // must be a multiple of it; encryptByPublicKey always produces that.
            return new String(doFinal(cipher, data, blockSize(key)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DexRequestException("RSA私钥解密失败", e);
        }
    }

    /**
     * 私钥签名
     */
    public static String sign(String privateKey, String text) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(getPrivateKey(privateKey));
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new DexRequestException("RSA签名失败", e);
        }
    }

    /**
     * 公钥验签,签名不符时返回false
     */
    public static Boolean verify(String publicKey, String text, String sign) {
        try {
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(getPublicKey(publicKey));
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            // A signature that does not match returns false; malformed Base64 or a bad key throws
            // and is wrapped instead.
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            throw new DexRequestException("RSA验签失败", e);
        }
    }

    private static PublicKey getPublicKey(String publicKey) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
    }

    private static PrivateKey getPrivateKey(String privateKey) throws GeneralSecurityException {
        return KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
    }

    private static int blockSize(Key key) {
        // Rounds the modulus bit length up to whole bytes: 2048 bits gives 256 and 1024 gives 128.
        return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
    }

    private static byte[] doFinal(Cipher cipher, byte[] data, int blockSize) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each step encrypts or decrypts one chunk with a separate doFinal, and the last chunk may
        // be short. Empty input runs no steps and gives empty output.
        for (int offset = 0; offset < data.length; offset += blockSize) {
            out.writeBytes(cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset)));
        }
        return out.toByteArray();
    }
}
