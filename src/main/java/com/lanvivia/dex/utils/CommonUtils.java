/*
 * Static helpers: transformInputstream reads a stream fully into a UTF-8 string, and
 * getPublicSecret sends a GET with the key map as query parameters and returns the body through
 * transformInputstream. Failures in both are rethrown as DexRequestException, and getPublicSecret
 * closes its stream and client whatever happens.
 */
package com.lanvivia.dex.utils;

import com.lanvivia.dex.exception.DexRequestException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class CommonUtils {

    /**
     * 转化响应结果
     * @param input
     * @return
     */
    public static String transformInputstream(InputStream input){
        // A null stream gives null, not an empty string.
        if (input == null){
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            //输入流的内容写入到输出流中
            byte[] bufferByte = new byte[1024];
            // Reads in 1024-byte chunks until read returns -1, copying only the b bytes actually
            // read on each pass.
            int b=0;
            while (-1!=(b=input.read(bufferByte))){
                baos.write(bufferByte,0,b);
            }

            // Decoding happens once the whole stream is collected, so a UTF-8 character split
            // across chunk boundaries still decodes correctly.
            return baos.toString(StandardCharsets.UTF_8.name());
        }catch(Exception ex){
            // Any read or decoding failure becomes DexRequestException carrying the cause.
            throw new DexRequestException("转换响应结果失败",ex);
        }finally {
            if (baos != null){
                try{
                    baos.flush();
                    baos.close();
                }catch(IOException e){
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 根据公钥请求获取其中对应的公钥进行解析使用
     * @param url 请求地址
     * @param publicKeyMap  请求方在平台索要的公钥map
     * @return
     */
    public static String getPublicSecret(String url, Map<String, String> publicKeyMap) {
        HttpGet httpGet = new HttpGet();
        List<BasicNameValuePair> nvps = new ArrayList<>();
        // publicKeyMap must not be null; each entry becomes one name-value pair, in the map's
        // iteration order.
        publicKeyMap.forEach((k, v) -> nvps.add(new BasicNameValuePair(k, v)));
        String params = "";
        try {
            // UrlEncodedFormEntity does the URL encoding, so its string form is a ready query
            // string; for example, {k=a b} gives k=a+b.
            params = EntityUtils.toString(new UrlEncodedFormEntity(nvps, Consts.UTF_8));
        } catch (Exception e) {
            throw new DexRequestException("获取请求方公钥转换GET请求参数失败！", e);
        }
        // An empty map leaves the URL without a query string.
        if (StringUtils.isNotEmpty(params)) {
            url = String.format("%s?%s", url, params);
        }
        try {
            httpGet.setURI(new URI(url));
        } catch (URISyntaxException e) {
            throw new DexRequestException("获取请求方公钥GET请求封装URI对象失败！", e);
        }
        String content="";
        CloseableHttpClient client = HttpClientBuilder.create().build();
        httpGet.setHeader("Content-type", "application/json;charset=utf-8");
        HttpResponse response=null;
        InputStream inputStream = null;
        try{
            response= client.execute(httpGet);
            HttpEntity entity=response.getEntity();
            if(entity!=null){
                inputStream = entity.getContent();
                content = CommonUtils.transformInputstream(inputStream);
            }

        }catch(DexRequestException e){
            throw new DexRequestException(e.getMessage(),e);
        }catch(HttpHostConnectException e){
            throw new DexRequestException(url+"请求拒绝连接！",e);
        }catch(ConnectTimeoutException e){
            throw new DexRequestException(url+"请求连接超时！",e);
        }catch(SocketTimeoutException e){
            throw new DexRequestException(url+"请求响应超时！",e);
        }catch(Exception e){
            throw new DexRequestException(url+"请求异常，"+e.getMessage(),e);
        }finally{
            // closeQuietly ignores null and close errors, so both lines are harmless even when
            // execute failed before a stream existed.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(client);
        }
        // A response with no entity yields the empty string.
        return content;
    }
}
