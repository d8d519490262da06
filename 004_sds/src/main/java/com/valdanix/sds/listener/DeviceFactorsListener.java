/*
 * Handles each device-factors event with three independent asynchronous handlers. One publishes
 * every entry through the message publisher, one flattens the entries into reading models and
 * saves them to MongoDB, and one converts the same models into time-series records for the TSDB
 * repository. Because each handler is @Async, they may run on separate threads in any order. The
 * two save handlers each convert the event's list on their own, and a null repository makes its
 * handler return at once.
 */
package com.valdanix.sds.listener;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.job.transfer.DeviceFactorDataToModelTransformer;
import com.valdanix.sds.job.transfer.MongoToTsdbTransformer;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.service.MsgPublishService;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;

public class DeviceFactorsListener {


    private MsgPublishService msgPublishService;
    private DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer;
    private IDeviceFactorDataRepository mongoRepository;
    private TsdbDeviceFactorDataRepository tsdbRepository;
    private MongoToTsdbTransformer mongoToTsdbTransformer;

    public DeviceFactorsListener(MsgPublishService msgPublishService, DeviceFactorDataToModelTransformer deviceFactorDataToModelTransformer,
                                 IDeviceFactorDataRepository mongoRepository, TsdbDeviceFactorDataRepository tsdbRepository, MongoToTsdbTransformer mongoToTsdbTransformer) {
        this.msgPublishService = msgPublishService;
        this.deviceFactorDataToModelTransformer = deviceFactorDataToModelTransformer;
        this.mongoRepository = mongoRepository;
        this.tsdbRepository = tsdbRepository;
        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
    }

    private final Logger logger = LoggerFactory.getLogger(DeviceFactorsListener.class);


    @EventListener(DeviceFactorsEvent.class)
    @Async
    public void publishToMps(DeviceFactorsEvent event) throws Exception {
        List<DeviceFactorsData> dataList = event.getSource();
        if (CollectionUtils.isEmpty(dataList)) {
            return;
        }
        // Each entry is published on its own. A failure is logged with the entry as JSON and the
        // loop carries on, so one bad entry does not stop the rest.
        for (DeviceFactorsData data : dataList) {
            try {
                msgPublishService.publish(data);
            } catch (Exception e) {
                logger.error("Exception on publishing to kafka. data: " + JSON.toJSONString(data), e);
            }
        }
    }


    @EventListener(DeviceFactorsEvent.class)
    @Async
    public void saveToMongoDb(DeviceFactorsEvent event) {
        if (mongoRepository == null) {
            return;
        }
        logger.debug("saveToMongoDb, {}", JSON.toJSONString(event.getSource()));
        List<DeviceFactorsData> dataList = event.getSource();
        List<DeviceDataModel> modelList = new LinkedList<>();
        // One entry can expand into several models. All of them are gathered first so the
        // repository gets a single batch call per event.
        for (DeviceFactorsData data : dataList) {
            List<DeviceDataModel> applied = deviceFactorDataToModelTransformer.apply(data);
            modelList.addAll(applied);
        }
        // An event whose entries yield no models skips the save call.
        if (!modelList.isEmpty()) {
            logger.info("saveToMongoDb data[{}]", JSON.toJSONString(modelList));
            mongoRepository.saveFactorData(modelList);
        }
    }

    @EventListener(DeviceFactorsEvent.class)
    @Async
    public void saveToTsdb(DeviceFactorsEvent event) {
        if (tsdbRepository == null) {
            return;
        }
        logger.debug("saveToTsdb, {}", JSON.toJSONString(event.getSource()));
        List<DeviceFactorsData> deviceDataList = event.getSource();
        List<DeviceFactorData> allDataList = new LinkedList<>();
        for (DeviceFactorsData deviceData : deviceDataList) {
            List<DeviceDataModel> modelList = deviceFactorDataToModelTransformer.apply(deviceData);
            for (DeviceDataModel model : modelList) {
                // This conversion may also save a placeholder factor definition when the pair has
                // none, so saving to TSDB can write to the factor store as a side effect.
                DeviceFactorData data = mongoToTsdbTransformer.apply(model);
                allDataList.add(data);
            }
        }
        // As with MongoDB, there is one batch save per event, and it is skipped when nothing was
        // converted.
        if (!allDataList.isEmpty()) {
            tsdbRepository.saveDataFactorData(allDataList);
        }
    }
}
