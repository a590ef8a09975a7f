/*
 * Sends one POST per call to a data-exchange endpoint and turns the reply into a DexResponseBody
 * or a local file. The public execute methods get the URL from the subclass's buildHttpUrl and
 * serialize the request to JSON. If a DexEncrypt is set, they encrypt either the whole JSON or
 * only its data field, store the final string in the shared dexRequestHeader and attach it as the
 * entity. They then hand over to a private executor that does the rest. It stamps the headers and,
 * when signing is on, adds the labelled header fields and an x-sign header, then sends with a new
 * client. It rejects HTTP statuses other than 200, reads the exchange status through
 * getResponseStatus and retries through repeatRequest on a cross-net 404. It rejects 403 and 500,
 * then converts the body. Every call rewrites fields of the one dexRequestHeader (body, timestamp,
 * sign), so calls on an instance share and overwrite that state.
 */
package com.lanvivia.dex.service.httpclient;

import com.alibaba.fastjson.JSONObject;
import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.model.DexRequestBody;
import com.lanvivia.dex.model.DexRequestHeader;
import com.lanvivia.dex.model.DexResponseBody;
import com.lanvivia.dex.model.DexResponseHeader;
import com.lanvivia.dex.service.encrypt.DexEncrypt;
import com.lanvivia.dex.utils.CommonUtils;
import com.lanvivia.framework.support.annotation.FieldLabel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 连接通用服务基类
 */
public abstract class DexHttpClient {
    /**
     * 日志
     */
    private final Logger logger = LoggerFactory.getLogger(DexHttpClient.class);
    /**
     * 超时时间
     */
    private final static int TIME_OUT_CONNECT = 10000;
    /**
     * socket超时时间（毫秒）
     */
    private final static int TIME_OUT_SOCKET = 45000;
    /**
     * 响应码
     */
    protected final static int RESPONSE_CODE_SUCCESS = 200;
    /**
     * 404异常
     */
    protected final static String RESPONSE_CODE_404 = "404";
    /**
     * 403没有权限
     */
    protected final static String RESPONSE_CODE_403 = "403";
    /**
     * 500固定业务异常
     */
    protected final static String RESPONSE_CODE_500 = "500";
    /**
     * 日期时间格式
     */
    protected final static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * 编码
     */
    private final static String CHARSET_CODE = "UTF-8";
    /**
     * 签名
     */
    private final static String REQUEST_HEAD_SIGN_NAME = "x-sign";
    /**
     * 请求时间
     */
    private final static String REQUEST_HEAD_TIMESTAMP = "x-timestamp";

    /**
     * 数据交换请求头部信息
     */
    protected DexRequestHeader dexRequestHeader;
    /**
     * 加解密及签名类
     */
    protected DexEncrypt dexEncrypt;

    /**
     * 服务地址前缀
     */
    protected String httpUrl;
    /**
     * 是否加密整个报文
     */
    protected Boolean encryptEntireParams = true;
    /**
     * 是否签名
     */
    protected Boolean signed = true;

    /**
     * 构造函数
     *
     * @param dexRequestHeader 请求头所需参数
     */
    public DexHttpClient(DexRequestHeader dexRequestHeader) {
        super();
        // The header object is kept by reference and changed by every request, which sets its
        // requestBody, timestamp and sign.
        this.dexRequestHeader = dexRequestHeader;
    }

    /**
     * 构造函数
     *
     * @param dexRequestHeader 请求头所需参数
     * @param dexEncrypt       数据交换加解密
     */
    public DexHttpClient(DexRequestHeader dexRequestHeader, DexEncrypt dexEncrypt) {
        this(dexRequestHeader);
        // Without a DexEncrypt, as with the one-argument constructor, bodies go out as plain JSON,
        // responses are parsed without decryption and no x-sign header is ever added, whatever
        // encryptEntireParams and signed hold.
        this.dexEncrypt = dexEncrypt;
    }

    /**
     * 执行请求
     *
     * @return 响应结果
     */
    public DexResponseBody execute(DexRequestBody requestBody) {
        HttpPost httpPost = this.createHttpPost(this.buildHttpUrl(requestBody));
        String value = null;
        // These three header values go with the plaintext into every encrypt call; how DexEncrypt
        // uses them is decided inside that class.
        Map<String, String> publicKeyMap = new HashMap<>(3);
        publicKeyMap.put("areaCode", this.dexRequestHeader.getAreaCode());
        publicKeyMap.put("industryCode", this.dexRequestHeader.getIndustryCode());
        publicKeyMap.put("method", this.dexRequestHeader.getMethod());

        if (dexEncrypt != null) {
            // With encryptEntireParams false, only the data field is replaced by its encrypted
            // JSON, and null data encrypts an empty string, so the outer body stays readable JSON;
            // with true, the whole serialized body becomes one encrypted string.
            if (!this.encryptEntireParams) {
                requestBody.setData(this.dexEncrypt.encrypt(requestBody.getData() != null ? JSONObject.toJSONString(requestBody.getData()) : "", publicKeyMap));
                value = JSONObject.toJSONString(requestBody);
            } else {
                value = JSONObject.toJSONString(requestBody);
                value = this.dexEncrypt.encrypt(value, publicKeyMap);
            }
        } else {
            value = JSONObject.toJSONString(requestBody);
        }

        // Stored before sending because setHeader appends this exact string to the signature input
        // and adds no x-sign while it is null.
        this.dexRequestHeader.setRequestBody(value);

        // appendString adds no entity for an empty string; a serialized body is never empty, so in
        // practice the JSON or ciphertext is always attached here.
        httpPost = this.appendString(value, httpPost);
        return this.execute(httpPost);
    }

    /**
     * 执行请求，请求文件和string
     *
     * @return 响应结果
     */
    public DexResponseBody executeRequestFileAndString(DexRequestBody requestBody, File file) {
        // Builds the body exactly as execute does, then sends it together with a file as
        // multipart.
        HttpPost httpPost = this.createHttpPost(this.buildHttpUrl(requestBody));

        String value = null;
        Map<String, String> publicKeyMap = new HashMap<>(3);
        publicKeyMap.put("areaCode", dexRequestHeader.getAreaCode());
        publicKeyMap.put("industryCode", dexRequestHeader.getIndustryCode());
        publicKeyMap.put("method", dexRequestHeader.getMethod());

        if (dexEncrypt != null) {
            if (!this.encryptEntireParams) {
                requestBody.setData(this.dexEncrypt.encrypt(requestBody.getData() != null ? JSONObject.toJSONString(requestBody.getData()) : "", publicKeyMap));
                value = JSONObject.toJSONString(requestBody);
            } else {
                value = JSONObject.toJSONString(requestBody);
                value = this.dexEncrypt.encrypt(value, publicKeyMap);
            }
        } else {
            value = JSONObject.toJSONString(requestBody);
        }

        this.dexRequestHeader.setRequestBody(value);

        // Order matters: appendString must run first, because appendFile adds the params text part
        // only when the request already has an entity, and takes that text from dexRequestHeader.
        httpPost = this.appendString(value, httpPost);
        httpPost = this.appendFile(file, httpPost);

        return this.execute(httpPost);
    }

    /**
     * 执行请求
     *
     * @param httpUrl 服务路径
     * @param file    请求文件
     * @return 响应结果
     */
    public DexResponseBody executeRequestFile(String httpUrl, File file) {
        // No body string is built or stored here, so setHeader signs with whatever requestBody the
        // shared header already holds, and appendFile sends only the file part because the request
        // has no entity yet.
        HttpPost httpPost = this.createHttpPost(httpUrl);
        httpPost = this.appendFile(file, httpPost);
        return this.execute(httpPost);
    }

    /**
     * 执行请求 响应文件
     *
     * @param requestBody 请求体
     * @param desFilePath 响应文件路径
     * @return 响应文件
     */
    public File executeResponseFile(DexRequestBody requestBody, String desFilePath) {
        // Body preparation matches execute, but the reply is streamed to desFilePath instead of
        // being parsed.
        String httpUrl = this.buildHttpUrl(requestBody);
        HttpPost httpPost = this.createHttpPost(httpUrl);

        Map<String, String> publicKeyMap = new HashMap<>(3);
        publicKeyMap.put("areaCode", dexRequestHeader.getAreaCode());
        publicKeyMap.put("industryCode", dexRequestHeader.getIndustryCode());
        publicKeyMap.put("method", dexRequestHeader.getMethod());

        String value = null;
        if (dexEncrypt != null) {
            if (!this.encryptEntireParams) {
                requestBody.setData(this.dexEncrypt.encrypt(
                        requestBody.getData() != null ? JSONObject.toJSONString(requestBody.getData()) : ""
                        , publicKeyMap));
                value = JSONObject.toJSONString(requestBody);
            } else {
                value = this.dexEncrypt.encrypt(JSONObject.toJSONString(requestBody), publicKeyMap);
            }
        } else {
            value = JSONObject.toJSONString(requestBody);
        }

        this.dexRequestHeader.setRequestBody(value);

        httpPost = this.appendString(value, httpPost);

        return this.executeResponseFile(httpPost, desFilePath);
    }

    /**
     * 执行请求
     *
     * @param httpPost http请求
     * @return 响应结果
     */
    private DexResponseBody execute(HttpPost httpPost) {
        if (httpPost == null) return null;
        // Headers are set only now, after the entity and the stored body exist, so the signature
        // covers what is actually sent.
        httpPost = this.setHeader(httpPost);
        DexResponseBody dexResponseBody = null;
        HttpResponse response = null;
        // Each call builds and closes its own client through try-with-resources; any retry in
        // repeatRequest reuses this same client and request.
        try (CloseableHttpClient httpClient = this.createHttpClient()) {
            // 发起请求并获取响应数据
            response = httpClient.execute(httpPost);

            // The HTTP status line must be 200 before anything else is read; the exchange status
            // checked later comes from the subclass's getResponseStatus, not from the status line.
            if (response.getStatusLine().getStatusCode() != RESPONSE_CODE_SUCCESS) {
                logger.error("请求响应状态码【{}】,方法【{}】", response.getStatusLine().getStatusCode(), this.dexRequestHeader.getMethod());
                throw new DexRequestException(String.format("请求响应状态码为%d", response.getStatusLine().getStatusCode()));
            }
            // 检查是否为跨网交换
            DexResponseHeader dexResponseHeader = this.getResponseStatus(response);
            // 执行跨网请求，由子类直接控制
            if (dexResponseHeader.getCrossNet()) {
                // A cross-net 404 is treated as not ready yet: the first entity is drained to free
                // the connection, repeatRequest polls again, and its result replaces both the
                // response and the parsed header before validation.
                if (RESPONSE_CODE_404.equals(dexResponseHeader.getStatus())) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    response = this.repeatRequest(httpClient, httpPost);
                    dexResponseHeader = this.getResponseStatus(response);
                }
            }
            // 根据响应结果进行不同的操作
            this.validateResponse(dexResponseHeader);
            // 转换结果
            dexResponseBody = this.transformResponse(response);
            if (this.dexEncrypt != null) {
                // In data-only mode the data field is decrypted after parsing; in whole-body mode
                // transformResponse has already decrypted the text before parsing, so nothing is
                // done here.
                if (!this.encryptEntireParams && dexResponseBody != null && dexResponseBody.getData() != null) {
                    dexResponseBody.setData(this.dexEncrypt.decrypt(dexResponseBody.getData().toString()));
                }
            }
            return dexResponseBody;

        } catch (UnsupportedEncodingException e) {
            // The specific IOException subclasses are caught ahead of IOException itself so each
            // keeps its own message; catch blocks are tried in order and the first match wins.
            e.printStackTrace();
            throw new DexRequestException("解码时错误", e);
        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            throw new DexRequestException("请求拒绝连接！", e);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            throw new DexRequestException("请求连接超时！", e);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new DexRequestException("请求响应超时！", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DexRequestException("请求异常", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DexRequestException("请求异常", e);
        }

    }

    /**
     * 执行请求 返回文件
     *
     * @param httpPost    请求体
     * @param desFilePath 文件路径
     * @return 响应的文件
     */
    private File executeResponseFile(HttpPost httpPost, String desFilePath) {
        // Same flow as execute, except the response body is written to a file and never decrypted,
        // even when a DexEncrypt is set.
        if (httpPost == null) return null;

        httpPost = this.setHeader(httpPost);
        try (CloseableHttpClient httpClient = this.createHttpClient()) {
            // 发起请求并获取响应数据
            HttpResponse response = httpClient.execute(httpPost);

            if (response.getStatusLine().getStatusCode() != RESPONSE_CODE_SUCCESS) {
                logger.error("请求响应状态码【{}】,方法【{}】", response.getStatusLine().getStatusCode(), this.dexRequestHeader.getMethod());
                throw new DexRequestException(String.format("请求响应状态码为%d", response.getStatusLine().getStatusCode()));
            }
            // 检查是否为跨网交换
            DexResponseHeader dexResponseHeader = this.getResponseStatus(response);
            // 执行跨网请求，由子类直接控制
            if (dexResponseHeader.getCrossNet()) {
                if (RESPONSE_CODE_404.equals(dexResponseHeader.getStatus())) {
                    EntityUtils.consumeQuietly(response.getEntity());
                    response = this.repeatRequest(httpClient, httpPost);
                    dexResponseHeader = this.getResponseStatus(response);
                }
            }
            // 根据响应结果进行不同的操作
            this.validateResponse(dexResponseHeader);
            // 转换结果
            return this.transformResponseFile(response, desFilePath);

        } catch (HttpHostConnectException e) {
            e.printStackTrace();
            throw new DexRequestException("请求拒绝连接！", e);
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            throw new DexRequestException("请求连接超时！", e);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            throw new DexRequestException("请求响应超时！", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DexRequestException("请求异常", e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new DexRequestException("请求异常", e);
        }

    }

    /**
     * 动态设置请求头信息
     *
     * @param httpPost http请求
     * @return httpPost设置头信息后的请求
     */
    protected HttpPost setHeader(HttpPost httpPost) {
        // Without a header object nothing is added, not even a timestamp.
        if (this.dexRequestHeader == null) return httpPost;
        // 移除请求头
        this.removeHeader(httpPost, this.dexRequestHeader);
        // 设置时间戳
        this.dexRequestHeader.setTimestamp(LocalDateTime.now().format(DateTimeFormatter.ofPattern(DATE_TIME_FORMAT)));
        // With signing off, only the timestamp on the header object is updated; no labelled fields
        // are copied to request headers and no sign is made.
        if (!this.signed) return httpPost;
        Field[] fields = DexRequestHeader.class.getDeclaredFields();
        if (fields == null || fields.length < 1) return httpPost;

        try {
            // 排序请求头参数
            Map<String, String> signMap = new TreeMap<>();
            FieldLabel fieldLabel;
            // 追加请求头参数
            Object obj;
            // A field becomes both a request header and a signature entry only if it carries a
            // non-empty FieldLabel other than x-sign and its value is non-null and non-empty; the
            // label text is used as the header name. Skipping the x-sign label keeps a previously
            // stored sign out of the new signature input.
            for (Field item : fields) {
                // 设置可获取
                item.setAccessible(true);
                // 获取域标签
                fieldLabel = item.getAnnotation(FieldLabel.class);
                // 如果没有标注或者为空或者为sign跳过
                if (fieldLabel == null || StringUtils.isEmpty(fieldLabel.value()) || REQUEST_HEAD_SIGN_NAME.equals(fieldLabel.value()))
                    continue;
                // 获取
                obj = item.get(this.dexRequestHeader);
                // 拼接
                if (obj != null && StringUtils.isNotEmpty(obj.toString())) {
                    // 加入签名参数
                    signMap.put(fieldLabel.value(), obj.toString());
                    // 追加请求头内容
                    httpPost.setHeader(fieldLabel.value(), obj.toString());
                }
            }
            // 生成签名
            if (!this.signed) return httpPost;
            // A header whose requestBody was never set gets the labelled headers but no x-sign.
            if (this.dexRequestHeader.getRequestBody() == null) return httpPost;
            if (this.dexEncrypt != null) {
                // 组装签名内容
                StringBuilder stringBuilderValue = new StringBuilder();
                for (Map.Entry<String, String> item : signMap.entrySet()) {
                    stringBuilderValue.append(item.getKey());
                    stringBuilderValue.append(item.getValue());
                }
                // Signature input is every sorted label and value joined with no separator, then
                // the exact body string that was sent, which is the ciphertext when encryption is
                // on.
                String signValue = stringBuilderValue.toString() + this.dexRequestHeader.getRequestBody();
                // The sign is saved on the header object as well as sent as the x-sign header.
                this.dexRequestHeader.setSign(this.dexEncrypt.sign(signValue));
                httpPost.setHeader(REQUEST_HEAD_SIGN_NAME, this.dexRequestHeader.getSign());
            }

        } catch (IllegalAccessException e) {
            // A reflection failure is only printed; the request goes on with whatever headers were
            // set before it.
            e.printStackTrace();
        }
        return httpPost;
    }

    /**
     * 清空请求头
     *
     * @param httpPost         http请求
     * @param dexRequestHeader 最新的请求头
     * @return 重置请求头的httpPost中的请求头
     */
    protected HttpPost removeHeader(HttpPost httpPost, DexRequestHeader dexRequestHeader) {
        if (dexRequestHeader == null) return httpPost;

        // Uses the same FieldLabel names that setHeader writes, so every header it may have added
        // is found.
        Field[] fields = DexRequestHeader.class.getDeclaredFields();
        if (fields == null || fields.length < 1) return httpPost;
        FieldLabel fieldLabel;

        for (Field item : fields) {
            // 设置可获取
            item.setAccessible(true);
            // 获取域标签
            fieldLabel = item.getAnnotation(FieldLabel.class);
            // 如果没有标注或者为空跳过
            if (fieldLabel == null || StringUtils.isEmpty(fieldLabel.value())) continue;
            // removeHeaders drops every header with that name, so duplicates are cleared too.
            if (httpPost.containsHeader(fieldLabel.value()))
                // 重置请求头
                httpPost.removeHeaders(fieldLabel.value());
        }
        // Timestamp and sign headers are removed by their fixed names, whether or not a field
        // carries those labels.
        if (httpPost.containsHeader(REQUEST_HEAD_TIMESTAMP))
            httpPost.removeHeaders(REQUEST_HEAD_TIMESTAMP);
        if (httpPost.containsHeader(REQUEST_HEAD_SIGN_NAME))
            httpPost.removeHeaders(REQUEST_HEAD_SIGN_NAME);

        return httpPost;
    }

    /**
     * 创建http客户端
     *
     * @return httpclient
     */
    private CloseableHttpClient createHttpClient() {
        // A new client for every request; connect timeout 10 s and socket read timeout 45 s, both
        // given in milliseconds.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(TIME_OUT_CONNECT)
                .setSocketTimeout(TIME_OUT_SOCKET).build();
        return HttpClientBuilder.create().setDefaultRequestConfig(requestConfig).build();
    }

    /**
     * 创建请求
     *
     * @param httpUrl 请求路径
     * @return HttpPost
     */
    private HttpPost createHttpPost(String httpUrl) {
        // A null or empty URL fails at once, so buildHttpUrl must return a non-empty string; the
        // JSON Content-type set below is replaced later if appendFile turns the request into
        // multipart.
        if (StringUtils.isEmpty(httpUrl)) throw new DexRequestException("请求路径为空");
        // 创建请求
        HttpPost httpPost = new HttpPost(httpUrl);
        // 设置头
        httpPost.setHeader("Content-type", "application/json;charset=utf-8");

        return httpPost;
    }

    /**
     * 追加文件到http请求
     *
     * @param file     文件
     * @param httpPost http请求
     * @return httpPost追加文件后的http请求
     */
    private HttpPost appendFile(File file, HttpPost httpPost) {
        // A null file leaves the JSON request unchanged.
        if (file == null || httpPost == null) return httpPost;
        // The multipart entity replaces any JSON entity; the params text part is rebuilt from
        // dexRequestHeader's stored body, not read back from the old entity.
        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        // 保留已追加的请求报文
        if (httpPost.getEntity() != null)
            multipartEntityBuilder.addTextBody("params", this.dexRequestHeader.getRequestBody(), ContentType.APPLICATION_JSON);

        // Part name and file name are both the name without its last extension, e.g. report.tar.gz
        // gives report.tar, a name with no dot stays as is, and .env gives an empty name.
        String fileName = file.getName();
        // 去掉文件的后缀名
        int dotIndex = fileName.lastIndexOf('.');
        if (dotIndex >= 0) fileName = fileName.substring(0, dotIndex);

        // 添加文件
        multipartEntityBuilder.addBinaryBody(fileName, file, ContentType.DEFAULT_BINARY,
                fileName);
        // 构建请求体
        HttpEntity httpEntity = multipartEntityBuilder.build();
        // Setting the entity's own Content-Type header replaces the JSON one and carries the
        // multipart boundary the server needs to split the parts.
        httpPost.setEntity(httpEntity);
        // 以multipart类型及分隔符替换json请求头
        httpPost.setHeader(httpEntity.getContentType());
        return httpPost;
    }

    /**
     * 追加字符串到http请求
     *
     * @param params   UTF-8 format
     * @param httpPost http请求
     * @return httpPost追加字符串后的http请求
     */
    private HttpPost appendString(String params, HttpPost httpPost) {
        // Null or empty text adds no entity.
        if (StringUtils.isEmpty(params)) return httpPost;
        // Encoded as UTF-8 to match the charset named in the Content-type header from
        // createHttpPost.
        HttpEntity httpEntity = new StringEntity(params, CHARSET_CODE);
        httpPost.setEntity(httpEntity);
        return httpPost;
    }

    /* ---------------------  根据响应解析结果 start ---------------------*/
    /**
     * 获取数据交换状态
     *
     * @param httpResponse 返回结果
     * @return 响应头
     */
    protected abstract DexResponseHeader getResponseStatus(HttpResponse httpResponse);
    /* ---------------------  根据响应解析结果 end ---------------------*/

    /**
     * 转换结果
     *
     * @param httpResponse 返回结果
     * @return 响应体
     */
    protected DexResponseBody transformResponse(HttpResponse httpResponse) {
        // Returns null when there is no entity; otherwise reads the whole stream into a string,
        // decrypts it first only in whole-body mode, and parses the JSON into a DexResponseBody,
        // leaving data-only decryption to execute.
        HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity == null) return null;
        InputStream inputStream = null;
        try {
            inputStream = httpEntity.getContent();
            String value = CommonUtils.transformInputstream(inputStream);

            if (this.dexEncrypt != null) {
                if (this.encryptEntireParams) value = this.dexEncrypt.decrypt(value);
            }
            return JSONObject.parseObject(value, DexResponseBody.class);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new DexRequestException("转换响应结果异常，解码时错误", e);
        } catch (IOException e) {
            e.printStackTrace();
            throw new DexRequestException("转换响应结果异常", e);
        } finally {
            // 关闭输入流
            if (inputStream != null) {
                // Closing is best effort; a close failure is only printed, so the parsed result is
                // still returned.
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 转换结果为文件
     *
     * @param httpResponse 返回结果
     * @param desFilePath  目标文件路径
     * @return 生成的文件
     */
    protected File transformResponseFile(HttpResponse httpResponse, String desFilePath) {
        // The path must be non-empty; making it absolute ensures getParentFile is non-null for a
        // relative name, and missing parent directories are created.
        if (StringUtils.isEmpty(desFilePath)) throw new DexRequestException("目标文件路径不能为空");
        File file = new File(desFilePath).getAbsoluteFile();
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        httpResponse.setHeader("Content-Type", "text/html;charset=UTF-8");
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = httpResponse.getEntity().getContent();
            file.getParentFile().mkdirs();
            // FileOutputStream truncates any existing file at this path.
            fileOutputStream = new FileOutputStream(file);
            // Copies in 1 KB chunks until read returns -1; a read may return fewer than 1024
            // bytes, so only ch bytes are written each time.
            byte[] buffer = new byte[1024];
            int ch = 0;
            while ((ch = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, ch);
            }
            // Closed here on success; the quiet closes in finally cover the path where copying
            // fails.
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new DexRequestException("生成文件失败", e);
        } finally {
            // 关闭输入流
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            IOUtils.closeQuietly(fileOutputStream);
        }

        return file;
    }


    /**
     * 根据响应结果进行不同的操作
     *
     * @param dexResponseHeader 数据交换的响应结果
     */
    protected void validateResponse(DexResponseHeader dexResponseHeader) {
        // Only 403 and 500 throw; any other status, including a 404 that remains after retries,
        // passes and the body is converted. A null status makes the switch on String throw
        // NullPointerException.
        switch (dexResponseHeader.getStatus()) {
            case RESPONSE_CODE_403:
                throw new DexRequestException("未授权，请联系系统管理员");
            case RESPONSE_CODE_500:
                throw new DexRequestException("系统内部错误，请联系系统管理员");
            default:
                break;
        }
    }

    /**
     * 重发请求
     *
     * @param httpClient 请求客户端
     * @param httpPost   请求对象
     * @return 响应结果
     */
    protected HttpResponse repeatRequest(HttpClient httpClient, HttpPost httpPost) {
        // The base class does not retry and returns null; DexHttpClientCrossNet overrides this
        // with a polling loop.
        return null;
    }

    /**
     * httpUrl is the prefix that buildHttpUrl builds on; it must be set before any request that
     * uses that method.
     */
    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    /**
     * 根据请求内容构建访问地址
     *
     * @param requestBody 请求体
     * @return 请求地址
     */
    protected abstract String buildHttpUrl(DexRequestBody requestBody);

    public Boolean getEncryptEntireParams() {
        return encryptEntireParams;
    }

    /**
     * The same flag chooses how the request is encrypted and how the response is decrypted, so
     * changing it affects both directions.
     */
    public void setEncryptEntireParams(Boolean encryptEntireParams) {
        this.encryptEntireParams = encryptEntireParams;
    }

    public Boolean getSigned() {
        return signed;
    }

    /**
     * Switching this off also stops labelled header fields from being sent; setHeader then only
     * refreshes the timestamp on the header object.
     */
    public void setSigned(Boolean signed) {
        this.signed = signed;
    }
}
