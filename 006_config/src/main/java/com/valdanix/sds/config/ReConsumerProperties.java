/*
 * Binds settings under sds.kafka.reconsumer on top of the inherited re-consume Kafka settings,
 * adding patternTopics, which ReSdsComsumerCfg compiles into a regular expression for topic
 * subscription.
 */
package com.valdanix.sds.config;

import com.valdanix.device.data.reconsume.config.KafkaReConsumeProperties;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "sds.kafka.reconsumer")
public class ReConsumerProperties extends KafkaReConsumeProperties {
    /** 订阅topic的正则表达式 */
    private String patternTopics;

    public String getPatternTopics() {
        return patternTopics;
    }

    public void setPatternTopics(String patternTopics) {
        this.patternTopics = patternTopics;
    }
}
