/*
 * Holds the tlog settings bound from the sds.tlog keys, which BeanConfig registers as
 * configuration properties.
 */
package com.valdanix.sds.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Unbound fields keep their defaults: logging is on, the buffer holds 60 device records,
 * dataDirCount and linger are 0, and home is null. Relaxed binding maps keys such as
 * sds.tlog.buffer-size and sds.tlog.data-dir-count onto these fields.
 */
@ConfigurationProperties(prefix = "sds.tlog")
public class TlogProperties {
    /** 设置是否启动tlog */
    private boolean enable = true;
    /** 数据日志文件夹的数量 */
    private int dataDirCount;
    /** 数据文件的根目录 */
    private String home;
    /** 强制写日志文件的时间 */
    private long linger;
    /** 设备数据的缓存大小，默认为60条设备数据的大小 */
    private int bufferSize = 60;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getDataDirCount() {
        return dataDirCount;
    }

    public void setDataDirCount(int dataDirCount) {
        this.dataDirCount = dataDirCount;
    }

    public String getHome() {
        return home;
    }

    public void setHome(String home) {
        this.home = home;
    }

    public long getLinger() {
        return linger;
    }

    public void setLinger(long linger) {
        this.linger = linger;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
}
