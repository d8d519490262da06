// Replacement of the maker's shared library class com.valdanix.util.kafka.producer.SimpleProcuder, written from its callers in SDS.
package com.valdanix.util.kafka.producer;

import com.valdanix.util.kafka.IProducer;
import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends {@link KafkaMsg}s with a Kafka producer created by {@link #start()} from the given
 * settings. Closed when the application context closes.
 */
public class SimpleProcuder implements IProducer, AutoCloseable {

    private static final Logger logger = LoggerFactory.getLogger(SimpleProcuder.class);

    private final SimpleProducerConfig config;

    private volatile Producer<String, String> producer;

    public SimpleProcuder(SimpleProducerConfig config) {
        this.config = config;
    }

    /**
     * Creates the producer; settings with a null value are left out.
     */
    public synchronized void start() throws Exception {
        if (producer != null) {
            return;
        }
        Map<String, Object> settings = new HashMap<>();
        config.forEach((name, value) -> {
            if (value != null) {
                settings.put(name, value);
            }
        });
        producer = new KafkaProducer<>(settings);
        logger.info("kafka producer started. bootstrap.servers:{}", settings.get("bootstrap.servers"));
    }

    @Override
    public Future<RecordMetadata> send(KafkaMsg msg) {
        Producer<String, String> current = producer;
        if (current == null) {
            throw new IllegalStateException("kafka producer is not started");
        }
        return current.send(new ProducerRecord<>(msg.getTopic(), msg.getKey(), msg.getValue()));
    }

    @Override
    public synchronized void close() {
        if (producer != null) {
            producer.close();
            producer = null;
            logger.info("kafka producer closed");
        }
    }
}
