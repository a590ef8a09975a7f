/*
 * Serializable answer to a DEX call: a status, a message, data of any type, and the receiving
 * side's sequence number, date and time. The test compares txStatus against the strings "1" and
 * "0". toString produces the JSON form, which the test's file server writes as its HTTP body.
 */
package com.lanvivia.dex.model;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * @Description: DEX返回体
 */
public class DexResponseBody implements Serializable {

    /**
     * 交易状态 1成功 0失败
     */
    private String txStatus;

    /**
     * 返回信息
     */
    private String rtnMessage;

    /**
     * 返回数据
     */
    private Object data;

    /**
     * 接收序列号
     */
    private Long receiveSeqNo;

    /**
     * 接收日期
     */
    private String receiveDate;

    /**
     * 接收时间
     */
    private String receiveTime;

    public String getTxStatus() {
        return txStatus;
    }

    public void setTxStatus(String txStatus) {
        this.txStatus = txStatus;
    }

    public String getRtnMessage() {
        return rtnMessage;
    }

    public void setRtnMessage(String rtnMessage) {
        this.rtnMessage = rtnMessage;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public Long getReceiveSeqNo() {
        return receiveSeqNo;
    }

    public void setReceiveSeqNo(Long receiveSeqNo) {
        this.receiveSeqNo = receiveSeqNo;
    }

    public String getReceiveDate() {
        return receiveDate;
    }

    public void setReceiveDate(String receiveDate) {
        this.receiveDate = receiveDate;
    }

    public String getReceiveTime() {
        return receiveTime;
    }

    public void setReceiveTime(String receiveTime) {
        this.receiveTime = receiveTime;
    }

    /**
     * 返回体的JSON报文
     */
    @Override
    public String toString() {
        // fastjson serializes through the getters, so each getter name becomes a JSON key, for
        // example txStatus.
        return JSONObject.toJSONString(this);
    }
}
