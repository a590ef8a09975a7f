package com.lanvivia.dex.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.factory.DexHttpFactory;
import com.lanvivia.dex.httpclient.CommonHttpClient;
import com.lanvivia.dex.model.DexRequestBody;
import com.lanvivia.dex.model.DexRequestHeader;
import com.lanvivia.dex.model.DexResponseBody;
import com.lanvivia.dex.service.encrypt.DexEncryptRsa;
import com.lanvivia.dex.service.encrypt.DexEncryptRsaEx;
import com.lanvivia.dex.service.encrypt.DexEncryptSm2;
import com.lanvivia.dex.service.httpclient.DexHttpClientCrossNet;
import com.lanvivia.dex.service.httpclient.DexHttpClientSameNet;
import com.lanvivia.dex.service.httpserver.DexHttpServer;
import com.lanvivia.dex.stub.DexPlatformStub;
import com.lanvivia.dex.third.zhengshan.HttpClientZhengShan;
import com.lanvivia.dex.utils.RsaUtil;
import com.lanvivia.dex.utils.SM2UtilsTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = DexExample.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT)
class DexExampleTest {

    @Autowired
    private DexHttpFactory dexHttpFactory;
    @Autowired
    private DexPlatformStub dexPlatformStub;
    @Autowired
    private DexEncryptRsa dexEncrypt;
    @Autowired
    private DexHttpServer dexHttpServer;
    @Autowired
    private DexRequestHeader dexRequestHeader;
    @Value("${dex.platform.url}")
    private String platformUrl;
    @Value("${dex.rsa.public-key}")
    private String publicKey;
    @Value("${dex.rsa.private-key}")
    private String privateKey;
    @Value("http://127.0.0.1:${server.port}")
    private String serverUrl;

    @Test
    void sameNetExecuteAnswersTheDataSent() {
        DexResponseBody answer = dexHttpFactory.getDexHttpClient("dexHttpClient").execute(request("张三"));
        assertEquals("1", answer.getTxStatus());
        assertEquals("张三", ((JSONObject) answer.getData()).getJSONObject("data").getString("name"));
    }

    @Test
    void crossNetExecuteIsAnsweredAfterARepeat() {
        DexHttpClientCrossNet client = new DexHttpClientCrossNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()), dexEncrypt, 100, 3);
        client.setHttpUrl(platformUrl + "/cross/");
        DexResponseBody answer = client.execute(request("李四"));
        assertEquals("1", answer.getTxStatus());
        assertEquals("李四", ((JSONObject) answer.getData()).getJSONObject("data").getString("name"));
    }

    @Test
    void aspectAnswersTxStatus0WhenTheSignatureDoesNotHold() {
        DexRequestHeader noVersion = header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod());
        noVersion.setVersion(null);
        assertEquals("0", sameNet(noVersion).execute(request("张三")).getTxStatus());

        DexHttpClientSameNet tampering = new DexHttpClientSameNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()), dexEncrypt) {
            @Override
            protected HttpPost setHeader(HttpPost httpPost) {
                super.setHeader(httpPost);
                httpPost.setEntity(new StringEntity(RsaUtil.encryptByPublicKey(publicKey, "{\"data\":{\"name\":\"王五\"}}"), StandardCharsets.UTF_8));
                return httpPost;
            }
        };
        tampering.setHttpUrl(platformUrl + "/same");
        assertEquals("0", tampering.execute(request("张三")).getTxStatus());
    }

    @Test
    void unregisteredSenderIsRefused() {
        DexHttpClientSameNet client = sameNet(header("unknown-sender", dexRequestHeader.getMethod()));
        assertThrows(DexRequestException.class, () -> client.execute(request("张三")));
    }

    @Test
    void dataOnlyEncryptionRoundTripsPlusAndPercent() {
        dexHttpServer.setEncryptEntireParams(false);
        try {
            DexHttpClientSameNet client = sameNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()));
            client.setEncryptEntireParams(false);
            DexResponseBody answer = client.execute(request("张三 + 1%"));
            assertEquals("张三 + 1%", JSONObject.parseObject(answer.getData().toString()).getString("name"));
        } finally {
            dexHttpServer.setEncryptEntireParams(true);
        }
    }

    @Test
    void commonAndZhengShanClientsPostToTheirServers() {
        Map<String, String> params = new HashMap<>();
        params.put("name", "张三");
        CommonHttpClient common = new CommonHttpClient();
        common.setDexEncrypt(dexEncrypt);
        common.setHeaders(Map.of("x-sender-id", dexRequestHeader.getSenderId()));
        common.setHttpUrl(serverUrl + "/common/hello");
        assertEquals(JSONObject.toJSONString(params), dexEncrypt.decrypt(common.doPost(params)));

        HttpClientZhengShan zhengShan = new HttpClientZhengShan();
        zhengShan.setDexEncrypt(dexEncrypt);
        zhengShan.setHttpUrl(serverUrl + "/zhengshan/hello");
        String answer = zhengShan.doPost(params);
        assertTrue(answer.contains("\"code\":\"0\"") && answer.contains("\"name\":\"张三\""), answer);
    }

    @Test
    void filesTravelThroughThePlatform(@TempDir Path dir) throws Exception {
        byte[] content = "文件内容 file content".getBytes(StandardCharsets.UTF_8);
        File file = Files.write(dir.resolve("report.txt"), content).toFile();
        // 对方的文件服务: upload 把收到的报文放进 data 返回, download 返回文件
        HttpServer farEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        farEnd.createContext("/upload", exchange -> {
            DexResponseBody body = new DexResponseBody();
            body.setTxStatus("1");
            body.setData(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        farEnd.createContext("/download", exchange -> {
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, content.length);
            exchange.getResponseBody().write(content);
            exchange.close();
        });
        farEnd.start();
        try {
            String farEndUrl = "http://127.0.0.1:" + farEnd.getAddress().getPort();
            dexPlatformStub.addService(dexRequestHeader.getAreaCode(), dexRequestHeader.getIndustryCode(), "upload", farEndUrl + "/upload", publicKey);
            dexPlatformStub.addService(dexRequestHeader.getAreaCode(), dexRequestHeader.getIndustryCode(), "download", farEndUrl + "/download", publicKey);

            DexResponseBody uploaded = sameNet(header(dexRequestHeader.getSenderId(), "upload")).executeRequestFile(platformUrl + "/same", file);
            assertTrue(uploaded.getData().toString().contains("文件内容 file content"));

            File saved = sameNet(header(dexRequestHeader.getSenderId(), "download")).executeResponseFile(request("张三"), dir.resolve("out/saved.txt").toString());
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        } finally {
            farEnd.stop(0);
        }
    }

    @Test
    void rsaExFetchesItsKeyFromTheUrl() {
        DexEncryptRsaEx rsaEx = new DexEncryptRsaEx(null, privateKey);
        rsaEx.setFetchPublicKeyUrl(platformUrl + "/publicKey");
        rsaEx.setMapParams(Map.of("senderID", dexRequestHeader.getSenderId()));
        String text = "{\"name\":\"张三 + 1%\"}";
        assertEquals(text, rsaEx.decrypt(rsaEx.encrypt(text, null)));
        assertTrue(rsaEx.checkSign(null, rsaEx.sign(text), text));
    }

    @Test
    void sm2WithKeysFromTheKeyDirectory() {
        dexPlatformStub.addSender("sm2-sender", SM2UtilsTest.PUBLIC_KEY);
        dexPlatformStub.addService(dexRequestHeader.getAreaCode(), dexRequestHeader.getIndustryCode(), "sm2", serverUrl, SM2UtilsTest.PUBLIC_KEY);
        DexEncryptSm2 sm2 = new DexEncryptSm2(null, SM2UtilsTest.PRIVATE_KEY, platformUrl + "/publicKey", platformUrl + "/publicKey", false);
        Map<String, String> receiver = new HashMap<>();
        receiver.put("areaCode", dexRequestHeader.getAreaCode());
        receiver.put("industryCode", dexRequestHeader.getIndustryCode());
        receiver.put("method", "sm2");
        String text = "{\"name\":\"张三 + 1%\"}";
        assertEquals(text, sm2.decrypt(sm2.encrypt(text, receiver)));

        String sign = sm2.sign(text);
        assertTrue(sm2.checkSign(new HashMap<>(Map.of("senderID", "sm2-sender")), sign, text));
        assertFalse(sm2.checkSign(new HashMap<>(Map.of("senderID", "sm2-sender")), sign, text + " "));
    }

    private DexHttpClientSameNet sameNet(DexRequestHeader header) {
        DexHttpClientSameNet client = new DexHttpClientSameNet(header, dexEncrypt);
        client.setHttpUrl(platformUrl + "/same");
        return client;
    }

    private DexRequestHeader header(String senderId, String method) {
        DexRequestHeader header = new DexRequestHeader();
        header.setSenderId(senderId);
        header.setAreaCode(dexRequestHeader.getAreaCode());
        header.setIndustryCode(dexRequestHeader.getIndustryCode());
        header.setMethod(method);
        header.setVersion(dexRequestHeader.getVersion());
        header.setFormat(dexRequestHeader.getFormat());
        return header;
    }

    private static DexRequestBody request(String name) {
        DexRequestBody requestBody = new DexRequestBody();
        requestBody.setSendSeqNo(System.nanoTime());
        requestBody.setData(JSONObject.parseObject("{\"name\":\"" + name + "\"}"));
        return requestBody;
    }
}
