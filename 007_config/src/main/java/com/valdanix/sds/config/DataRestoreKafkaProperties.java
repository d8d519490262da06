package com.valdanix.sds.config;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from sds.data.restore.kafka.*, Spring Boot's Kafka keys: the consumer of the data restore
 * (e.g. sds.data.restore.kafka.bootstrap-servers, sds.data.restore.kafka.consumer.groupId).
 */
@ConfigurationProperties(prefix = "sds.data.restore")
public class DataRestoreKafkaProperties {

    private KafkaProperties kafka = new KafkaProperties();

    public KafkaProperties getKafka() {
        return kafka;
    }

    public void setKafka(KafkaProperties kafka) {
        this.kafka = kafka;
    }
}
