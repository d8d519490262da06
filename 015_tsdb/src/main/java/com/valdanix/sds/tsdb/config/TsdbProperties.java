package com.valdanix.sds.tsdb.config;

import java.util.Set;

import lombok.Data;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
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

    /** Kafka consumer of the transfer listener (the settings below serve the job.transfer jobs) */
    private KafkaProperties kafka = new KafkaProperties();
    /** 批量大小，0 为默认 */
    private int listenerBatchSize;
    /** 批量等待时间，null 为 5 秒 */
    private Long listenerTimeoutDurationMillis;
    /** null 为 1000 */
    private Integer backwardCount;
    /** 历史数据导入起止时间，时间戳，单位毫秒 */
    private Long startMillis;
    private Long endMillis;
    /** 全量导入 */
    private FullDump fullDump = new FullDump();

    /** Switched on by sds.bce.tsdb.full-dump.enabled */
    @Data
    public static class FullDump {
        /** ISO local date-time, e.g. 2020-01-01T00:00:00 */
        private String startDate;
        /** null 为当前时间 */
        private String endDate;
        private Set<String> reDumpFactorCodes;
    }
}
