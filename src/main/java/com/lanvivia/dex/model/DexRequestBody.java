/*
 * Serializable request payload: a sequence number plus data of any type, filled in by the caller
 * before a client executes it.
 */
package com.lanvivia.dex.model;

import java.io.Serializable;

/**
 * @Description: DEX请求体
 */
public class DexRequestBody implements Serializable {

    /**
     * 请求序列号
     */
    private Long sendSeqNo;

    /**
     * 请求数据
     */
    private Object data;

    public Long getSendSeqNo() {
        return sendSeqNo;
    }

    public void setSendSeqNo(Long sendSeqNo) {
        this.sendSeqNo = sendSeqNo;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
