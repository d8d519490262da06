/*
 * Stores each incoming factor data event in every configured store and then publishes the raw data
 * through the message publish service. Each store path follows the same steps: skip null or empty
 * input, transform it to a corrected DTO and skip if that is empty. It then saves realtime data
 * and writes to the store. For Mongo and TSDB it also publishes a saved event, which
 * DeviceFactorDataSavedListener answers with corrected-value write-back. A null repository field
 * means that store is skipped, and each path catches its own exceptions so one failing store does
 * not stop the others.
 */
package com.valdanix.sds.service;

import com.alibaba.fastjson.JSON;
import com.baidubce.BceClientException;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.listener.DeviceFactorDatasDtoEvent;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;
import com.valdanix.sds.mongo.dto.MongoFactorDataSavedEvent;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataSaveRepository;
import com.valdanix.sds.transformer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataSaveRepository;
import com.valdanix.sds.tsdb.dto.TsdbFactorDataSavedEvent;

import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;

public class DeviceFactorDataProcessService implements IDeviceFactorDataProcessService, ApplicationEventPublisherAware {
    private final Logger logger = LoggerFactory.getLogger(DeviceFactorDataProcessService.class);

    private MsgPublishService msgPublishService;
    private ISdsRealtimeSaveService realtimeSaveService;

    private DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;

    /**
     * Mongo and TSDB come through the constructor and may be null; TDengine is set only through
     * the optional setter below.
     */
    private IMongoFactorDataSaveRepository mongoSaveRepository;
    private TsdbFactorDataSaveRepository tsdbSaveRepository;
    private TdengineFactorDataSaveRepository tdengineSaveRepository;

    /**
     * Set by Spring through ApplicationEventPublisherAware; the Mongo and TSDB paths need it set
     * before process runs.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    public DeviceFactorDataProcessService(
            MsgPublishService msgPublishService,
            ISdsRealtimeSaveService realtimeSaveService,
            DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
            IMongoFactorDataSaveRepository mongoSaveRepository,
            TsdbFactorDataSaveRepository tsdbSaveRepository) {
        this.msgPublishService = msgPublishService;
        this.realtimeSaveService = realtimeSaveService;
        this.deviceFactorDataToModelTransformer = deviceFactorDataToModelTransformer;
        this.mongoSaveRepository = mongoSaveRepository;
        this.tsdbSaveRepository = tsdbSaveRepository;
    }

    /**
     * Present only when sds.save.storage.database is tdengine.
     */
    @Autowired(required = false)
    public void setTdengineSaveRepository(TdengineFactorDataSaveRepository tdengineSaveRepository) {
        this.tdengineSaveRepository = tdengineSaveRepository;
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }

    @Override
    public void process(
            DeviceFactorDatasDtoEvent event) {
        // The order is Mongo, then TSDB, then TDengine, then MPS. With two stores present, the
        // transformer and the realtime save run twice for one event.
        if (mongoSaveRepository != null) {
            saveToMongoDb(event);
        }

        if (tsdbSaveRepository != null) {
            saveToTsdb(event);
        }

        if (tdengineSaveRepository != null) {
            saveToTdengine(event);
        }

        // Runs even when every store was skipped or failed, since each save method catches its own
        // errors.
        publishToMps(event);
    }

    public void publishToMps(
            DeviceFactorDatasDtoEvent event) {
        try {
            DeviceFactorDatasDto dto = event.getSource();
            if (dto == null || CollectionUtils.isEmpty(dto.getDataList())) {
                return;
            }
            // The event's untransformed DTO is published here, not the corrected DTO the store
            // paths build.
            msgPublishService.publish(dto);
        } catch (Exception e) {
            logger.error("sds listener mps exception", e);
        }
    }

    public void saveToMongoDb(
            DeviceFactorDatasDtoEvent event) {
        // Repeats the null check in process so the method does nothing when called directly
        // without Mongo.
        if (mongoSaveRepository == null) {
            return;
        }

        logger.debug("saveToMongoDb, {}", JSON.toJSONString(event.getSource()));

        try {
            DeviceFactorDatasDto dto = event.getSource();
            if (dto == null || CollectionUtils.isEmpty(dto.getDataList())) {
                return;
            }

            CorrectDeviceFactorDatasDto correctDto = deviceFactorDataToModelTransformer
                    .apply(dto);
            if (correctDto == null || CollectionUtils.isEmpty(correctDto.getDataList())) {
                return;
            }

            // Realtime data is saved before the store write, so if the Mongo save throws, the
            // realtime update stays in place and no saved event is fired.
            realtimeSaveService.save(correctDto);

            mongoSaveRepository.save(correctDto);

            // DeviceFactorDataSavedListener reacts to this event with the filter pass and Mongo
            // write-back.
            applicationEventPublisher.publishEvent(new MongoFactorDataSavedEvent(correctDto));

        } catch (Exception e) {
            logger.error("saveToMongoDb - sds listener save mongo exception", e);
        }
    }

    public void saveToTsdb(
            DeviceFactorDatasDtoEvent event) {
        if (tsdbSaveRepository == null) {
            return;
        }

        logger.debug("saveToTsdb, {}", JSON.toJSONString(event.getSource()));

        try {
            DeviceFactorDatasDto dto = event.getSource();
            if (dto == null || CollectionUtils.isEmpty(dto.getDataList())) {
                return;
            }

            CorrectDeviceFactorDatasDto correctDto = deviceFactorDataToModelTransformer
                    .apply(dto);
            if (correctDto == null || CollectionUtils.isEmpty(correctDto.getDataList())) {
                return;
            }

            realtimeSaveService.save(correctDto);

            // The repository takes a list, so the single DTO is wrapped.
            tsdbSaveRepository.save(Collections.singletonList(correctDto));

            applicationEventPublisher.publishEvent(new TsdbFactorDataSavedEvent(correctDto));

        } catch (Exception e) {
            // BceClientException failures return without logging and any other exception is
            // logged; either way the saved event is skipped.
            if (e instanceof BceClientException) {
                return;
            }

            logger.error("saveToTsdb - Exception", e);
        }
    }

    public void saveToTdengine(
            DeviceFactorDatasDtoEvent event) {
        if (tdengineSaveRepository == null) {
            return;
        }

        logger.debug("saveToTdengine, {}", JSON.toJSONString(event.getSource()));

        try {
            DeviceFactorDatasDto dto = event.getSource();
            if (dto == null || CollectionUtils.isEmpty(dto.getDataList())) {
                return;
            }

            CorrectDeviceFactorDatasDto correctDto = deviceFactorDataToModelTransformer
                    .apply(dto);
            if (correctDto == null || CollectionUtils.isEmpty(correctDto.getDataList())) {
                return;
            }

            // Realtime first, then the store, as on the other paths. No saved event follows: the
            // filter pass writes corrected values back to Mongo or TSDB only.
            realtimeSaveService.save(correctDto);

            // Written as a one-element list, like the TSDB path.
            tdengineSaveRepository.save(Collections.singletonList(correctDto));

        } catch (Exception e) {
            logger.error("saveToTdengine - Exception", e);
        }
    }
}
