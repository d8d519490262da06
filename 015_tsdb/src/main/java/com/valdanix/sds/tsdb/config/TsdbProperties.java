package com.valdanix.sds.tsdb.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from sds.bce.tsdb.*. Lombok generates the getters used by TsdbDaoConfig, which never reads
 * enabled.
 */
@Data
@ConfigurationProperties(prefix = "sds.bce.tsdb")
public class TsdbProperties {
    /**
     * 是否启用TSDB数据存取，默认为false
     */
    private boolean enabled;
    /**
     * 百度云TSDB的AK
     */
    private String accessKey;
    /**
     * 百度云TSDB的SK
     */
    private String accessSecret;
    /**
     * 百度云TSDB的地域点
     */
    private String endpoint;
    /**
     * 限制写入的速率，默认为32000
     */
    private int limitedWriteRate = 32000;
}
