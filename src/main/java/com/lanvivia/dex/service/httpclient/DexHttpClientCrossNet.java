/*
 * Cross-net variant of the exchange client that reads the exchange status from the
 * x-crossNetTxStatus response header. It builds URLs as prefix plus sender id plus sequence
 * number. It marks every status as cross-net, so the base executors always check for 404. On 404
 * they call repeatRequest, which resends the same POST on the same client up to tries times,
 * sleeping interval ms before each attempt, until the status is no longer 404.
 */
package com.lanvivia.dex.service.httpclient;

import com.lanvivia.dex.exception.DexRequestException;
import com.lanvivia.dex.model.DexRequestBody;
import com.lanvivia.dex.model.DexRequestHeader;
import com.lanvivia.dex.model.DexResponseHeader;
import com.lanvivia.dex.service.encrypt.DexEncrypt;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 跨网数据交换
 */
public class DexHttpClientCrossNet extends DexHttpClient {

    /**
     * 日志
     */
    private final Logger logger = LoggerFactory.getLogger(DexHttpClientCrossNet.class);
    /**
     * 循环间隔
     */
    private int interval = 500;
    /**
     * 尝试次数
     */
    private int tries = 5;
    /**
     * 跨网交换状态响应头
     */
    private final static String STATUS_CODE_NET_CROSS = "x-crossNetTxStatus";

    /**
     * 构造函数
     *
     * @param dexRequestHeader 请求头所需参数
     */
    public DexHttpClientCrossNet(DexRequestHeader dexRequestHeader) {
        super(dexRequestHeader);
    }

    /**
     * 构造函数
     *
     * @param dexRequestHeader 请求头所需参数
     * @param dexEncrypt       数据交换加解密
     */
    public DexHttpClientCrossNet(DexRequestHeader dexRequestHeader, DexEncrypt dexEncrypt) {
        super(dexRequestHeader, dexEncrypt);
    }

    /**
     * 构造函数
     *
     * @param dexRequestHeader 请求头所需参数
     * @param interval         尝试间隔
     * @param tries            尝试次数
     */
    public DexHttpClientCrossNet(DexRequestHeader dexRequestHeader, int interval, int tries) {
        // Defaults are 500 ms and 5 tries unless given here; with tries at 0 or below,
        // repeatRequest sends nothing and returns null.
        this(dexRequestHeader);
        this.interval = interval;
        this.tries = tries;
    }

    /**
     * 构造函数
     *
     * @param dexRequestHeader 请求头所需参数
     * @param dexEncrypt       数据交换加解密
     * @param interval         尝试间隔
     * @param tries            尝试次数
     */
    public DexHttpClientCrossNet(DexRequestHeader dexRequestHeader, DexEncrypt dexEncrypt, int interval, int tries) {
        this(dexRequestHeader, dexEncrypt);
        this.interval = interval;
        this.tries = tries;
    }

    @Override
    protected DexResponseHeader getResponseStatus(HttpResponse httpResponse) {
        // Flagged cross-net for every response, which is what makes the base class consider the
        // 404 retry.
        DexResponseHeader dexResponseHeader = new DexResponseHeader(true);
        // 获取第一个头信息
        dexResponseHeader.setStatus(httpResponse.getFirstHeader(STATUS_CODE_NET_CROSS).getValue());
        return dexResponseHeader;
    }

    @Override
    protected String buildHttpUrl(DexRequestBody requestBody) {
        // Plain concatenation with no separator, e.g. prefix P/, sender S1 and sequence 42 give
        // P/S142; %d needs getSendSeqNo to return an integer type.
        return String.format("%s%s%d",
                // 源地址
                this.httpUrl
                // 发送方
                , this.dexRequestHeader.getSenderId()
                // 请求序列号
                , requestBody.getSendSeqNo());
    }

    @Override
    protected HttpResponse repeatRequest(HttpClient httpClient, HttpPost httpPost) {
        HttpResponse httpResponse = null;
        int nCount = 0;
        try {
            for (; nCount < tries; nCount++) {
                // The sleep comes before each attempt, so with the defaults the waits alone total
                // 5 × 500 ms = 2.5 s when every try stays 404.
                Thread.sleep(this.interval);
                logger.info("正在进行第【{}】次尝试:【{}】", nCount + 1, this.dexRequestHeader.getMethod());

                // Refreshes the timestamp and sign on the reused request before each resend;
                // removeHeader inside it clears the previous values first.
                this.setHeader(httpPost);
                // 发起请求并获取响应数据
                httpResponse = httpClient.execute(httpPost);

                // Any non-200 reply stops all further tries.
                if (httpResponse.getStatusLine().getStatusCode() != RESPONSE_CODE_SUCCESS) {
                    logger.error("请求响应状态码【{}】,方法【{}】", httpResponse.getStatusLine().getStatusCode(), this.dexRequestHeader.getMethod());
                    throw new DexRequestException(String.format("请求响应状态码为%d", httpResponse.getStatusLine().getStatusCode()));
                }
                // Any status other than 404 ends the loop and returns that response unread for the
                // caller; a 404 response is drained to return its connection and the loop goes on,
                // so if every try stays 404 the last, already drained, response is returned.
                if (!RESPONSE_CODE_404.equals(httpResponse.getFirstHeader(STATUS_CODE_NET_CROSS).getValue()))
                    break;
                // 释放尚未跨网的响应, 归还连接
                EntityUtils.consumeQuietly(httpResponse.getEntity());

            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new DexRequestException("线程中断异常", e);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw new DexRequestException("客户端请求协议异常", e);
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

        return httpResponse;
    }
}
