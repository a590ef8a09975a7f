/*
 * Integration tests that start DexExample on its configured port, so the DexPlatformStub platform
 * and the echo controllers are live, and then drive the clients against them. Helpers build fresh
 * request bodies, copies of the configured header, and same-net clients aimed at the platform's
 * "/same" path. Some tests start their own far ends, a JDK HttpServer or a raw ServerSocket, to
 * check repeated cross-net requests, connection closing and file transfer. Tests share the server
 * bean and the platform registrations: one toggles the server's encryption mode and restores it in
 * finally, and others add services that stay registered for the rest of the context.
 */
package com.lanvivia.dex.example;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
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
import com.lanvivia.dex.third.zhengshan.HttpServerZhengShan;
import com.lanvivia.dex.utils.RsaUtil;
import com.lanvivia.dex.utils.SM2UtilsTest;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * DEFINED_PORT makes the server listen on server.port, the port the platform registration and
 * serverUrl are built from.
 */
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
        // The echo controller returns the whole request it received, so the answer's data holds
        // the request, and the sent name is found under data.name.
        DexResponseBody answer = dexHttpFactory.getDexHttpClient("dexHttpClient").execute(request("张三"));
        assertEquals("1", answer.getTxStatus());
        assertEquals("张三", ((JSONObject) answer.getData()).getJSONObject("data").getString("name"));
    }

    @Test
    void crossNetExecuteIsAnsweredAfterARepeat() {
        DexHttpClientCrossNet client = new DexHttpClientCrossNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()), dexEncrypt, 100, 3);
        // The client is pointed at the platform's "/cross/" path instead of "/same".
        client.setHttpUrl(platformUrl + "/cross/");
        DexResponseBody answer = client.execute(request("李四"));
        assertEquals("1", answer.getTxStatus());
        assertEquals("李四", ((JSONObject) answer.getData()).getJSONObject("data").getString("name"));
    }

    @Test
    void crossNetRepeatsReleaseTheirConnections() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer cross = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first three requests get header x-crossNetTxStatus 404 and a plain-text body; the
        // counter reaches 4 on the fourth request, which gets 200 and a JSON body. The test can
        // only pass if the client sends at least four requests.
        cross.createContext("/cross/", exchange -> {
            // The request body is read in full before answering so the client's upload is consumed
            // on every call.
            exchange.getRequestBody().readAllBytes();
            boolean notYet = asked.incrementAndGet() < 4;
            byte[] bytes = (notYet ? "尚未跨网" : "{\"txStatus\":\"1\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("x-crossNetTxStatus", notYet ? "404" : "200");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        cross.start();
        try {
            DexHttpClientCrossNet client = new DexHttpClientCrossNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()), 10, 5);
            client.setHttpUrl("http://127.0.0.1:" + cross.getAddress().getPort() + "/cross/");
            // The preemptive timeout turns a client that hangs into a failure after 10 seconds
            // instead of blocking the suite.
            assertEquals("1", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.execute(request("李四"))).getTxStatus());
        } finally {
            cross.stop(0);
        }
    }

    @Test
    void clientClosesItsConnectionAfterTheAnswer() throws Exception {
        // Port 0 picks a free port; the backlog of 1 is enough for the single connection
        // answerOnce accepts.
        try (ServerSocket farEnd = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Boolean> closed = answerOnce(farEnd, "{\"txStatus\":\"1\"}");
            DexHttpClientSameNet client = new DexHttpClientSameNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()));
            client.setHttpUrl("http://127.0.0.1:" + farEnd.getLocalPort());
            assertEquals("1", client.execute(request("张三")).getTxStatus());
            // true means the far end read end-of-stream, so the client closed its side after
            // reading the answer.
            assertTrue(closed.get(10, TimeUnit.SECONDS));
        }
    }

    @Test
    void dataOnlyAnswerWithoutDataIsReturned() throws Exception {
        try (ServerSocket farEnd = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The answer carries no data field, so the data-only decryption path has nothing to
            // decrypt, and the message must still come back.
            answerOnce(farEnd, "{\"txStatus\":\"1\",\"rtnMessage\":\"无数据\"}");
            DexHttpClientSameNet client = new DexHttpClientSameNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()), dexEncrypt);
            client.setEncryptEntireParams(false);
            client.setHttpUrl("http://127.0.0.1:" + farEnd.getLocalPort());
            DexResponseBody answer = client.execute(request("张三"));
            assertEquals("无数据", answer.getRtnMessage());
        }
    }

    @Test
    void aspectAnswersTxStatus0WhenTheSignatureDoesNotHold() {
        DexRequestHeader noVersion = header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod());
        noVersion.setVersion(null);
        // Without a version the signature no longer holds, and the aspect answers with status "0"
        // instead of an error.
        assertEquals("0", sameNet(noVersion).execute(request("张三")).getTxStatus());

        // The override swaps the body after the parent has set the headers and signature, so the
        // signature covers the original body while "王五" is sent.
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
    void requestWithoutTheOptionalFormatIsAccepted() {
        DexRequestHeader noFormat = header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod());
        noFormat.setFormat(null);
        assertEquals("1", sameNet(noFormat).execute(request("张三")).getTxStatus());
    }

    @Test
    void aspectWithoutAServerNamePassesTheRequestThrough() {
        CommonHttpClient plain = new CommonHttpClient();
        plain.setHttpUrl(serverUrl + "/plain/hello");
        // With no encryptor and a server-less aspect, the JSON the client sends comes back
        // unchanged.
        assertEquals("{\"name\":\"张三\"}", plain.doPost(Map.of("name", "张三")));
    }

    @Test
    void entireEncryptionWrapsPlainTextAndNumbers() {
        Map<String, String> sender = new HashMap<>(Map.of("senderID", dexRequestHeader.getSenderId()));
        // Plain text is placed under "data" before encryption; "42" comes back as the number 42,
        // not the string.
        assertEquals("你好", JSONObject.parseObject(dexEncrypt.decrypt(dexHttpServer.encrypt("你好", sender))).get("data"));
        assertEquals(42, JSONObject.parseObject(dexEncrypt.decrypt(dexHttpServer.encrypt("42", sender))).get("data"));
    }

    @Test
    void unregisteredSenderIsRefused() {
        DexHttpClientSameNet client = sameNet(header("unknown-sender", dexRequestHeader.getMethod()));
        // The sender ID was never registered with the platform, so execute throws instead of
        // returning status "0".
        assertThrows(DexRequestException.class, () -> client.execute(request("张三")));
    }

    @Test
    void dataOnlyEncryptionRoundTripsPlusAndPercent() {
        // This changes the shared server bean, so the finally block restores the default for the
        // tests that follow.
        dexHttpServer.setEncryptEntireParams(false);
        try {
            DexHttpClientSameNet client = sameNet(header(dexRequestHeader.getSenderId(), dexRequestHeader.getMethod()));
            client.setEncryptEntireParams(false);
            // "+", space and "%" are the characters URL encoding changes, so matching after the
            // round trip shows the encoding and decoding are undone correctly.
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
        // The common server answers with the echoed body encrypted, so decrypting the reply must
        // give the JSON of the parameters.
        assertEquals(JSONObject.toJSONString(params), dexEncrypt.decrypt(common.doPost(params)));
        assertEquals("{\"name\":\"张三\"}", common.doPostKeyValue(serverUrl + "/form/hello", params));

        HttpClientZhengShan zhengShan = new HttpClientZhengShan();
        zhengShan.setDexEncrypt(dexEncrypt);
        zhengShan.setHttpUrl(serverUrl + "/zhengshan/hello");
        // A quote and a backslash in the value check that the ZhengShan path escapes them; its
        // success code is "0".
        params.put("name", "张\"三\\");
        JSONObject answer = JSONObject.parseObject(zhengShan.doPost(params));
        assertEquals("0", answer.getString("code"));
        assertEquals("张\"三\\", answer.getJSONObject("data").getString("name"));
        assertEquals("你好", JSONObject.parseObject(new HttpServerZhengShan().renderSuccess("你好")).getString("data"));
    }

    @Test
    void encryptorsWithoutARefreshFlagOrKeyMapKeepTheirOwnKey() {
        Map<String, String> params = new HashMap<>(Map.of("name", "张三"));
        CommonHttpClient common = new CommonHttpClient();
        // null is passed where the example bean passes false as the last argument.
        common.setDexEncrypt(new DexEncryptRsa(publicKey, privateKey, platformUrl + "/publicKey", platformUrl + "/publicKey", null));
        common.setHeaders(Map.of("x-sender-id", dexRequestHeader.getSenderId()));
        common.setHttpUrl(serverUrl + "/common/hello");
        assertEquals(JSONObject.toJSONString(params), dexEncrypt.decrypt(common.doPost(params)));

        DexEncryptSm2 sm2 = new DexEncryptSm2(SM2UtilsTest.PUBLIC_KEY, SM2UtilsTest.PRIVATE_KEY, platformUrl + "/publicKey", platformUrl + "/publicKey", true);
        assertEquals("张三", sm2.decrypt(sm2.encrypt("张三", null)));
    }

    @Test
    void filesTravelThroughThePlatform(@TempDir Path dir) throws Exception {
        byte[] content = "文件内容 file content".getBytes(StandardCharsets.UTF_8);
        File file = Files.write(dir.resolve("report.txt"), content).toFile();
        // 对方的文件服务: upload 把收到的报文放进 data 返回, download 返回文件
        HttpServer farEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The upload handler returns the Content-Type header followed by the raw request body as
        // data, so the test can inspect what was sent.
        farEnd.createContext("/upload", exchange -> {
            DexResponseBody body = new DexResponseBody();
            body.setTxStatus("1");
            body.setData(exchange.getRequestHeaders().getFirst("Content-Type") + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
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
            // These registrations stay on the shared platform bean after this test.
            dexPlatformStub.addService(dexRequestHeader.getAreaCode(), dexRequestHeader.getIndustryCode(), "upload", farEndUrl + "/upload", publicKey);
            dexPlatformStub.addService(dexRequestHeader.getAreaCode(), dexRequestHeader.getIndustryCode(), "download", farEndUrl + "/download", publicKey);

            DexResponseBody uploaded = sameNet(header(dexRequestHeader.getSenderId(), "upload")).executeRequestFile(platformUrl + "/same", file);
            assertTrue(uploaded.getData().toString().contains("文件内容 file content"));
            DexRequestHeader withString = header(dexRequestHeader.getSenderId(), "upload");
            String sent = sameNet(withString).executeRequestFileAndString(request("张三"), file).getData().toString();
            // The header's requestBody is filled in by the client during execution; the whole
            // answer is passed as the failure message.
            assertTrue(sent.startsWith("multipart/form-data; boundary=") && sent.contains("文件内容 file content") && sent.contains(withString.getRequestBody()), sent);

            // The target sits in a directory that does not yet exist, and the file must still come
            // back with the original bytes.
            File saved = sameNet(header(dexRequestHeader.getSenderId(), "download")).executeResponseFile(request("张三"), dir.resolve("out/saved.txt").toString());
            assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
            // A bare name resolves against the working directory; nanoTime keeps it from clashing,
            // and finally deletes it.
            File bare = sameNet(header(dexRequestHeader.getSenderId(), "download")).executeResponseFile(request("张三"), "saved-" + System.nanoTime() + ".txt");
            try {
                assertArrayEquals(content, Files.readAllBytes(bare.toPath()));
            } finally {
                Files.deleteIfExists(bare.toPath());
            }
        } finally {
            farEnd.stop(0);
        }
    }

    @Test
    void rsaExFetchesItsKeyFromTheUrl() {
        // No public key is given, so encryption must use the key fetched from the URL with the
        // sender ID in the map.
        DexEncryptRsaEx rsaEx = new DexEncryptRsaEx(null, privateKey);
        rsaEx.setFetchPublicKeyUrl(platformUrl + "/publicKey");
        rsaEx.setMapParams(Map.of("senderID", dexRequestHeader.getSenderId()));
        String text = "{\"name\":\"张三 + 1%\"}";
        assertEquals(text, rsaEx.decrypt(rsaEx.encrypt(text, null)));
        assertTrue(rsaEx.checkSign(null, rsaEx.sign(text), text));
    }

    @Test
    void sm2WithKeysFromTheKeyDirectory() {
        // Registering the SM2 public key under a sender and under a method lets a key-directory
        // lookup return it for either role.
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
        // Appending one space makes verification fail, so the check depends on the exact text.
        assertFalse(sm2.checkSign(new HashMap<>(Map.of("senderID", "sm2-sender")), sign, text + " "));
    }

    /**
     * 只应答一次的对端: 读完请求头即应答, 再等对方关闭连接, 关闭了为 true
     */
    private static CompletableFuture<Boolean> answerOnce(ServerSocket farEnd, String answer) {
        return CompletableFuture.supplyAsync(() -> {
            try (Socket socket = farEnd.accept()) {
                // A client that neither finishes its headers nor closes within 3 seconds ends the
                // wait with false.
                socket.setSoTimeout(3000);
                InputStream in = socket.getInputStream();
                // last holds the four most recent bytes, and each shift drops the oldest. After
                // reading "\r\n\r\n" it equals 0x0d0a0d0a, the end of the HTTP headers.
                // End-of-stream first returns false.
                for (int last = 0, b = 0; last != 0x0d0a0d0a; last = last << 8 | b) {
                    if ((b = in.read()) < 0) return false;
                }
                byte[] body = answer.getBytes(StandardCharsets.UTF_8);
                // Content-Length tells the client where the body ends, so it can finish reading
                // without waiting for the socket to close.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nx-sameNetTxStatus: 200\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                socket.getOutputStream().write(body);
                // Reads until the client closes the connection; reaching end-of-stream is what
                // yields true.
                while (in.read() != -1) {
                }
                return true;
            } catch (SocketTimeoutException e) {
                return false;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private DexHttpClientSameNet sameNet(DexRequestHeader header) {
        DexHttpClientSameNet client = new DexHttpClientSameNet(header, dexEncrypt);
        client.setHttpUrl(platformUrl + "/same");
        return client;
    }

    /**
     * A copy, so tests can clear or change values without touching the shared header bean;
     * timestamp, sign and requestBody start empty.
     */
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
        // nanoTime gives each request a different sequence number within the run.
        requestBody.setSendSeqNo(System.nanoTime());
        requestBody.setData(JSONObject.parseObject("{\"name\":\"" + name + "\"}"));
        return requestBody;
    }
}
