/*
 * Creates a Kafka producer for sds-acs under the qualifier sdsAcsKafkaPublishService. Its
 * bootstrap servers and client id are read from the producer-property map that
 * SdsAcsKafkaProperties builds. The producer is started before it is handed to Spring, and any
 * failure there aborts context startup.
 */
package com.valdanix.sds.config;

import com.google.common.base.Joiner;
import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(value = SdsAcsKafkaProperties.class)
public class SdsAcsProducerCfg {
    private static final Logger LOGGER = LoggerFactory.getLogger(SdsAcsProducerCfg.class);


    @Autowired
    private SdsAcsKafkaProperties kafkaProperties;

    @Bean
    @Qualifier("sdsAcsKafkaPublishService")
    public IProducer sdsAcsProducer() throws Exception {
        LOGGER.info(">>>>> init producer for sds-acs");
        Map<String, Object> properties = kafkaProperties.getKafka().buildProducerProperties();
        // The value is cast to a raw List and joined with commas, so ["a:9092", "b:9092"] becomes
        // "a:9092,b:9092". If the value is not a List, the cast throws ClassCastException.
        String bootstrapServers = Joiner.on(",").join(((List) properties.get("bootstrap.servers")));
        Object tmpClientId = properties.get("client.id");
        // The client id is optional: if the key is missing, null is passed to the config rather
        // than the text "null".
        String clientId = tmpClientId == null ? null : tmpClientId.toString();
        SimpleProducerConfig config = new SimpleProducerConfig(bootstrapServers, clientId);
        SimpleProcuder producer = new SimpleProcuder(config);
        // The producer is started here, so callers receive a ready producer. Because the method
        // declares Exception, a start failure surfaces as a bean creation error.
        producer.start();
        return producer;
    }
}
