/*
 * A Kafka listener for the topics that match the given pattern. It passes each record's topic and
 * value to DeviceDataDispatcher. The constructor starts consuming right away, and a failure to
 * start is logged rather than rethrown, so the object is still constructed.
 */
package com.valdanix.sds.consumer;

import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;

public class SdsConsumer extends AbstractKafkaListener {

    private static final Logger logger = LoggerFactory.getLogger(SdsConsumer.class);

    @Autowired
    private DeviceDataDispatcher dispatcher;

    public SdsConsumer(KafkaProperties kafkaProperties, Pattern topicPattern) {
        super(kafkaProperties, topicPattern);
        try {
            start();
        } catch (Exception e) {
            logger.error("SdsConsumer start is fail!!!");
            logger.error(e.toString(), e);
        }
    }

    @Override
    protected boolean handleMessage(ConsumerRecords<String, String> records) {

        logger.info("the Method[handleMessage] receive parameter is [msg[{}]]", records);
        long startTime = System.currentTimeMillis();
        // Records are dispatched in order. An exception from one record ends the loop, so the
        // records after it in the batch are not dispatched by this call.
        records.forEach(record -> {
            dispatcher.handleMessage(record.topic(), record.value());
        });
        logger.info("the Method[handleMessage] is cost[{}] ", System.currentTimeMillis() - startTime);

        // This is reached only when every record in the batch was dispatched without throwing.
        return true;

    }


}
