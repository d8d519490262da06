/*
 * Builds the two Kafka producers, the file-channel log worker and the data transformers, then
 * wires them all into one DeviceFactorsListener bean. The real-time producer takes fixed settings
 * plus kafka.broker.list. The history producer takes everything from the kafka.history block. The
 * Mongo and TSDB repositories are optional, so the listener is still built when their
 * configurations are off.
 */
package com.valdanix.sds.config;

import com.valdanix.common.service.ICentralCacheService;
import com.valdanix.sds.dao.mongo.impl.DeviceFactorDataRepository;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.filtering.ElementFilterCacheService;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.job.transfer.MongoToTsdbTransformer;
import com.valdanix.sds.listener.DeviceFactorsListener;
import com.valdanix.sds.service.impl.DeviceFactorService;
import com.valdanix.sds.util.FlumeFileChannelWorker;
import com.valdanix.util.kafka.producer.SimpleProcuder;
import com.valdanix.util.kafka.producer.SimpleProducerConfig;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.kafka.KafkaProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.SimpleAsyncTaskExecutor;
import org.springframework.core.task.TaskExecutor;
import org.springframework.util.StringUtils;

@Configuration
@EnableConfigurationProperties({ SdsKafkaProperties.class })
public class KafkaConfig {
	private Logger log = LoggerFactory.getLogger(KafkaConfig.class);

	@Bean
	public SimpleProducerConfig producerConfig(final SdsKafkaProperties kafka) {
		final String brokerList = kafka.getBroker().getList();
		// The second argument is fixed as "sds-realtime"; the history producer takes its
		// equivalent from configuration instead.
		final SimpleProducerConfig producerConfig = new SimpleProducerConfig(brokerList, "sds-realtime");
		// 把消息发送到Leader Partition ，并且等待该Partition
		// 把这一消息同步给到它的所有Follow Partition，同步成功后返回。
		producerConfig.put(ProducerConfig.ACKS_CONFIG, "all");
		// Records wait up to 1000 ms to be batched, so a real-time send can be delayed by up to a
		// second when traffic is light.
		producerConfig.put(ProducerConfig.LINGER_MS_CONFIG, 1000);
		// With only one unacknowledged request per connection, the 3 retries below cannot reorder
		// messages: a failed batch is resent before the next one goes out.
		producerConfig.put(ProducerConfig.MAX_IN_FLIGHT_REQUESTS_PER_CONNECTION, 1);
		producerConfig.put(ProducerConfig.RETRIES_CONFIG, 3);
		// Keys and values are both sent as plain strings, so callers must turn payloads into
		// String before sending.
		producerConfig.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
		producerConfig.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringSerializer");
		return producerConfig;
	}

	@Bean(name = "realTimeProducer")
	public SimpleProcuder realTimeProducer(final SimpleProducerConfig producerConfig) {
		// This producer is started by hand; if start throws, the error is only logged and the
		// unstarted producer is still registered, so startup goes on.
		final SimpleProcuder procuder = new SimpleProcuder(producerConfig);
		try {
			procuder.start();
		} catch (Exception e) {
			log.error("启动kafka失败", e);
		}
		return procuder;
	}

	/**
	 * 创建bean, 初始化方法, kafka历史数据生产者
	 */
	@Bean(name = "historyProducer", initMethod = "start")
	public SimpleProcuder historyProducer(final SdsKafkaProperties sdsKafkaProperties) {
		// Everything for this producer comes from a standard Spring Boot KafkaProperties block, so
		// acks and serializers are whatever kafka.history sets or its defaults.
		final KafkaProperties properties = sdsKafkaProperties.getHistory();
		final Map<String, Object> producerProperties = properties.buildProducerProperties();
		final List<String> bootstrapServers = properties.getBootstrapServers();
		// Bootstrap servers are held as a list and joined with commas, e.g. [a:9092, b:9092]
		// becomes "a:9092,b:9092".
		final SimpleProducerConfig config = new SimpleProducerConfig(StringUtils.collectionToCommaDelimitedString(bootstrapServers),
				properties.getClientId());
		config.putAll(producerProperties);
		// The producer is returned unstarted; Spring calls start through initMethod once the bean
		// exists.
		return new SimpleProcuder(config);
	}

	/**apache log(tlog)写日志到文件*/
	@Bean
	public FlumeFileChannelWorker flumeFileChannelWorker(final SdsKafkaProperties kafka) {
		// When kafka.tlog is absent, the Tlog defaults apply: enable is true and bufferSize is 60.
		final SdsKafkaProperties.Tlog tlog = kafka.getTlog();
		final FlumeFileChannelWorker worker = new FlumeFileChannelWorker(tlog.isEnable(), tlog.getDataDirCount(), tlog.getHome(),
				tlog.getLinger(), tlog.getBufferSize());
		worker.start();
		return worker;
	}

	// Both producers share the type SimpleProcuder, so each parameter names its bean with
	// @Qualifier; otherwise Spring could not choose between them.
	@Bean
	public DeviceFactorsListener deviceFactorsListener(@Qualifier("realTimeProducer") final SimpleProcuder realTimeProducer,
			@Qualifier("historyProducer") final SimpleProcuder historyProducer, final DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
			@Autowired(required=false) final DeviceFactorDataRepository deviceFactorDataRepository,
			@Autowired(required=false) final TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
			final MongoToTsdbTransformer mongoToTsdbTransformer, final ElementFilterCacheService elementFilterCacheService,
			final ICentralCacheService centralCacheService) {
		// The two optional repositories are passed on as null when their beans are not defined.
		return new DeviceFactorsListener(realTimeProducer, historyProducer, deviceFactorDataToModelTransformer, deviceFactorDataRepository,
				tsdbDeviceFactorDataRepository, mongoToTsdbTransformer, elementFilterCacheService, centralCacheService);
	}

	@Bean
	public MongoToTsdbTransformer mongoToTsdbTransformer(final IDeviceFactorRepository deviceFactorRepository,
			final DeviceFactorService deviceFactorService) {
		return new MongoToTsdbTransformer(deviceFactorRepository, deviceFactorService);
	}

	@Bean
	@Autowired
	public DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer(final ICentralCacheService centralCacheService,
			final DeviceFactorService deviceFactorService) {
		return new DeviceFactorDataToModelTransformer(centralCacheService, deviceFactorService);
	}

	@Bean
	public TaskExecutor taskExecutor() {
		return new SimpleAsyncTaskExecutor();
	}
}
