/*
 * Copies historical device data from Mongo to TSDB once the Spring context has refreshed, when
 * bce.tsdb.enable-history-data-dump is present and not "false". The time window is read from
 * TsdbProperties at construction. The actual paging and saving is done by
 * HistoryMongoDataToTsdbAction on a separate thread.
 */
package com.valdanix.sds.job.transfer;

import com.valdanix.sds.tsdb.config.TsdbProperties;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Service;

/**
 * 历史数据转储
 */
@Service
// 仅仅在配置bce.tsdb.enable-history-data-dump的情况下才会生效
@ConditionalOnProperty("bce.tsdb.enable-history-data-dump")
public class HistoryDeviceFactorDataDump implements ApplicationListener<ContextRefreshedEvent>, DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(HistoryDeviceFactorDataDump.class);

    private MongoToTsdbTransformer mongoToTsdbTransformer;

    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;

    private IDeviceFactorDataRepository mongoDataRepository;

    /**
     * 数据导入起始时间
     */
    private final Long startMillis;

    /**
     * 数据导入截止时间
     * （当前执行程序时间至，只传此之前的历史数据）
     */
    private final Long endMillis;

    public HistoryDeviceFactorDataDump(
            MongoToTsdbTransformer mongoToTsdbTransformer,
            TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
            IDeviceFactorDataRepository mongoDataRepository,
            TsdbProperties tsdbProperties) {

        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
        this.mongoDataRepository = mongoDataRepository;
        // The window is read only once here, so later changes to the properties have no effect on
        // a run.
        this.startMillis = tsdbProperties.getStartMillis();
        this.endMillis = tsdbProperties.getEndMillis();
    }

    /**
     * 启动历史数据传送
     */
    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // 未配置截止时间时，以当前时间为截止时间
        long endTime = (endMillis == null || endMillis == 0)
                ? System.currentTimeMillis()
                : endMillis;

        HistoryMongoDataToTsdbAction transfer = new HistoryMongoDataToTsdbAction(
                startMillis,
                endTime,
                mongoToTsdbTransformer,
                tsdbDeviceFactorDataRepository,
                mongoDataRepository
        );
        // The transfer runs on its own thread so context startup is not blocked; each
        // ContextRefreshedEvent received starts another transfer thread.
        new Thread(transfer).start();
    }

    @Override
    public void destroy() throws Exception {

    }
}
