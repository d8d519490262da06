/*
 * Kafka batch listener that starts consuming once the bean is initialized and sends each record to
 * DeviceDataDispatcher one at a time.
 */
package com.valdanix.sds.consumer;

import java.util.regex.Pattern;

import javax.annotation.PostConstruct;

import org.apache.kafka.clients.consumer.ConsumerRecord;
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
	}

	/**
	 * Consuming begins once the dispatcher is injected. A failure to start is only logged.
	 */
	@PostConstruct
	public void init() {
		try {
			start();
		} catch (Exception e) {
			logger.error(e.toString(), e);
		}
	}

	@Override
	protected boolean handleMessage(ConsumerRecords<String, String> records) {
		long time = System.currentTimeMillis();
		// A record that throws is logged and skipped, so the rest of the batch is still
		// dispatched.
		for (ConsumerRecord<String, String> record : records) {
			try {
				dispatcher.handleMessage(record.topic(), record.value());
			} catch (Exception e) {
				logger.error("handleMessage - consumer exception", e);
			}
		}
		logger.info("handleMessage - consumer cost:{} records:{}", (System.currentTimeMillis() - time), records.count());
		// Always reports the batch as handled, even when some records failed; the log line gives
		// elapsed milliseconds and the record count.
		return true;
	}
}
