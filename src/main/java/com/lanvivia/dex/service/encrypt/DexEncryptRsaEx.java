/*
 * Performs RSA encryption, decryption, signing and verification through RsaUtil, fetching the
 * public key over HTTP when it is missing. The constructor sets only the two keys;
 * fetchPublicKeyUrl, mapParams and refreshPublicKey come from setters and must be set before
 * encrypt needs a remote key. encrypt stores any fetched key in the publicKey field, which
 * checkSign and getFetchPublicKey then read, so verifying before any encrypt uses only the
 * constructor key. The publicKeyMap arguments are ignored here.
 */
package com.lanvivia.dex.service.encrypt;

import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.utils.CommonUtils;
import com.lanvivia.dex.utils.RsaUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: DEX 远程调用服务器实现方式
 */
public class DexEncryptRsaEx implements DexEncrypt {

    /**
     * 私钥
     */
    private String privateKey;

    /**
     * 公钥,为空时通过远程调用获取
     */
    private String publicKey;

    /**
     * 是否重新获取远程调用公钥
     */
    private Boolean refreshPublicKey;

    /**
     * 远程获取扩展参数
     */
    private Map<String, String> mapParams;

    /**
     * 远程获取公钥的服务器url
     */
    private String fetchPublicKeyUrl;

    private Logger logger = LoggerFactory.getLogger(DexEncryptRsaEx.class);


    public DexEncryptRsaEx(String publicKey, String privateKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    @Override
    public String encrypt(String value, Map<String, String> publicKeyMap) {
        if (StringUtils.isEmpty(value)) {
            return value;
        }
        //先将转义的部分恢复
        value = StringEscapeUtils.unescapeJava(value);
        // With refreshPublicKey true, every call fetches again and overwrites the cached key; with
        // it null or false, only an empty key triggers a fetch.
        if(StringUtils.isEmpty(publicKey) || Boolean.TRUE.equals(refreshPublicKey)) {
            publicKey = fetchPublicKey(fetchPublicKeyUrl, mapParams);
        }
        // fetchPublicKey returns null for an empty URL, a non-200 status or an unreadable body,
        // and each of those ends here in DexRequestException.
        if (StringUtils.isEmpty(publicKey)) {
            logger.error("未获取到公钥无法进行加密");
            throw new DexRequestException("未获取到公钥无法进行加密");
        }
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
            logger.error("解密或者解密失败,返回解密前信息" + value + "错误信息:" + e);
        }
        return value;
    }

    @Override
    public String getPrivateKey() {
        return privateKey;
    }

    @Override
    public String getFetchPublicKey() {
        return publicKey;
    }

    @Override
    public Boolean checkSign(Map<String, String> publicKeyMap, String sign, String params) {
        // Uses the stored key as is, with no fetch, so it is null if encrypt has not fetched one
        // and none was given at construction.
        return RsaUtil.verify(publicKey, params, sign);
    }

    @Override
    public String sign(String value) {
        return RsaUtil.sign(privateKey, value);
    }

    /**
     * 调用接口获取公钥
     *
     * @return 公钥,获取失败返回null
     */
    public String fetchPublicKey(String httpUrl, Map<String, String> mapParams) {
        if (StringUtils.isEmpty(httpUrl)) {
            return null;
        }
        List<BasicNameValuePair> basicNameValuePairs = new ArrayList<>();
        //获取组装参数
        if (mapParams != null && mapParams.size() > 0) {
            mapParams.entrySet().stream().forEach(item -> basicNameValuePairs.add(new BasicNameValuePair(item.getKey(), item.getValue())));
        }
        try (CloseableHttpClient httpClient = HttpClientBuilder.create().build()) {
            String params = EntityUtils.toString(new UrlEncodedFormEntity(basicNameValuePairs, StandardCharsets.UTF_8));
            // An empty parameter list encodes to an empty string, so the URL is used without a "?"
            // when there are no parameters.
            if (StringUtils.isNotEmpty(params)) {
                httpUrl = String.format("%s?%s", httpUrl, params);
            }
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(httpUrl));
            httpGet.setHeader("Content-type", "application/json;charset=utf-8");
            Optional<HttpResponse> httpResponse = Optional.ofNullable(httpClient.execute(httpGet));
            // The whole response body, as converted by CommonUtils.transformInputstream, becomes
            // the key and is read before try-with-resources closes the client. A read failure
            // inside the lambda is printed and yields null instead of an exception.
            return httpResponse.filter(item -> item.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
                    .map(item -> item.getEntity())
                    .map(item -> {
                        try {
                            return CommonUtils.transformInputstream(item.getContent());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }).orElse(null);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DexRequestException("组织请求参数失败", e);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new DexRequestException(String.format("GET 请求路径封装失败【%s】", httpUrl), e);
        }
    }

    public Boolean getRefreshPublicKey() {
        return refreshPublicKey;
    }

    public void setRefreshPublicKey(Boolean refreshPublicKey) {
        this.refreshPublicKey = refreshPublicKey;
    }

    public Map<String, String> getMapParams() {
        return mapParams;
    }

    public void setMapParams(Map<String, String> mapParams) {
        this.mapParams = mapParams;
    }

    public String getFetchPublicKeyUrl() {
        return fetchPublicKeyUrl;
    }

    public void setFetchPublicKeyUrl(String fetchPublicKeyUrl) {
        this.fetchPublicKeyUrl = fetchPublicKeyUrl;
    }
}
