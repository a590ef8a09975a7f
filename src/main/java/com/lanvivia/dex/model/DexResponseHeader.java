/*
 * Holds a response header's status code and cross-network flag as a serializable bean; the
 * constructor sets only the flag, so status stays null until setStatus is called.
 */
package com.lanvivia.dex.model;

import java.io.Serializable;

/**
 * @Description: DEX返回头部
 */
public class DexResponseHeader implements Serializable {

    /**
     * 返回的处理状态码
     */
    private String status;

    /**
     * 是否中间转发数据
     */
    private Boolean crossNet;

    public DexResponseHeader(boolean crossNet) {
        this.crossNet = crossNet;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Boolean getCrossNet() {
        return crossNet;
    }

    public void setCrossNet(Boolean crossNet) {
        this.crossNet = crossNet;
    }
}
