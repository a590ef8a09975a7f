/*
 * Holds the DEX header values that a client sends and a server checks. Each labelled field carries
 * its wire header name through @FieldLabel, such as "x-sender-id" for senderId. requestBody has no
 * label, so it is not one of the labelled header names; it is the text the signature covers. In
 * the example application one instance is bound from dex.header.* and shared by the client and the
 * platform registration, so the tests copy it before changing a value.
 */
package com.lanvivia.dex.model;

import com.lanvivia.framework.support.annotation.FieldLabel;

import java.io.Serializable;

/**
 * @Description: DEX请求头部
 */
public class DexRequestHeader implements Serializable {

    /**
     * 发送方编号
     */
    @FieldLabel("x-sender-id")
    private String senderId;

    /**
     * 区域编码
     */
    @FieldLabel("x-area-code")
    private String areaCode;

    /**
     * 行业编码
     */
    @FieldLabel("x-industry-code")
    private String industryCode;

    /**
     * 服务方法
     */
    @FieldLabel("x-method")
    private String method;

    /**
     * 接口版本
     */
    @FieldLabel("x-version")
    private String version;

    /**
     * 请求时间
     */
    @FieldLabel("x-timestamp")
    private String timestamp;

    /**
     * 报文格式
     */
    @FieldLabel("x-format")
    private String format;

    /**
     * 签名
     */
    @FieldLabel("x-sign")
    private String sign;

    /**
     * 请求报文,参与签名
     */
    private String requestBody;

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public void setAreaCode(String areaCode) {
        this.areaCode = areaCode;
    }

    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(String industryCode) {
        this.industryCode = industryCode;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getRequestBody() {
        return requestBody;
    }

    /**
     * The test reads this value back after executing a request and finds it inside the multipart
     * body that was sent, so the client writes the serialized request here during execution.
     */
    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }
}
