/*
 * Forwards every DeviceDataModel saved to Mongo into TSDB. The constructor builds a Reactor
 * pipeline fed by an EmitterProcessor. That pipeline maps each model to DeviceFactorData, buffers
 * by count or timeout, and saves each buffer in one TSDB call. The first save event also starts
 * one thread running BackwardMongoDataToTsdbAction with the backward count, that document's create
 * time and its id. A JVM shutdown hook disposes the pipeline, and doOnDiscard then saves any
 * buffered items one by one.
 */
package com.valdanix.sds.job.transfer;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.tsdb.config.TsdbProperties;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.event.AbstractMongoEventListener;
import org.springframework.data.mongodb.core.mapping.event.AfterSaveEvent;

import reactor.core.Disposable;
import reactor.core.publisher.EmitterProcessor;
import reactor.core.publisher.Flux;

/**
 * 监听mongo信息，采取转换器转化后，saveAll到tsdb
 */
public class ToTsdbMongoEventListener extends AbstractMongoEventListener<DeviceDataModel> {

    private static final Logger log = LoggerFactory.getLogger(ToTsdbMongoEventListener.class);

    private MongoToTsdbTransformer mongoToTsdbTransformer;

    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;

    private IDeviceFactorDataRepository mongoDataRepository;

    /**
     * Flips to true exactly once, on the first save event, so the backward transfer is launched
     * only once per listener.
     */
    private final AtomicBoolean firstDataSaved = new AtomicBoolean(false);

    /**
     * 按数量或超时批量写入tsdb的订阅
     */
    private Disposable fluxDisposable;

    /**
     * Entry point of the pipeline, fed by onAfterSave from whichever threads save to Mongo.
     */
    private EmitterProcessor<DeviceDataModel> emitter;

    private Integer backwardCount;

    public ToTsdbMongoEventListener(MongoToTsdbTransformer mongoToTsdbTransformer,
                                    TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
                                    IDeviceFactorDataRepository mongoDataRepository,
                                    TsdbProperties tsdbProperties) {

        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
        this.mongoDataRepository = mongoDataRepository;
        // A batch size of 0 means 1000, so for example batch size 0 with a null timeout gives
        // batches of 1000 or every 5 seconds.
        int poolSize = tsdbProperties.getListenerBatchSize() == 0 ? 1000 : tsdbProperties.getListenerBatchSize();
        this.backwardCount = tsdbProperties.getBackwardCount() == null ? 1000 : tsdbProperties.getBackwardCount();
        Long timeoutDurationMillis = tsdbProperties.getListenerTimeoutDurationMillis();
        Duration timeoutDuration = timeoutDurationMillis == null
                ? Duration.ofSeconds(5)
                : Duration.ofMillis(timeoutDurationMillis);

        log.info("To TSDB process pool size is {}", poolSize);

        // 数据收集、转移
        emitter = EmitterProcessor.create();
        fluxDisposable = Flux.from(emitter)
                .map(mongoToTsdbTransformer)
                .onErrorContinue((e, o) -> log.error("Failed to transform data for TSDB", e))
                .bufferTimeout(poolSize, timeoutDuration)
                .doOnDiscard(DeviceFactorData.class,
                        data -> {
                            log.info("Shutdown saving: {}", JSON.toJSONString(data));
                            tsdbDeviceFactorDataRepository
                                    .saveDataFactorData(Collections.singletonList(data));
                        })
                .subscribe(batch -> {
                    // A failed save is logged and that batch is dropped, and the subscription
                    // keeps running for later batches.
                    try {
                        tsdbDeviceFactorDataRepository.saveDataFactorData(batch);
                    } catch (Exception e) {
                        log.error("Failed to save data to TSDB", e);
                    }
                });

        // 关闭前抛弃事件，使用doOnDiscard进行后续存tsdb
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            log.warn("Try to save data to TSDB in shutdown hook");
            // Disposing here makes bufferTimeout discard its partial buffer, which the doOnDiscard
            // handler above writes to TSDB.
            fluxDisposable.dispose();
        }));
    }

    /**
     * 数据存入mongo后，推送到转存流中
     */
    @Override
    public void onAfterSave(AfterSaveEvent<DeviceDataModel> event) {
        DeviceDataModel source = event.getSource();
        // This is checked only when the JVM runs with assertions enabled.
        assert source.getId() != null;

        // Fast path: once the flag is set, later events skip the lock entirely.
        boolean firstDataSavedFlag = firstDataSaved.get();
        if (!firstDataSavedFlag) {
            synchronized (this) {
                // DCL锁
                boolean saved = firstDataSaved.get();
                if (!saved) {
                    firstDataSaved.set(true);

                    Long createDatetime = source.getCreateDatetime();
                    String id = source.getId();
                    log.info("Get first data saved to mongo, and extract its timestamp {}, ie {}",
                            createDatetime, LocalDateTime.fromDateFields(new Date(createDatetime)));

                    // 收到第一条数据时，另起线程转存这一条之前的数据
                    new Thread(new BackwardMongoDataToTsdbAction(
                            backwardCount,
                            createDatetime,
                            id,
                            mongoToTsdbTransformer,
                            tsdbDeviceFactorDataRepository,
                            mongoDataRepository)
                    ).start();
                }
            }
        }

        // Calls are serialized because Reactive Streams forbids concurrent onNext calls, and save
        // events can arrive from several threads.
        synchronized (emitter) {
            emitter.onNext(event.getSource());
        }
    }

}
