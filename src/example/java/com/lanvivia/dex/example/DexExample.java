/*
 * Starts a Spring Boot application that both sends and serves DEX requests, then sends one request
 * to itself. One DexEncryptRsa bean is injected into the aspect servers, the validator and the
 * same-net client, so encryption and checking share the same key pair. main runs the context,
 * fetches the client by bean name, builds a body from the first argument, executes it and prints
 * the answer. The request goes to the platform URL plus "/same". DexPlatformStub registers the
 * header's area code, industry code and method against /dex/hello on server.port, where the echo
 * controller returns it.
 */
package com.lanvivia.dex.example;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.toolkit.IdWorker;
import com.lanvivia.dex.aop.ResolvedDexParams;
import com.lanvivia.dex.factory.DexHttpFactory;
import com.lanvivia.dex.model.DexRequestBody;
import com.lanvivia.dex.model.DexRequestHeader;
import com.lanvivia.dex.service.encrypt.DexEncrypt;
import com.lanvivia.dex.service.encrypt.DexEncryptRsa;
import com.lanvivia.dex.service.httpclient.DexHttpClient;
import com.lanvivia.dex.service.httpclient.DexHttpClientSameNet;
import com.lanvivia.dex.service.httpserver.DexHttpServer;
import com.lanvivia.dex.service.httpserver.DexHttpServerCommon;
import com.lanvivia.dex.stub.DexPlatformStub;
import com.lanvivia.dex.third.zhengshan.HttpServerZhengShan;
import com.lanvivia.dex.validate.DexHttpParamsValidate;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例: 同一应用既是发送方也是服务方, 经交换平台替身 DexPlatformStub 向自己发送 DEX 请求
 */
@SpringBootApplication(scanBasePackages = "com.lanvivia.dex")
public class DexExample {

	public static void main(String[] args) {
		ConfigurableApplicationContext context = SpringApplication.run(DexExample.class, args);
		DexHttpClient dexHttpClient = context.getBean(DexHttpFactory.class).getDexHttpClient("dexHttpClient");
		DexRequestBody requestBody = new DexRequestBody();
		// The sequence number is an IdWorker long, so repeated runs send distinct numbers.
		requestBody.setSendSeqNo(IdWorker.getId());
		// With no argument the payload is an empty JSON object; an argument that is not valid JSON
		// makes the fastjson parser throw before anything is sent.
		requestBody.setData(JSONObject.parse(args.length > 0 ? args[0] : "{}"));
		System.out.println(dexHttpClient.execute(requestBody));
	}

	@Bean
	public DexEncryptRsa dexEncrypt(@Value("${dex.rsa.public-key}") String publicKey, @Value("${dex.rsa.private-key}") String privateKey,
			@Value("${dex.platform.url}") String platformUrl) {
		// The same platform "/publicKey" endpoint is passed for both URL arguments.
		return new DexEncryptRsa(publicKey, privateKey, platformUrl + "/publicKey", platformUrl + "/publicKey", false);
	}

	@Bean
	public DexHttpServer dexHttpServer(DexEncrypt dexEncrypt) {
		return new DexHttpServer(dexEncrypt);
	}

	@Bean
	public DexHttpServerCommon dexHttpServerCommon(DexEncrypt dexEncrypt) {
		return new DexHttpServerCommon(dexEncrypt);
	}

	@Bean
	public HttpServerZhengShan httpServerZhengShan(DexEncrypt dexEncrypt) {
		HttpServerZhengShan httpServerZhengShan = new HttpServerZhengShan();
		httpServerZhengShan.setDexEncrypt(dexEncrypt);
		return httpServerZhengShan;
	}

	@Bean
	public DexHttpParamsValidate dexHttpParamsValidate(DexEncrypt dexEncrypt) {
		DexHttpParamsValidate dexHttpParamsValidate = new DexHttpParamsValidate();
		dexHttpParamsValidate.setDexEncrypt(dexEncrypt);
		return dexHttpParamsValidate;
	}

	/**
	 * Binds the dex.header.* properties onto one DexRequestHeader that both the DexPlatformStub
	 * registration and the client read.
	 */
	@Bean
	@ConfigurationProperties("dex.header")
	public DexRequestHeader dexRequestHeader() {
		return new DexRequestHeader();
	}

	/**
	 * 交换平台替身, 本例登记为发送方, 并以 /dex/hello 登记为服务
	 */
	@Bean(initMethod = "start", destroyMethod = "stop")
	public DexPlatformStub dexPlatformStub(@Value("${dex.platform.port}") int port, @Value("${server.port}") int serverPort,
			@Value("${dex.rsa.public-key}") String publicKey, DexRequestHeader dexRequestHeader) {
		// Spring calls start after this method returns and stop on shutdown, so the platform port
		// is open before main sends its request.
		DexPlatformStub dexPlatformStub = new DexPlatformStub(port);
		dexPlatformStub.addSender(dexRequestHeader.getSenderId(), publicKey);
		// The service URL is built from server.port, which only works when the web server listens
		// on that configured port.
		dexPlatformStub.addService(dexRequestHeader.getAreaCode(), dexRequestHeader.getIndustryCode(), dexRequestHeader.getMethod(),
				"http://127.0.0.1:" + serverPort + "/dex/hello", publicKey);
		return dexPlatformStub;
	}

	@Bean
	public DexHttpClientSameNet dexHttpClient(DexRequestHeader dexRequestHeader, DexEncrypt dexEncrypt, @Value("${dex.platform.url}") String platformUrl) {
		DexHttpClientSameNet dexHttpClient = new DexHttpClientSameNet(dexRequestHeader, dexEncrypt);
		// The client posts to the platform's "/same" path rather than to the service directly.
		dexHttpClient.setHttpUrl(platformUrl + "/same");
		return dexHttpClient;
	}

	/**
	 * 各服务原样返回收到的 JSON
	 */
	@RestController
	public static class HelloController {

		/**
		 * Echoes the body after the aspect has handled it with the dexHttpServer bean and checked
		 * it with the validator bean.
		 */
		@PostMapping("/dex/hello")
		@ResolvedDexParams(name = "dexHttpServer", validate = "dexHttpParamsValidate")
		public String dexHello(@RequestBody String params) {
			return params;
		}

		@PostMapping("/common/hello")
		@ResolvedDexParams(name = "dexHttpServerCommon")
		public String commonHello(@RequestBody String params) {
			return params;
		}

		@PostMapping("/zhengshan/hello")
		@ResolvedDexParams(name = "httpServerZhengShan")
		public String zhengShanHello(@RequestBody String params) {
			return params;
		}

		/**
		 * With no server name the annotation leaves the body as it arrived, so raw JSON is echoed.
		 */
		@PostMapping("/plain/hello")
		@ResolvedDexParams
		public String plainHello(@RequestBody String params) {
			return params;
		}

		/**
		 * 普通服务: 原样返回收到的键值对
		 */
		@PostMapping("/form/hello")
		public Map<String, String> formHello(@RequestParam Map<String, String> params) {
			return params;
		}
	}
}
