/*
 * Runnable that copies the most recent documents of one Mongo model into TSDB. It checks its
 * settings, reads up to backwardCount documents in descending order, converts each with the
 * MongoToTsdbTransformer and saves the batch in one call. Missing settings or an empty result end
 * the run with a log line and no write.
 */
package com.valdanix.sds.job.transfer;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 回溯指定条数的Mongo数据插入TSDB
 *
 */
class BackwardMongoDataToTsdbAction implements Runnable {

  private static final Logger log = LoggerFactory.getLogger(BackwardMongoDataToTsdbAction.class);

  private Integer backwardCount;
  private Long afterMillis;
  private String mongoModelId;
  private MongoToTsdbTransformer mongoToTsdbTransformer;
  private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;
  private IDeviceFactorDataRepository mongoDataRepository;

  public BackwardMongoDataToTsdbAction(Integer backwardCount, Long afterMillis, String mongoModelId,
                                       MongoToTsdbTransformer mongoToTsdbTransformer,
                                       TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository,
                                       IDeviceFactorDataRepository mongoDataRepository) {
    this.backwardCount = backwardCount;
    this.afterMillis = afterMillis;
    this.mongoModelId = mongoModelId;
    this.mongoToTsdbTransformer = mongoToTsdbTransformer;
    this.tsdbDeviceFactorDataRepository = tsdbDeviceFactorDataRepository;
    this.mongoDataRepository = mongoDataRepository;
  }

  @Override
  public void run() {
    if (backwardCount == null) {
      log.warn("No backward count set, data will NOT transfer to TSDB");
      return;
    }
    // afterMillis must be set and not in the future. Here it is only checked and logged; it is not
    // passed to the query.
    if (afterMillis == null || afterMillis > System.currentTimeMillis()) {
      log.warn("After millis is null or after current system timestamp, data will NOT transfer to TSDB");
      return;
    }

    log.info("Start transfer data, count {}, after millis {}, ie {}.", backwardCount, afterMillis, LocalDateTime.fromDateFields(new Date(afterMillis)));
    List<DeviceDataModel> deviceDataModels = mongoDataRepository.listLteId(mongoModelId, backwardCount, "desc");
    // An empty result returns early, so the TSDB repository is never called with an empty list.
    if (deviceDataModels.size() == 0) {
      log.info("No data found, and not data will transfer to TSDB");
      return;
    }
    // The transformer is applied as a Function to every document, so the saved list has the same
    // size and order as the list that was read.
    List<DeviceFactorData> data = deviceDataModels.stream().map(mongoToTsdbTransformer).collect(Collectors.toList());
    tsdbDeviceFactorDataRepository.saveDataFactorData(data);
    log.info("Data transfer ended, totally {}", data.size());
  }
}
