/*
 * Registers the data-restore worker at startup, built from the Kafka settings held in
 * DataRestoreKafkaProperties.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.service.impl.DataRestoreWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * web启动的时候，这个消费者也启动 (数据恢复)
 */
@Configuration
@EnableConfigurationProperties( DataRestoreKafkaProperties.class )
public class RestoreConsumerConfig {
    private static final Logger   logger = LoggerFactory.getLogger( RestoreConsumerConfig.class );
    @Autowired
    private DataRestoreKafkaProperties kafkaProperties;

    /**
     * Spring calls the worker's start method right after constructing it, so the consumer begins
     * running during context startup; the bean exists only when
     * sds.data.restore.kafka.consumer.groupId is set to anything other than "false".
     */
    @Bean(initMethod = "start")
    @ConditionalOnProperty(name = "sds.data.restore.kafka.consumer.groupId")
    public DataRestoreWorker sdsRestoreConsumer() {
        logger.info( ">>>>> SDS: bean for consumer of data restore" );

        return new DataRestoreWorker(kafkaProperties.getKafka());
    }


}
