/*
 * Builds the Kafka producers and the Flume file-channel worker from the properties bound under the
 * "kafka" prefix. The real-time producer gets fixed settings plus the broker list, and the history
 * producer is built from a full Spring Boot KafkaProperties block. Both producers are then handed,
 * by qualifier, to the FlumeFileChannelWorker, which is started before the bean is returned.
 */
package com.valdanix.sds.config;

import com.valdanix.sds.util.FlumeFileChannelWorker;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@Configuration
@EnableConfigurationProperties(SdsKafkaProperties.class)
public class KafkaConfig {

    private Logger log = LoggerFactory.getLogger(KafkaConfig.class);

    @Bean
    public SimpleProducerConfig producerConfig(SdsKafkaProperties kafka) {
        // The broker list is passed through as one string, and "sds-realtime" fills the slot that
        // historyProducer fills with its configured client id.
        SimpleProducerConfig simpleProducerConfig = new SimpleProducerConfig(
                kafka.getBroker().getList(), "sds-realtime");
        simpleProducerConfig.put("acks", "all");
        simpleProducerConfig.put("linger.ms", 1000);
        // With at most one in-flight request per connection, a retried send cannot overtake a
        // later one, so the up to 3 retries keep message order.
        simpleProducerConfig.put("max.in.flight.requests.per.connection", 1);
        simpleProducerConfig.put("retries", 3);
        simpleProducerConfig.put("key.serializer",
                "org.apache.kafka.common.serialization.StringSerializer");
        simpleProducerConfig.put("value.serializer",
                "org.apache.kafka.common.serialization.StringSerializer");

        return simpleProducerConfig;
    }

    @Bean(name = "realTimeProducer")
    public SimpleProcuder realTimeProducer(SimpleProducerConfig producerConfig) {
        // Started here by hand rather than through initMethod, so a failing start is only logged
        // and the unstarted producer is still registered as the bean.
        SimpleProcuder procuder = new SimpleProcuder(producerConfig);
        try {
            procuder.start();
        } catch (Exception e) {
            log.error("启动kafka失败", e);
        }
        return procuder;
    }

    /**
     * initMethod makes Spring call start after construction, so an exception from it propagates
     * and aborts context startup.
     */
    @Bean(name = "historyProducer",initMethod = "start")
    public SimpleProcuder historyProducer(SdsKafkaProperties sdsKafkaProperties) {
        KafkaProperties properties = sdsKafkaProperties.getHistory();
        // Spring Boot folds every producer setting from kafka.history.* into one map, which is
        // copied onto the config after construction.
        Map<String, Object> producerProperties = properties.buildProducerProperties();
        List<String> bootstrapServers = properties.getBootstrapServers();
        // The bootstrap list is joined with commas, for example ["h1:9092","h2:9092"] becomes
        // "h1:9092,h2:9092".
        SimpleProducerConfig config = new SimpleProducerConfig(
                StringUtils.collectionToCommaDelimitedString(bootstrapServers),
                properties.getClientId());
        config.putAll(producerProperties);
        return new SimpleProcuder(config);
    }

    /**
     * Two SimpleProcuder beans exist, so each parameter needs its qualifier to pick the right one.
     */
    @Bean
    public FlumeFileChannelWorker flumeFileChannelWorker(
            SdsKafkaProperties kafka,
            @Qualifier("realTimeProducer") SimpleProcuder realTimeProducer,
            @Qualifier("historyProducer") SimpleProcuder historyProducer) {

        SdsKafkaProperties.Tlog tlog = kafka.getTlog();
        FlumeFileChannelWorker worker = new FlumeFileChannelWorker(tlog.getDataDirCount(), tlog.getHome(),
                tlog.getLinger(), realTimeProducer,historyProducer);
        // The worker is started here, so both producers must exist before the Flume channel is
        // read.
        worker.start();
        return worker;
    }

}
