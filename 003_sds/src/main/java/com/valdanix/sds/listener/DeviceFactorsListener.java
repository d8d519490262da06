/*
 * Handles each batch event with separate asynchronous listeners: one publishes every record, one
 * converts records to Mongo models and saves them, and one converts those same models into
 * time-series records and saves them. Which storage paths run depends only on which repositories
 * were injected as non-null. Saved-data events then pass each record through the element filter
 * cache and persist whatever it returns. When a TSDB repository exists, filtering happens only on
 * the TSDB path, which also writes the newest value of each factor per device into the central
 * cache.
 */
package com.valdanix.sds.listener;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorKey;
import com.valdanix.sds.filtering.ElementFilterCacheService;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.job.transfer.MongoToTsdbTransformer;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.service.MsgPublishService;
import com.valdanix.sds.util.CentralCacheKeyUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

/**
 * 设备数据批量上传
 */
public class DeviceFactorsListener {

    private MsgPublishService msgPublishService;
    private DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;
    /**
     * May be null; a null value turns off saveToMongoDb and filterForMongodb.
     */
    private IDeviceFactorDataRepository deviceFactorDataRepository;
    /**
     * May be null; when set, saveToTsdb and filterForTsdb run and filterForMongodb is skipped.
     */
    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;
    private MongoToTsdbTransformer mongoToTsdbTransformer;
    private ElementFilterCacheService elementFilterCacheService;
    private ICentralCacheService centralCacheService;

    private final Logger logger = LoggerFactory.getLogger(DeviceFactorsListener.class);

    public DeviceFactorsListener(MsgPublishService msgPublishService,
                                 DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
                                 IDeviceFactorDataRepository deviceFactorDataRepository,
                                 TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
                                 MongoToTsdbTransformer mongoToTsdbTransformer,
                                 ElementFilterCacheService elementFilterCacheService,
                                 ICentralCacheService centralCacheService) {
        this.msgPublishService = msgPublishService;
        this.deviceFactorDataToModelTransformer = deviceFactorDataToModelTransformer;
        this.deviceFactorDataRepository = deviceFactorDataRepository;
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.elementFilterCacheService = elementFilterCacheService;
        this.centralCacheService = centralCacheService;
    }

    /**
     * 发布到消息队列
     */
    @EventListener(DeviceFactorsEvent.class)
    @Async
    public void onData(DeviceFactorsEvent event) throws Exception {
        // Runs on an async executor thread, separately from the two save listeners for the same
        // event, so there is no ordering between publishing and saving.
        List<DeviceFactorsData> dataList = event.getSource();
        // Null or empty batches publish nothing.
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        for (DeviceFactorsData data : dataList) {
            // The try sits inside the loop, so one failed record does not stop the publishing of
            // the records after it.
            try {
                msgPublishService.publish(data);
            } catch (Exception e) {
                // 吞掉异常, 继续发布后面的消息
                logger.error("Exception on publishing to kafka. data: " + JSON.toJSONString(data), e);
            }
        }
    }

    /**
     * 将设备因子数据保存到 mongodb
     */
    @EventListener(DeviceFactorsEvent.class)
    @Async
    public void saveToMongoDb(DeviceFactorsEvent event) {
        if (deviceFactorDataRepository == null) {
            return;
        }
        logger.debug("saveToMongoDb, {}", JSON.toJSONString(event.getSource()));
        List<DeviceFactorsData> source = event.getSource();
        List<DeviceDataModel> models = new LinkedList<>();
        // No empty check is needed here, because an empty batch leaves models empty and the save
        // below is skipped.
        for (DeviceFactorsData data : source) {
            // One upload record can expand into several models; all of them are gathered so the
            // repository gets a single batch call.
            List<DeviceDataModel> applied = deviceFactorDataToModelTransformer.apply(data);
            models.addAll(applied);
        }
        if (!models.isEmpty()) {
            logger.info("saveToMongoDb data[{}]", JSON.toJSONString(models));
            deviceFactorDataRepository.saveFactorData(models);
        }
    }

    /**
     * 转成时序库模型并保存
     */
    @EventListener(DeviceFactorsEvent.class)
    @Async
    public void saveToTsdb(DeviceFactorsEvent event) {
        if (tsdbDeviceFactorDataRepository == null) {
            return;
        }
        logger.debug("saveToTsdb, {}", JSON.toJSONString(event.getSource()));
        List<DeviceFactorsData> source = event.getSource();
        List<DeviceFactorData> models = new LinkedList<>();
        for (DeviceFactorsData data : source) {
            // Uses the same transformation as the Mongo path and maps each model to exactly one
            // time-series record, so a record that yields 3 models adds 3 entries.
            List<DeviceDataModel> applied = deviceFactorDataToModelTransformer.apply(data);
            for (DeviceDataModel model : applied) {
                DeviceFactorData dfd = mongoToTsdbTransformer.apply(model);
                models.add(dfd);
            }
        }
        if (!models.isEmpty()) {
            tsdbDeviceFactorDataRepository.saveDataFactorData(models);
        }
    }

    /**
     * 在只存在MongoDb的情况下过滤数据因子,过滤完成后保存到MongoDb
     *
     * @param event 保存事件的内容
     */
    @EventListener(MongoFactorDataSavedEvent.class)
    @Async
    public void filterForMongodb(MongoFactorDataSavedEvent event) {
        // Filtering belongs to this path only when Mongo is the sole store; with a TSDB present,
        // filterForTsdb does it instead.
        if (deviceFactorDataRepository == null || tsdbDeviceFactorDataRepository != null) {
            return;
        }
        List<DeviceDataModel> source = event.getSource();
        for (DeviceDataModel model : source) {
            String deviceFactorKey = DeviceFactorKey.factorKey(model).toKey();
            logger.debug("Device factor key for mongo: {}", deviceFactorKey);
            // The filter cache decides what to persist for this key; its returned list is saved
            // right away, so this makes one repository call per incoming model.
            List<DeviceDataModel> models = elementFilterCacheService.addAndUpdate(deviceFactorKey, model);
            deviceFactorDataRepository.saveFilteredFactorData(models);
        }
    }

    /**
     * 在存在TsDB的情况下过滤数据,过滤完成后保存到TsDB(MongoDb不做过滤)
     *
     * @param event 保存事件的内容
     */
    @EventListener(TsdbFactorDataSavedEvent.class)
    @Async
    public void filterForTsdb(TsdbFactorDataSavedEvent event) {
        if (tsdbDeviceFactorDataRepository == null) {
            return;
        }
        List<DeviceFactorData> source = event.getSource();
        // Collects the filtered output per device id, so the central cache is refreshed once per
        // device after the loop instead of once per record.
        Map<String, List<DeviceFactorData>> cachedModels = Maps.newHashMap();
        for (DeviceFactorData factorData : source) {
            String deviceFactorKey = DeviceFactorKey.factorKey(factorData).toKey();
            logger.debug("Device factor key for tsdb: {}", deviceFactorKey);
            List<DeviceFactorData> models = elementFilterCacheService.addAndUpdate(deviceFactorKey, factorData);
            tsdbDeviceFactorDataRepository.saveFilteredFactorData(models);
            String deviceId = factorData.getDeviceId();
            // A device whose records all filter out still gets an empty list here, so refreshCache
            // is still called for it with nothing to write.
            List<DeviceFactorData> exists = cachedModels.computeIfAbsent(deviceId, k -> new LinkedList<>());
            exists.addAll(models);
        }
        // Runs only after every record has been filtered and saved, so each device's cache update
        // sees the whole filtered batch for that device.
        cachedModels.forEach(this::refreshCache);
    }

    /**
     * Shared Jackson mapper, used only by toJsonString to build the cached values.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 先按因子编码去重, 只保留采集时间最新的数据, 再将去重后的数据放入缓存
     */
    private void refreshCache(String deviceCode, List<DeviceFactorData> deviceDataList) {
        // Keeps one record per factor code: the record with the greatest acquisition time.
        Map<String, DeviceFactorData> wait = Maps.newHashMap();
        deviceDataList.forEach(factorData -> {
            DeviceFactorData oldValue = wait.get(factorData.getDeviceFactorCode());
            if (oldValue != null) {
                // The comparison is strict. For example, with times 100 then 200 for code A, 200
                // is kept; with two records at 200, the one seen first stays.
                if (oldValue.getAcquisitionDatetime() < factorData.getAcquisitionDatetime()) {
                    wait.put(factorData.getDeviceFactorCode(), factorData);
                }
            } else {
                wait.put(factorData.getDeviceFactorCode(), factorData);
            }
        });
        Map<String, String> deviceDataMap = Maps.newHashMap();
        wait.forEach((k, v) -> {
            // Each cached value is a small JSON object, for example
            // {"correctValue":"12.5","createDatetime":1700}. The corrected value is stored as a
            // string and the time is stored as a number.
            Map<String, Object> value = new HashMap<>(4);
            value.put("correctValue", String.valueOf(v.getCorrectedFactorValue()));
            value.put("createDatetime", v.getAcquisitionDatetime());
            deviceDataMap.put(k, toJsonString(value));
        });
        String deviceAttributeKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceCode);
        // Writes one hash field per factor code under the device's key, replacing any earlier
        // value for those codes.
        centralCacheService.putMapAll(deviceAttributeKey, deviceDataMap);
    }

    /**
     * If serialization fails, prints the stack trace and falls back to the object's toString form,
     * so the cache still receives a value.
     */
    private String toJsonString(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
            return String.valueOf(value);
        }
    }
}
