// Replacement of the maker's shared library class com.valdanix.util.kafka.consumer.SimpleConsumer, written from its callers in SDS.
package com.valdanix.util.kafka.consumer;

import com.valdanix.util.kafka.IConsumer;
import com.valdanix.util.kafka.msg.IKafkaMsgListener;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Polls the subscribed topics on a thread of its own and hands each batch to the listener. A
 * confirmed batch has its offsets committed; a batch that is not confirmed, or whose processing
 * throws, is read again from its first offsets. Errors go to the listener's {@code onFaild} and
 * polling goes on.
 */
public class SimpleConsumer implements IConsumer {

    private static final Logger logger = LoggerFactory.getLogger(SimpleConsumer.class);

    private static final Duration POLL_TIMEOUT = Duration.ofSeconds(1);

    /** Pause after an error, so that a failing batch is not retried in a tight loop. */
    private static final long ERROR_PAUSE_MILLIS = 1000L;

    private final IConsumerConfig config;

    private volatile KafkaConsumer<String, String> consumer;

    private volatile boolean running;

    private Thread worker;

    public SimpleConsumer(IConsumerConfig config) {
        this.config = config;
    }

    /**
     * Creates the consumer; settings with a null value are left out, and offsets are never committed
     * automatically.
     */
    @Override
    public synchronized void start() throws Exception {
        if (consumer != null) {
            return;
        }
        Map<String, Object> settings = new HashMap<>();
        config.forEach((name, value) -> {
            if (value != null) {
                settings.put(name, value);
            }
        });
        settings.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        consumer = new KafkaConsumer<>(settings);
    }

    @Override
    public synchronized void subscribe(Pattern topicPattern, IKafkaMsgListener listener) throws Exception {
        if (consumer == null) {
            throw new IllegalStateException("kafka consumer is not started");
        }
        if (worker != null) {
            throw new IllegalStateException("kafka consumer is already subscribed");
        }
        running = true;
        worker = new Thread(() -> run(topicPattern, listener), "kafka-consumer-" + config.get(ConsumerConfig.GROUP_ID_CONFIG));
        worker.setDaemon(true);
        worker.start();
        logger.info("kafka consumer subscribed. pattern:{} group:{}", topicPattern, config.get(ConsumerConfig.GROUP_ID_CONFIG));
    }

    private void run(Pattern topicPattern, IKafkaMsgListener listener) {
        KafkaConsumer<String, String> kafkaConsumer = consumer;
        try {
            kafkaConsumer.subscribe(topicPattern);
            while (running) {
                ConsumerRecords<String, String> records;
                try {
                    records = kafkaConsumer.poll(POLL_TIMEOUT);
                } catch (WakeupException e) {
                    throw e;
                } catch (Exception e) {
                    listener.onFaild(e);
                    pause();
                    continue;
                }
                if (records.isEmpty()) {
                    continue;
                }
                boolean confirmed;
                try {
                    confirmed = listener.onProcessAndConfirm(records);
                } catch (Exception e) {
                    listener.onFaild(e);
                    confirmed = false;
                }
                try {
                    if (confirmed) {
                        kafkaConsumer.commitSync();
                    } else {
                        rewind(kafkaConsumer, records);
                        pause();
                    }
                } catch (WakeupException e) {
                    throw e;
                } catch (Exception e) {
                    listener.onFaild(e);
                }
            }
        } catch (WakeupException e) {
            if (running) {
                listener.onFaild(e);
            }
        } catch (Exception e) {
            listener.onFaild(e);
        } finally {
            kafkaConsumer.close();
            logger.info("kafka consumer closed. pattern:{}", topicPattern);
        }
    }

    /**
     * Moves each partition of the batch back to the batch's first offset, so the batch is read again.
     */
    private static void rewind(KafkaConsumer<String, String> kafkaConsumer, ConsumerRecords<String, String> records) {
        for (TopicPartition partition : records.partitions()) {
            List<ConsumerRecord<String, String>> partitionRecords = records.records(partition);
            if (!partitionRecords.isEmpty()) {
                kafkaConsumer.seek(partition, partitionRecords.get(0).offset());
            }
        }
    }

    private void pause() {
        try {
            Thread.sleep(ERROR_PAUSE_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            running = false;
        }
    }

    @Override
    public synchronized void stop() {
        running = false;
        KafkaConsumer<String, String> kafkaConsumer = consumer;
        if (kafkaConsumer == null) {
            return;
        }
        if (worker == null) {
            kafkaConsumer.close();
        } else {
            kafkaConsumer.wakeup();
            try {
                worker.join(10_000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        consumer = null;
        worker = null;
    }
}
