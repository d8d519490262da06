/*
 * Wraps a consumer built from Spring Boot Kafka consumer properties and hands each polled batch to
 * a subclass. The constructor builds the consumer, start() starts it and subscribes this listener
 * to every topic matching the pattern, and destroy() stops it when the bean is torn down. These
 * three share the consumer field, so start() can only run on an instance whose constructor
 * finished. Batches arrive through onProcessAndConfirm, which skips a null batch and otherwise
 * returns whatever handleMessage returns.
 */
package com.valdanix.sds.consumer;

import com.google.common.base.Joiner;
import com.valdanix.util.kafka.IConsumer;
import com.valdanix.util.kafka.consumer.IConsumerConfig;
import com.valdanix.util.kafka.consumer.SimpleConsumer;
import com.valdanix.util.kafka.consumer.SimpleConsumerConfig;
import com.valdanix.util.kafka.msg.IKafkaMsgListener;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;

public abstract class AbstractKafkaListener implements IKafkaMsgListener {

	private static final Logger logger = LoggerFactory.getLogger(AbstractKafkaListener.class);

	/**
	 * Regex of topics to subscribe to; it is kept as given and read only by start().
	 */
	private final Pattern topicPattern;

	/**
	 * Assigned only when construction succeeds, because a failed constructor throws and leaves no
	 * instance behind.
	 */
	private IConsumer consumer;

	public AbstractKafkaListener(KafkaProperties kafkaProperties, Pattern topicPattern) {
		this.topicPattern = topicPattern;

		Map<String, Object> consumerProperties = kafkaProperties.buildConsumerProperties();
		try {
			// group.id must be configured. A missing one throws here and, like any failure in this
			// block, is logged and rethrown, so construction fails.
			String groupId = consumerProperties.get("group.id").toString();
			Object obj = consumerProperties.get("client.id");
			// client.id is optional and stays null when it is absent.
			String clientId = obj == null ? null : obj.toString();
			// bootstrap.servers is cast to a list and joined with commas, so ["h1:9092",
			// "h2:9092"] becomes "h1:9092,h2:9092"; a value that is not a list fails the cast and
			// the constructor throws.
			String bootstrapServers = Joiner.on(",").join((List<String>) consumerProperties.get("bootstrap.servers"));

			// bootstrapServers - 多个ip以逗号分隔
			// clientId - 客户端id，未配置时为空
			// groupId - 组id
			IConsumerConfig config = new SimpleConsumerConfig(bootstrapServers, clientId, groupId);
			//配置项从这里传入, 比如max_poll_records
			config.putAll(consumerProperties);

			consumer = new SimpleConsumer(config);
		} catch (Exception e) {
			logger.error("AbstractKafkaListener  to new SimpleConsumer is fail");
			logger.error(e.toString(), e);
			throw new IllegalStateException("AbstractKafkaListener failed to create SimpleConsumer", e);
		}
	}

	public void start() throws Exception {
		// Called from subclasses such as SdsConsumer.init; an exception from start or subscribe
		// propagates to that caller.
		consumer.start();
		//按topic正则订阅，由当前监听器消费
		consumer.subscribe(this.topicPattern, this);
	}

	@PreDestroy
	public void destroy() {
		// Stop errors are logged so that shutdown continues.
		if (consumer != null) {
			try {
				consumer.stop();
			} catch (Exception e) {
				logger.error(e.toString(), e);
			}
		}
	}

	@Override
	public boolean onProcessAndConfirm(ConsumerRecords<String, String> records) {
		// A null batch counts as handled and returns true without reaching the subclass.
		if (records == null) {
			return true;
		}

		return handleMessage(records);
	}

	/**
	 * mq消息处理逻辑
	 * @param records
	 * @return
	 */
	protected abstract boolean handleMessage(ConsumerRecords<String, String> records);

	@Override
	public void onFaild(Throwable e) {
		// Failures reported by the consumer are only logged; nothing here retries them.
		logger.error(e.toString(), e);
	}
}
