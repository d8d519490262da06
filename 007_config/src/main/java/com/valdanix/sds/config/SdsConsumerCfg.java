/*
 * Creates the DeviceDataMsg consumer only when sds.kafka.consumer.groupId is set, pairing the
 * bound Kafka settings with a topic subscription pattern from SdsConsumerProperties.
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
@EnableConfigurationProperties(value = {SdsConsumerProperties.class, SdsConsumerKafkaProperties.class})
public class SdsConsumerCfg {
    private static final Logger logger = LoggerFactory.getLogger(SdsConsumerCfg.class);
    @Autowired
    private SdsConsumerProperties consumerProperties;
    @Autowired
    private SdsConsumerKafkaProperties kafkaProperties;

    @ConditionalOnProperty(name = "sds.kafka.consumer.groupId")
    @Bean
    public SdsConsumer sdsConsumer() {
        logger.info(">>>>> init consumer for DeviceDataMsg");
        // Topics are compiled as a regular expression, not a fixed name, so "device-data-.*"
        // matches both device-data-a and device-data-b. An invalid pattern throws
        // PatternSyntaxException and the bean is not created.
        return new SdsConsumer(kafkaProperties.getKafka(), Pattern.compile(consumerProperties.getTopics()));
    }
}
