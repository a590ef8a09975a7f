package com.lanvivia.dex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 替身: 代替 DEX 交换平台(公钥目录与转发), 该平台在此无法取得。
 * 基于 JDK 的 com.sun.net.httpserver, 只绑定 127.0.0.1:
 * GET /publicKey 按 senderID 或 areaCode+industryCode+method 返回公钥;
 * POST /same 按 x-area-code、x-industry-code、x-method 转发给登记的服务, 以 x-sameNetTxStatus 告知结果;
 * POST /cross/... 同上, 以 x-crossNetTxStatus 告知结果, 同一路径首次请求答 404(尚未跨网), 再次请求才转发。
 */
public class DexPlatformStub {

	private static final String SAME_NET_STATUS = "x-sameNetTxStatus";

	private static final String CROSS_NET_STATUS = "x-crossNetTxStatus";

	private final int port;

	/**
	 * 发送方编号 -> 公钥
	 */
	private final Map<String, String> senderKeys = new ConcurrentHashMap<>();

	/**
	 * 区域|行业|方法 -> {服务地址, 公钥}
	 */
	private final Map<String, String[]> services = new ConcurrentHashMap<>();

	/**
	 * 已到达过一次的跨网路径
	 */
	private final Set<String> crossedPaths = ConcurrentHashMap.newKeySet();

	private HttpServer server;

	private ExecutorService executor;

	/**
	 * @param port 监听端口, 0 表示任一空闲端口
	 */
	public DexPlatformStub(int port) {
		this.port = port;
	}

	public void addSender(String senderId, String publicKey) {
		senderKeys.put(senderId, publicKey);
	}

	public void addService(String areaCode, String industryCode, String method, String serviceUrl, String publicKey) {
		services.put(serviceKey(areaCode, industryCode, method), new String[] { serviceUrl, publicKey });
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/publicKey", this::publicKey);
		server.createContext("/same", exchange -> relay(exchange, SAME_NET_STATUS));
		server.createContext("/cross/", exchange -> {
			if (crossedPaths.add(exchange.getRequestURI().getPath())) {
				exchange.getRequestBody().readAllBytes();
				answer(exchange, CROSS_NET_STATUS, "404", null, new byte[0]);
			} else {
				relay(exchange, CROSS_NET_STATUS);
			}
		});
		// 转发中的服务还会回头索要公钥, 须并发处理
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void publicKey(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		String key;
		if (params.containsKey("senderID")) {
			key = senderKeys.get(params.get("senderID"));
		} else {
			String[] service = services.get(serviceKey(params.get("areaCode"), params.get("industryCode"), params.get("method")));
			key = service == null ? null : service[1];
		}
		answer(exchange, null, null, null, key == null ? new byte[0] : key.getBytes(StandardCharsets.UTF_8));
	}

	private void relay(HttpExchange exchange, String statusHeader) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!senderKeys.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("x-sender-id")))) {
			answer(exchange, statusHeader, "403", null, new byte[0]);
			return;
		}
		String[] service = services.get(serviceKey(exchange.getRequestHeaders().getFirst("x-area-code"),
				exchange.getRequestHeaders().getFirst("x-industry-code"), exchange.getRequestHeaders().getFirst("x-method")));
		if (service == null) {
			answer(exchange, statusHeader, "404", null, new byte[0]);
			return;
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(service[0]).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			String name = header.getKey().toLowerCase();
			if (name.startsWith("x-") || name.equals("content-type")) {
				connection.setRequestProperty(header.getKey(), header.getValue().get(0));
			}
		}
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body);
		}
		int status = connection.getResponseCode();
		InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
		byte[] answer = in == null ? new byte[0] : in.readAllBytes();
		answer(exchange, statusHeader, String.valueOf(status), connection.getContentType(), answer);
	}

	private void answer(HttpExchange exchange, String statusHeader, String status, String contentType, byte[] body) throws IOException {
		if (statusHeader != null) {
			exchange.getResponseHeaders().set(statusHeader, status);
		}
		if (contentType != null) {
			exchange.getResponseHeaders().set("Content-Type", contentType);
		}
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String serviceKey(String areaCode, String industryCode, String method) {
		return areaCode + "|" + industryCode + "|" + method;
	}
}
