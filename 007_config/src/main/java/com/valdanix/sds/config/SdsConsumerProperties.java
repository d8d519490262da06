package com.valdanix.sds.config;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from sds.kafka.consumer.*, next to the consumer settings of SdsConsumerKafkaProperties.
 */
@ConfigurationProperties(prefix = "sds.kafka.consumer")
public class SdsConsumerProperties {

    /** 订阅topic的正则表达式 */
    private String topics;

    public String getTopics() {
        return topics;
    }

    public void setTopics(String topics) {
        this.topics = topics;
    }
}
