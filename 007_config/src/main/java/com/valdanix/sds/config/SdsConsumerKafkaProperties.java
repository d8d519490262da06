package com.valdanix.sds.config;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from sds.kafka.*, Spring Boot's Kafka keys: the device data consumer (e.g.
 * sds.kafka.bootstrap-servers, sds.kafka.consumer.groupId).
 */
@ConfigurationProperties(prefix = "sds")
public class SdsConsumerKafkaProperties {

    private KafkaProperties kafka = new KafkaProperties();

    public KafkaProperties getKafka() {
        return kafka;
    }

    public void setKafka(KafkaProperties kafka) {
        this.kafka = kafka;
    }
}
