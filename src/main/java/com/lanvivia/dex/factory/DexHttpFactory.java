/*
 * Keeps every DexHttpClient, DexHttpServer, CommonHttpClient and ParamsValidate bean found in the
 * Spring context, keyed by bean name, and hands them out by name. The four maps are filled when a
 * ContextRefreshedEvent arrives and are replaced on each later refresh. Until the first refresh,
 * every getter returns null. ResolvedDexParamsAop uses the server and validator lookups.
 */
package com.lanvivia.dex.factory;

import com.lanvivia.dex.httpclient.CommonHttpClient;
import com.lanvivia.dex.service.httpclient.DexHttpClient;
import com.lanvivia.dex.service.httpserver.DexHttpServer;
import com.lanvivia.dex.validate.ParamsValidate;

import java.util.Map;

import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class DexHttpFactory implements ApplicationListener<ContextRefreshedEvent> {
	private Map<String, DexHttpClient> dexHttpClientMap;
	private Map<String,CommonHttpClient> commonHttpClientMap;
	private Map<String, DexHttpServer> dexHttpServerMap;
	private Map<String, ParamsValidate> paramsValidateMap;

	/**
	 * getBeansOfType keys each map by bean name, so the names given in ResolvedDexParams must
	 * match bean names to be found.
	 */
	@Override
	public void onApplicationEvent(ContextRefreshedEvent event) {
		dexHttpClientMap = event.getApplicationContext().getBeansOfType(DexHttpClient.class);
		dexHttpServerMap = event.getApplicationContext().getBeansOfType(DexHttpServer.class);
		commonHttpClientMap = event.getApplicationContext().getBeansOfType(CommonHttpClient.class);
		paramsValidateMap = event.getApplicationContext().getBeansOfType(ParamsValidate.class);
	}

	public DexHttpClient getDexHttpClient(final String name){
		if (dexHttpClientMap != null && dexHttpClientMap.containsKey(name)){
			return dexHttpClientMap.get(name);
		}
		return null;
	}

	/**
	 * An unknown name returns null rather than throwing; the aspect then falls back to a plain
	 * DexHttpServer or skips validation.
	 */
	public DexHttpServer getDexHttpServer(final String name){
		if (dexHttpServerMap != null && dexHttpServerMap.containsKey(name)){
			return dexHttpServerMap.get(name);
		}
		return null;
	}

	public ParamsValidate getParamsValidate(final String name){
		if (paramsValidateMap != null && paramsValidateMap.containsKey(name)){
			return paramsValidateMap.get(name);
		}
		return null;
	}

	public CommonHttpClient getCommonHttpClient(final String name){
		if (commonHttpClientMap != null && commonHttpClientMap.containsKey(name)){
			return commonHttpClientMap.get(name);
		}
		return null;
	}
}
