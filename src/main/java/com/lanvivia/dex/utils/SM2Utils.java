/*
 * SM2 encryption and signing on the sm2p256v1 curve, built on BouncyCastle. Private keys are hex
 * integers and public keys are hex-encoded curve points. Both are rebuilt from their strings on
 * each call against one curve and domain set up once. Unlike RsaUtil, the text comes first and the
 * key last in the argument lists. Signing and verifying also take a user ID that both sides must
 * share, and every failure is wrapped in DexRequestException.
 */
package com.lanvivia.dex.utils;

import com.lanvivia.dex.exception.DexRequestException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.SM2Signer;
import org.bouncycastle.util.encoders.Hex;

/**
 * SM2加解密及签名工具,密钥、密文及签名均为十六进制,公钥为非压缩点
 */
public class SM2Utils {

    /**
     * Looked up once when the class loads; both key builders below use this curve, and the domain
     * built from it next.
     */
    private static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");

    private static final ECDomainParameters DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(), SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

    /**
     * 公钥加密
     */
    public static String encrypt(String text, String publicKey) {
        try {
            // Each call uses a new engine, so no initialised state is shared between calls.
            SM2Engine engine = new SM2Engine();
            // The random source supplies a fresh ephemeral key each time, so encrypting the same
            // text twice gives different ciphertext. Decryption must use the same engine mode,
            // here the engine default on both sides.
            engine.init(true, new ParametersWithRandom(getPublicKey(publicKey), new SecureRandom()));
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            return Hex.toHexString(engine.processBlock(data, 0, data.length));
        } catch (Exception e) {
            throw new DexRequestException("SM2公钥加密失败", e);
        }
    }

    /**
     * 私钥解密
     */
    public static String decrypt(String cipher, String privateKey) {
        try {
            SM2Engine engine = new SM2Engine();
            engine.init(false, getPrivateKey(privateKey));
            byte[] data = Hex.decode(cipher);
            return new String(engine.processBlock(data, 0, data.length), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new DexRequestException("SM2私钥解密失败", e);
        }
    }

    /**
     * 私钥签名,公钥由私钥推出,传入的公钥不参与签名
     * @param userId 签名方标识
     */
    public static String sign(String text, String userId, String publicKey, String privateKey) {
        try {
            SM2Signer signer = new SM2Signer();
            // The user ID bytes are hashed into the signed digest, so verifying with a different
            // ID fails even when the key and text match.
            signer.init(true, new ParametersWithID(new ParametersWithRandom(getPrivateKey(privateKey), new SecureRandom()), userId.getBytes(StandardCharsets.UTF_8)));
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            signer.update(data, 0, data.length);
            return Hex.toHexString(signer.generateSignature());
        } catch (Exception e) {
            throw new DexRequestException("SM2签名失败", e);
        }
    }

    /**
     * 公钥验签,签名不符时返回false
     * @param userId 签名方标识
     */
    public static Boolean verify(String text, String sign, String userId, String publicKey) {
        try {
            SM2Signer signer = new SM2Signer();
            signer.init(false, new ParametersWithID(getPublicKey(publicKey), userId.getBytes(StandardCharsets.UTF_8)));
            byte[] data = text.getBytes(StandardCharsets.UTF_8);
            signer.update(data, 0, data.length);
            // Returns false when the signature does not match; a malformed hex string or key
            // throws and is wrapped instead.
            return signer.verifySignature(Hex.decode(sign));
        } catch (Exception e) {
            throw new DexRequestException("SM2验签失败", e);
        }
    }

    private static ECPublicKeyParameters getPublicKey(String publicKey) {
        // decodePoint rejects bytes that do not encode a point on the curve, and that exception is
        // wrapped by the caller.
        return new ECPublicKeyParameters(SM2_CURVE.getCurve().decodePoint(Hex.decode(publicKey)), DOMAIN);
    }

    private static ECPrivateKeyParameters getPrivateKey(String privateKey) {
        // The private key is read as a base-16 integer, with no separators allowed.
        return new ECPrivateKeyParameters(new BigInteger(privateKey, 16), DOMAIN);
    }
}
