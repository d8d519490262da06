/*
 * Handles the events fired after corrected factor data is saved to Mongo or TSDB. Each value is
 * run through the element filter cache, and any updated values the cache returns are written back
 * as corrected values to the same store. The TSDB path also sends those updates to the realtime
 * save service. Both handlers build their list with getAllUpdatedList and return early when the
 * filter returns nothing. Each handler catches its own exceptions, so nothing escapes the async
 * call.
 */
package com.valdanix.sds.listener;

import com.baidubce.BceClientException;
import com.google.common.collect.Lists;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.dto.DeviceFactorKey;
import com.valdanix.sds.factor.filtering.ElementFilterCacheService;
import com.valdanix.sds.mongo.dao.IMongoFactorDataSaveRepository;
import com.valdanix.sds.mongo.dto.MongoFactorDataSavedEvent;
import com.valdanix.sds.service.ISdsRealtimeSaveService;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataSaveRepository;
import com.valdanix.sds.tsdb.dto.TsdbFactorDataSavedEvent;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class DeviceFactorDataSavedListener {
    private final Logger logger = LoggerFactory.getLogger(DeviceFactorDataSavedListener.class);

    /**
     * Either repository may be null when that store is not configured; the handlers test these
     * fields before doing any work.
     */
    private IMongoFactorDataSaveRepository mongoSaveRepository;
    private TsdbFactorDataSaveRepository tsdbSaveRepository;
    private ElementFilterCacheService elementFilterCacheService;
    private ISdsRealtimeSaveService realtimeSaveService;

    public DeviceFactorDataSavedListener(
            IMongoFactorDataSaveRepository mongoSaveRepository,
            TsdbFactorDataSaveRepository tsdbSaveRepository,
            ElementFilterCacheService elementFilterCacheService,
            ISdsRealtimeSaveService realtimeSaveService) {

        this.mongoSaveRepository = mongoSaveRepository;
        this.tsdbSaveRepository = tsdbSaveRepository;
        this.elementFilterCacheService = elementFilterCacheService;
        this.realtimeSaveService = realtimeSaveService;
    }


    @EventListener(MongoFactorDataSavedEvent.class)
    @Async
    public void filterForMongodb(MongoFactorDataSavedEvent event) {
        // The Mongo handler acts only when Mongo is configured and TSDB is not; with both present,
        // write-back runs on the TSDB event alone.
        if (mongoSaveRepository == null || tsdbSaveRepository != null){
            return;
        }
        try{
            CorrectDeviceFactorDatasDto dto = event.getSource();
            List<CorrectDeviceFactorValueTimeDto> allUpdatedList = getAllUpdatedList(dto);
            if (CollectionUtils.isEmpty(allUpdatedList)){
                return;
            }
            mongoSaveRepository.saveCorrectValue(allUpdatedList);
        }catch (Exception e){
            logger.error("filterForMongodb - Exception", e);
        }
    }

    @EventListener(TsdbFactorDataSavedEvent.class)
    @Async
    public void filterForTsdb(TsdbFactorDataSavedEvent event) {
        if (tsdbSaveRepository == null){
            return;
        }
        try{
            CorrectDeviceFactorDatasDto dto = event.getSource();

            List<CorrectDeviceFactorValueTimeDto> allUpdatedList = getAllUpdatedList(dto);
            if (CollectionUtils.isEmpty(allUpdatedList)){
                return;
            }
            tsdbSaveRepository.saveCorrectValue(allUpdatedList);
            // Only the TSDB path sends the filtered updates to the realtime service, and only
            // after the TSDB write returns without throwing.
            realtimeSaveService.save(dto.getDeviceId(), allUpdatedList);
        }catch (Exception e){
            // BceClientException failures end the handler without logging; all other exceptions
            // are logged.
            if (e instanceof BceClientException){
                return;
            }
            logger.error("filterForTsdb - Exception", e);
        }
    }


    /**
     * Turns the batch into one value-time record per item, giving each the batch's device id and
     * time, and asks the filter cache which records it updates under that device-factor key. Null
     * or empty answers are skipped and the rest are joined in item order, so an empty data list
     * yields an empty result.
     */
    private List<CorrectDeviceFactorValueTimeDto> getAllUpdatedList(CorrectDeviceFactorDatasDto dto) {
        String deviceId = dto.getDeviceId();
        Long time = dto.getTime();

        List<CorrectDeviceFactorValueTimeDto> allUpdatedList = Lists.newArrayList();
        for (CorrectFactorValueDto item : dto.getDataList()) {
            CorrectDeviceFactorValueTimeDto dataDto = new CorrectDeviceFactorValueTimeDto(deviceId, time,
                    item.getCode(), item.getName(), item.getValue(), item.getCorrectValue());

            String deviceFactorKey = DeviceFactorKey.factorKey(dataDto).toKey();

            List<CorrectDeviceFactorValueTimeDto> updatedDataList = elementFilterCacheService.get(deviceFactorKey, dataDto);
            if (CollectionUtils.isEmpty(updatedDataList)){
                continue;
            }

            allUpdatedList.addAll(updatedDataList);
        }
        return allUpdatedList;
    }


}
