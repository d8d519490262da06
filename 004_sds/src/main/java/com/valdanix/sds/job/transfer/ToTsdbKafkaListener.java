/*
 * Consumes real-time device messages from the Kafka topic SDS_REAL_TIME_DATA with reactor-kafka
 * and writes them to TSDB in batches. Records are buffered by count or timeout. Each record is
 * parsed into DeviceFactorsData and expanded into Mongo models, and each model is converted to a
 * DeviceFactorData. All factors of a buffer are saved in one call, and only then are the buffer's
 * offsets acknowledged. Spring's SmartLifecycle starts it on context start and stops it on
 * shutdown. A stream error schedules a fresh start 5 seconds later as long as the listener has not
 * been stopped.
 */
package com.valdanix.sds.job.transfer;

import com.valdanix.sds.tsdb.config.TsdbProperties;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.util.kafka.msg.KafkaMsg;

import java.time.Duration;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;
import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverOptions;
import reactor.kafka.receiver.ReceiverRecord;

/**
 * 使用reactor-kafka监听实时数据并写入tsdb
 */
public class ToTsdbKafkaListener implements SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(ToTsdbKafkaListener.class);

    /**
     * Set after every start and cleared by stop; the error handler reads it to decide whether to
     * restart.
     */
    private AtomicBoolean running = new AtomicBoolean();

    /**
     * Replaced on every restart from a scheduler thread and read by stop on another thread, hence
     * volatile.
     */
    private volatile Disposable subscription;

    private TsdbProperties tsdbProperties;
    private DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;
    private MongoToTsdbTransformer mongoToTsdbTransformer;
    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;

    /**
     * 统计数据
     */
    private AtomicLong dataCounter = new AtomicLong();

    public ToTsdbKafkaListener(
            TsdbProperties tsdbProperties,
            DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
            MongoToTsdbTransformer mongoToTsdbTransformer,
            TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository) {

        this.tsdbProperties = tsdbProperties;
        this.deviceFactorDataToModelTransformer = deviceFactorDataToModelTransformer;
        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
    }

    @Override
    public boolean isAutoStartup() {
        // Returning true makes Spring call start on context refresh without any explicit call.
        return true;
    }

    @Override
    public void stop(Runnable callback) {
        stop();
        if (callback != null) {
            callback.run();
        }
    }

    /**
     * 监听Kafka
     */
    @Override
    public void start() {
        // Consumer settings come from the Spring Boot KafkaProperties in TsdbProperties; the
        // deserializers set below are the ones the receiver uses.
        Map<String, Object> consumerProperties = tsdbProperties.getKafka().buildConsumerProperties();

        // Every call to start builds a new receiver with its own single-thread scheduler.
        ReceiverOptions<String, String> options = ReceiverOptions.<String, String>create(consumerProperties)
                .withKeyDeserializer(new StringDeserializer())
                .withValueDeserializer(new StringDeserializer())
                .subscription(Collections.singletonList("SDS_REAL_TIME_DATA"))
                .schedulerSupplier(() -> Schedulers.newSingle("kafka-receiver-scheduler"));

        Flux<ReceiverRecord<String, String>> recordFlux = KafkaReceiver.<String, String>create(options).receive();

        Long timeoutDurationMillis = tsdbProperties.getListenerTimeoutDurationMillis();
        // A null timeout falls back to 5 seconds.
        Duration timeoutDuration = timeoutDurationMillis == null
                ? Duration.ofSeconds(5)
                : Duration.ofMillis(timeoutDurationMillis);

        subscription = recordFlux
                // 按批量大小或超时时间缓冲
                .bufferTimeout(tsdbProperties.getListenerBatchSize(), timeoutDuration)
                .subscribe(records -> {
                    List<DeviceFactorData> factors = new LinkedList<>();
                    records.forEach(record -> {
                        // A record that cannot be parsed or transformed is logged and skipped, and
                        // the rest of the buffer is still processed.
                        try {
                            KafkaMsg kafkaMsg = KafkaMsg.recordToMsg(record);
                            DeviceFactorsData deviceFactorData = (DeviceFactorsData) kafkaMsg.getPojo(DeviceFactorsData.class);
                            List<DeviceDataModel> models = deviceFactorDataToModelTransformer.apply(deviceFactorData);
                            models.forEach(model -> {
                                DeviceFactorData factor = mongoToTsdbTransformer.apply(model);
                                factors.add(factor);
                            });
                        } catch (Exception e) {
                            log.error("Device factor message skipped, caused by [{}]", e.getMessage());
                        }
                    });

                    /*
                     * 先存tsdb，然后再提交记录
                     */
                    int size = factors.size();
                    if (size > 0) {
                        long total = dataCounter.addAndGet(size);
                        try {
                            tsdbDeviceFactorDataRepository.saveDataFactorData(factors);
                        } catch (Exception e) {
                            // Throwing from the consumer makes Reactor cancel the subscription and
                            // pass the error to the error handler below. The buffer's offsets are
                            // then never acknowledged, so a restarted consumer reads them again.
                            e.printStackTrace();
                            log.error("Device factor save error, caused by [{}]", e.getMessage());
                            throw new IllegalStateException("Device factor save failed", e);
                        }

                        log.info("Device factor data saved, about [{}/{}] saved to TSDB",
                                size,
                                total);

                        // Offsets are acknowledged only after the TSDB save returned, so records
                        // are marked for commit only once stored.
                        for (ReceiverRecord<String, String> record : records) {
                            record.receiverOffset().acknowledge();
                        }
                    }

                }, error -> {
                    log.error("Device factor listener stopped, caused by [{}]", error.getMessage());
                    // The restart is scheduled only while running is true; a stopped listener
                    // stays stopped.
                    if (running.get()) {
                        // Restarted later on another thread, so a failing restart neither recurses
                        // nor spins; the new consumer reads again from the last committed offset.
                        Schedulers.boundedElastic().schedule(() -> {
                            if (running.get()) {
                                start();
                            }
                        }, 5, TimeUnit.SECONDS);
                    }
                });
        // The flag is set after the subscribe call, so a consumer whose stream fails during
        // subscribe is not restarted.
        running.set(true);
    }

    @Override
    public void stop() {
        // The flag is cleared before disposing, so a restart already scheduled sees false and does
        // nothing.
        running.set(false);
        Disposable current = subscription;
        if (current != null) {
            current.dispose();
        }
    }

    @Override
    public boolean isRunning() {
        return running.get();
    }

    @Override
    public int getPhase() {
        // The highest phase makes Spring start this bean after other lifecycle beans and stop it
        // before them.
        return Integer.MAX_VALUE;
    }

}
