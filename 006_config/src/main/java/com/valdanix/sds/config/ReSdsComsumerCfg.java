/*
 * Builds the Kafka re-consumer bean from the bound ReConsumerProperties, but only when its switch
 * property is turned on.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.consumer.DataReConsumer;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 重新消费的
 */
@Configuration
@EnableConfigurationProperties(ReConsumerProperties.class)
public class ReSdsComsumerCfg {
    private static final Logger logger = LoggerFactory.getLogger(ReSdsComsumerCfg.class);
    @Autowired
    private ReConsumerProperties consumerProperties;


    /**
     * 重新消费的bean
     * @return DataReConsumer
     */
    @Bean
    @ConditionalOnProperty(name = "sds.kafka.reconsumer.havingValue", havingValue = "true")
    public DataReConsumer reSdsConsumer(){
        logger.info( ">>>>> init reconsumer for sds" );
        ReConsumerProperties properties = new ReConsumerProperties();
        // The consumer receives a fresh ReConsumerProperties filled through the bean getters and
        // setters, rather than the bound bean itself.
        BeanUtils.copyProperties(consumerProperties, properties);
        // If patternTopics is unset, Pattern.compile receives null and throws, which stops context
        // startup; an invalid regex fails the same way.
        return new DataReConsumer(properties, Pattern.compile(properties.getPatternTopics()));
    }
}
