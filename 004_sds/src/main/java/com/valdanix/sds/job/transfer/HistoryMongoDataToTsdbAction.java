/*
 * Runnable that copies Mongo device data in a time window into TSDB, one page at a time. It
 * requests pages of 100 starting at index 1. Each page is mapped with MongoToTsdbTransformer and
 * saved in a single TSDB call, and the loop ends at the first empty page. A null start time or an
 * empty or reversed window ends the run before any query.
 */
package com.valdanix.sds.job.transfer;

import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 历史数据转存Action
 * <p>
 * 分页查询startTime到endTime之间的数据并传至tsdb，未设置startTime则不传
 */
class HistoryMongoDataToTsdbAction implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(HistoryMongoDataToTsdbAction.class);

    private Long startTime;

    private Long endTime;

    private MongoToTsdbTransformer mongoToTsdbTransformer;

    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;

    private IDeviceFactorDataRepository mongoDataRepository;

    @Override
    public void run() {
        // The run checks the start time for null, but endTime is unboxed in the next comparison
        // and so must never be null.
        if (startTime == null) {
            log.warn("No start millis set, history data will NOT transfer to TSDB");
            return;
        }

        // For example, start 1000 and end 1000 is rejected, so the window must be at least 1 ms
        // wide.
        if (startTime >= endTime) {
            log.warn("Start time later than end time, history data will NOT transfer to TSDB");
            return;
        }

        log.info("Start transfer history data, from {} to {}, ie from {} to {}.",
                startTime, endTime,
                LocalDateTime.fromDateFields(new Date(startTime)),
                LocalDateTime.fromDateFields(new Date(endTime)));

        int pageIndex = 1;
        int pageSize = 100;

        // Termination relies on listOfData eventually returning an empty list; an exception from
        // the query or the save ends the thread and the rest of the window is not copied.
        while (true) {
            List<DeviceDataModel> deviceDataModels = mongoDataRepository.listOfData(startTime, endTime, pageIndex, pageSize);
            if (deviceDataModels.size() == 0) {
                log.info("History data transferring ended");
                return;
            }
            // The index is advanced before the save, so a page whose save throws is not retried.
            pageIndex++;

            // The transformer is used directly as the mapping Function, giving one
            // DeviceFactorData per DeviceDataModel.
            List<DeviceFactorData> data = deviceDataModels.stream()
                    .map(mongoToTsdbTransformer)
                    .collect(Collectors.toList());
            tsdbDeviceFactorDataRepository.saveDataFactorData(data);

            log.info("Transferring... start index: {}, batch size: {}", pageIndex, pageSize);
        }
    }

    public HistoryMongoDataToTsdbAction(Long startTime, Long endTime,
                                        MongoToTsdbTransformer mongoToTsdbTransformer,
                                        TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
                                        IDeviceFactorDataRepository mongoDataRepository) {

        this.startTime = startTime;
        this.endTime = endTime;
        this.mongoToTsdbTransformer = mongoToTsdbTransformer;
        this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
        this.mongoDataRepository = mongoDataRepository;
    }
}
