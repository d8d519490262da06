// Replacement of the maker's shared library class com.valdanix.device.data.reconsume.consumer.AbstractDataConsumer, written from its callers in SDS.
package com.valdanix.device.data.reconsume.consumer;

import com.valdanix.device.data.reconsume.config.KafkaReConsumeProperties;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Consumes the topics matching a pattern on a thread of its own and hands every record to
 * {@link #handleMessage}. It starts by itself once the application context is ready (so the
 * subclass's injected fields are set), commits the offsets after each handled batch, and stops
 * when the context closes. A record whose handling throws is logged and skipped.
 */
public abstract class AbstractDataConsumer implements SmartLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(AbstractDataConsumer.class);

    private static final Duration POLL_TIMEOUT = Duration.ofSeconds(1);

    private final KafkaReConsumeProperties properties;

    private final Pattern basePattern;

    private volatile boolean running;

    private volatile KafkaConsumer<String, String> consumer;

    private Thread worker;

    protected AbstractDataConsumer(KafkaReConsumeProperties properties, Pattern basePattern) {
        this.properties = properties;
        this.basePattern = basePattern;
    }

    /**
     * Handles one record of the subscribed topics.
     */
    public abstract void handleMessage(ConsumerRecord<String, String> record);

    @Override
    public synchronized void start() {
        if (running) {
            return;
        }
        Map<String, Object> config = new HashMap<>();
        config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, properties.getBootstrapServers());
        config.put(ConsumerConfig.GROUP_ID_CONFIG, properties.getGroupId());
        if (properties.getClientId() != null) {
            config.put(ConsumerConfig.CLIENT_ID_CONFIG, properties.getClientId());
        }
        config.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        config.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);
        consumer = new KafkaConsumer<>(config);
        running = true;
        worker = new Thread(this::run, "reconsumer-" + properties.getGroupId());
        worker.setDaemon(true);
        worker.start();
        logger.info("re-consumer started. pattern:{} group:{} startTime:{}",
                basePattern, properties.getGroupId(), properties.getStartTime());
    }

    private void run() {
        KafkaConsumer<String, String> kafkaConsumer = consumer;
        try {
            kafkaConsumer.subscribe(basePattern, new StartTimeSeeker(kafkaConsumer));
            while (running) {
                ConsumerRecords<String, String> records = kafkaConsumer.poll(POLL_TIMEOUT);
                if (records.isEmpty()) {
                    continue;
                }
                for (ConsumerRecord<String, String> record : records) {
                    try {
                        handleMessage(record);
                    } catch (Exception e) {
                        logger.error("handleMessage - failed. topic:{} partition:{} offset:{}",
                                record.topic(), record.partition(), record.offset(), e);
                    }
                }
                kafkaConsumer.commitSync();
            }
        } catch (WakeupException e) {
            if (running) {
                logger.error("re-consumer woken up unexpectedly", e);
            }
        } catch (Exception e) {
            logger.error("re-consumer stopped by an error", e);
        } finally {
            kafkaConsumer.close();
            running = false;
        }
    }

    @Override
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        consumer.wakeup();
        try {
            worker.join(10_000L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info("re-consumer stopped. pattern:{}", basePattern);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Moves each newly assigned partition to the first offset at or after the configured start
     * time, once per partition, so a later rebalance does not read the same records again.
     */
    private class StartTimeSeeker implements ConsumerRebalanceListener {

        private final KafkaConsumer<String, String> kafkaConsumer;

        private final Set<TopicPartition> positioned = new HashSet<>();

        StartTimeSeeker(KafkaConsumer<String, String> kafkaConsumer) {
            this.kafkaConsumer = kafkaConsumer;
        }

        @Override
        public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
            // offsets are committed after every batch, so nothing is left to commit here
        }

        @Override
        public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
            Long startTime = properties.getStartTime();
            if (startTime == null) {
                return;
            }
            Map<TopicPartition, Long> query = new HashMap<>();
            for (TopicPartition partition : partitions) {
                if (positioned.add(partition)) {
                    query.put(partition, startTime);
                }
            }
            if (query.isEmpty()) {
                return;
            }
            Map<TopicPartition, OffsetAndTimestamp> offsets = kafkaConsumer.offsetsForTimes(query);
            for (TopicPartition partition : query.keySet()) {
                OffsetAndTimestamp offset = offsets.get(partition);
                if (offset != null) {
                    kafkaConsumer.seek(partition, offset.offset());
                } else {
                    kafkaConsumer.seekToEnd(Collections.singleton(partition));
                }
            }
        }
    }
}
