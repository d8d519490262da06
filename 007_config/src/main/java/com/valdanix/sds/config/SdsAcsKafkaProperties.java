package com.valdanix.sds.config;

import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from sds.acs.kafka.*, Spring Boot's Kafka keys: the producer that publishes to DAS (e.g.
 * sds.acs.kafka.bootstrap-servers, sds.acs.kafka.client-id).
 */
@ConfigurationProperties(prefix = "sds.acs")
public class SdsAcsKafkaProperties {

    private KafkaProperties kafka = new KafkaProperties();

    public KafkaProperties getKafka() {
        return kafka;
    }

    public void setKafka(KafkaProperties kafka) {
        this.kafka = kafka;
    }
}
