/*
 * Creates the main device-data consumer, combining Kafka client settings from one properties bean
 * with a topic pattern from another.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.consumer.SdsConsumer;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({SdsConsumerProperties.class, SdsConsumerKafkaProperties.class})
public class SdsConsumerCfg {
    private static final Logger logger = LoggerFactory.getLogger(SdsConsumerCfg.class);

    @Autowired
    private SdsConsumerProperties consumerProperties;
    @Autowired
    private SdsConsumerKafkaProperties kafkaProperties;

    @Bean
    @ConditionalOnProperty(name = "sds.kafka.consumer.groupId")
    public SdsConsumer procConsumer() {
        logger.info(">>>>> init consumer for DeviceDataMsg");
        // The topics value is compiled as a regular expression, so a value such as dev-.*
        // describes every topic name starting with dev-; an unset value makes Pattern.compile
        // throw and bean creation fail.
        SdsConsumer consumer = new SdsConsumer(kafkaProperties.getKafka(), Pattern.compile(consumerProperties.getTopics()));
        return consumer;
    }

}
