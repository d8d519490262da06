/*
 * Handles events raised after factor data is saved. Each saved record is passed through the
 * element filter cache, and the records the cache returns are stored as filtered data. The MongoDB
 * handler runs only when MongoDB is configured and TSDB is not, while the TSDB handler runs
 * whenever TSDB is configured, so at most one of them works in a given setup. The TSDB handler
 * also gathers the returned records per device and refreshes the realtime service with them.
 */
package com.valdanix.sds.listener;

import com.google.common.collect.Maps;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorKey;
import com.valdanix.sds.filtering.ElementFilterCacheService;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.service.ISdsRealtimeService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class DeviceFactorsSavedListener {

    private IDeviceFactorDataRepository mongoRepository;
    private TsdbDeviceFactorDataRepository tsdbRepository;
    private ElementFilterCacheService elementFilterCacheService;
    private ISdsRealtimeService sdsRealtimeService;

    public DeviceFactorsSavedListener(IDeviceFactorDataRepository mongoRepository, TsdbDeviceFactorDataRepository tsdbRepository,
                                      ElementFilterCacheService elementFilterCacheService, ISdsRealtimeService sdsRealtimeService) {
        this.mongoRepository = mongoRepository;
        this.tsdbRepository = tsdbRepository;
        this.elementFilterCacheService = elementFilterCacheService;
        this.sdsRealtimeService = sdsRealtimeService;
    }

    private final Logger logger = LoggerFactory.getLogger(DeviceFactorsSavedListener.class);


    @EventListener(MongoFactorDataSavedEvent.class)
    @Async
    public void filterForMongodb(MongoFactorDataSavedEvent event) {
        if (mongoRepository == null || tsdbRepository != null) {
            return;
        }
        List<DeviceDataModel> source = event.getSource();
        for (DeviceDataModel model : source) {
            String deviceFactorKey = DeviceFactorKey.factorKey(model).toKey();
            logger.debug("Device factor key for mongo: {}", deviceFactorKey);
            // addAndUpdate takes the record under its device-factor key and returns the list to
            // persist. The save is made once per source record, not once per event.
            List<DeviceDataModel> models = elementFilterCacheService.addAndUpdate(deviceFactorKey, model);
            mongoRepository.saveFilteredFactorData(models);
        }
    }

    @EventListener(TsdbFactorDataSavedEvent.class)
    @Async
    public void filterForTsdb(TsdbFactorDataSavedEvent event){
        if(tsdbRepository == null){
            return;
        }
        List<DeviceFactorData> source = event.getSource();
        // 矫正后的有效数据，按设备分组
        Map<String, List<DeviceFactorData>> cachedModels = Maps.newHashMap();
        for (DeviceFactorData factorData : source) {
            String deviceFactorKey = DeviceFactorKey.factorKey(factorData).toKey();
            logger.debug("Device factor key for tsdb: {}", deviceFactorKey);
            List<DeviceFactorData> models = elementFilterCacheService.addAndUpdate(deviceFactorKey, factorData);
            tsdbRepository.saveFilteredFactorData(models);

            // 校正后的数据，需要刷新realtime
            String deviceId = factorData.getDeviceId();
            // computeIfAbsent creates a list the first time a device id appears, and later records
            // of that device append to it, so each device ends up with one combined list.
            List<DeviceFactorData> exists = cachedModels.computeIfAbsent(deviceId, k -> new LinkedList<>());
            exists.addAll(models);
        }

        // Refreshes run only after every record has been filtered and saved, with one call per
        // device. HashMap gives no defined order across devices.
        cachedModels.forEach(sdsRealtimeService::refreshWithCorrect);

    }

}
