/*
 * Consumes string messages from the SDS_REAL_TIME_DATA Kafka topic in polled batches and writes
 * them as device factor data to a time-series store. Each record is parsed into a
 * DeviceFactorsData, expanded into DeviceDataModel entries by one transformer and mapped to
 * DeviceFactorData by a second, and the batch is then saved in one repository call. The running
 * flag is shared between the lifecycle calls and the receive thread: start sets it before run
 * subscribes, stop clears it and disposes the subscription, and the error handler subscribes again
 * only while it is still set.
 */
package com.valdanix.sds.job.transfer;

import com.valdanix.sds.tsdb.config.TsdbProperties;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.util.kafka.msg.KafkaMsg;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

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

public class ToTsdbKafkaListener implements SmartLifecycle, Runnable {
    private static final Logger log = LoggerFactory.getLogger(ToTsdbKafkaListener.class);

    /**
     * Set by start and cleared by stop; run and its error handler read it to decide whether to
     * dispose at once or to resubscribe.
     */
    private AtomicBoolean running = new AtomicBoolean();

    private TsdbProperties tsdbProperties;
    private DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;
    private MongoToTsdbTransformer mongoToTsdbTransformer;
    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;

    /**
     * Running total of factors passed to the repository since construction, used only in the save
     * log line.
     */
    private AtomicLong dataCounter = new AtomicLong();

    /**
     * the disposable, handler instance
     */
    private volatile Disposable disposable;

    public ToTsdbKafkaListener(TsdbProperties tsdbProperties, DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
                               MongoToTsdbTransformer mongoToTsdbTransformer, TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository) {
        this.tsdbProperties = tsdbProperties;
        this.deviceFactorDataToModelTransformer = deviceFactorDataToModelTransformer;
        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
    }

    @Override
    public boolean isAutoStartup() {
        return false;
    }

    @Override
    public void stop(Runnable callback) {
        this.stop();
        if (null != callback) {
            callback.run();
        }
    }

    @Override
    public void start() {
        // The flag is set before the thread starts so that run, and any retry it schedules, sees
        // the listener as running.
        running.set(true);
        new Thread(this).start();
    }

    @Override
    public void stop() {
        running.set(false);
        if (null != disposable) {
            disposable.dispose();
        }
    }

    @Override
    public boolean isRunning() {
        return this.running.get();
    }

    @Override
    public int getPhase() {
        // The highest phase means that among phased lifecycle beans this one starts last and stops
        // first.
        return Integer.MAX_VALUE;
    }

    @Override
    public void run() {
        log.info("\n<<<<<<\n Starting kafka listener flux\n<<<<<<");
        Map<String, Object> consumerProperties = tsdbProperties.getKafka().buildConsumerProperties();

        ReceiverOptions<String, String> options = ReceiverOptions.<String, String>create(consumerProperties)
                .withKeyDeserializer(new StringDeserializer())
                .withValueDeserializer(new StringDeserializer())
                .subscription(Collections.singletonList("SDS_REAL_TIME_DATA"))
                .schedulerSupplier(() -> Schedulers.newElastic("kafka-receiver-scheduler"));
        Flux<Flux<ReceiverRecord<String, String>>> fluxFlux = KafkaReceiver.create(options).receiveBatch();
        // Each inner Flux is one polled batch; collectList turns it into a single list, so each
        // batch is saved with one repository call and acknowledged only once saved.
        disposable = fluxFlux.flatMap(Flux::collectList).subscribe(new RecordsConsumer<>(), error -> {
            log.error("Kafka listener flux stopped, caused by [{}]", error.getMessage());
            if (running.get()) {
                // Runs again 5 s later and reads on from the last committed offset.
                Schedulers.single().schedule(this, 5, TimeUnit.SECONDS);
            }
        });
        // Covers a stop that arrived while this thread was still subscribing: disposable was null
        // at that moment, so stop could not dispose it, and it is disposed here instead.
        if (!running.get()) {
            disposable.dispose();
        }
        log.info("\n<<<<<<\nKafka listener flux started\n<<<<<<");
    }

    class RecordsConsumer<T extends ReceiverRecord<String, String>> implements Consumer<List<T>> {
        @Override
        public void accept(List<T> records) {
            // Failures on single records are printed and skipped so one bad message does not lose
            // the batch; for example, 3 records where one fails to parse and the other two expand
            // to 2 models each give 4 factors.
            List<DeviceFactorData> factors = new LinkedList<>();
            records.forEach(record -> {
                try {
                    KafkaMsg kafkaMsg = KafkaMsg.recordToMsg(record);
                    DeviceFactorsData deviceFactorData = kafkaMsg.getPojo(DeviceFactorsData.class);
                    List<DeviceDataModel> models = deviceFactorDataToModelTransformer.apply(deviceFactorData);
                    models.forEach(model -> {
                        DeviceFactorData factor = mongoToTsdbTransformer.apply(model);
                        factors.add(factor);
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            });
            int size = factors.size();
            log.info("record size: {}, factors size: {}", records.size(), size);
            if (size > 0) {
                long total = ToTsdbKafkaListener.this.dataCounter.addAndGet(size);
                try {
                    tsdbDeviceFactorDataRepository.saveDataFactorData(factors);
                } catch (Throwable e) {
                    e.printStackTrace();
                    log.error("Device factor save error, caused by [{}]", e.getMessage());
                    // A throw from the subscriber cancels the receive flux and routes the error to
                    // the handler in run, which subscribes again after 5 s; no offset in this
                    // batch has been acknowledged, so it is read again.
                    throw new IllegalStateException("Device factor save failed", e);
                }
                log.info("Device factor data saved, about [{}/{}] saved to TSDB", size, total);
                // Acknowledging only marks the offsets; the receiver commits them on its own
                // schedule, so a restart before that commit reads these records again.
                records.forEach(record -> record.receiverOffset().acknowledge());
            }
        }
    }
}
