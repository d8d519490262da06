/*
 * Builds the data-restore worker from the Kafka settings bound into DataRestoreKafkaProperties,
 * and has Spring call its start method as soon as the bean is constructed. Without
 * sds.data.restore.kafka.consumer.groupId, no worker exists.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.service.impl.DeviceDataRestoreWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(value = DataRestoreKafkaProperties.class)
public class RestoreConsumerConfig {
    private static final Logger logger = LoggerFactory.getLogger(RestoreConsumerConfig.class);

    @Autowired
    private DataRestoreKafkaProperties kafkaProperties;

    /**
     * With no havingValue, the condition holds whenever the property is present and not "false",
     * whatever its other value.
     */
    @ConditionalOnProperty(name = "sds.data.restore.kafka.consumer.groupId")
    @Bean(initMethod = "start")
    public DeviceDataRestoreWorker sdsRestoreConsumer() {
        logger.info(">>>>> SDS: bean for consumer of data restore");
        // Only the nested Kafka settings are handed over. Consumer group, topics and other options
        // must therefore come from that object.
        return new DeviceDataRestoreWorker(kafkaProperties.getKafka());
    }
}
