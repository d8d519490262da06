/*
 * Serves device-factor data from the MongoDB collection "device_data" when the sds.db property is
 * "mongo" and monthly splitting is off. Each public method forwards to an inherited helper from
 * AbstractMongoDataRepository and passes the collection name explicitly. Before forwarding, it
 * turns 1-based page numbers into skip offsets and maps free-text sort strings onto Spring Data
 * sort directions. A few methods also reshape raw results into DTOs: averages, first-to-last
 * differences, grouped latest values and map-reduce statistics.
 */
package com.valdanix.sds.dao.mongo.impl;

import com.google.common.collect.Lists;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.FirstLastData;
import com.valdanix.sds.dto.ValueMap;
import com.valdanix.sds.model.mongo.DeviceDataModel;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.DocumentCallbackHandler;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.mapreduce.MapReduceResults;
import org.springframework.stereotype.Component;

/**
 * @Description : 设备因子数据Mongo
 */
@SuppressWarnings("all")
@Component
@ConditionalOnExpression("'${sds.db}'.equals('mongo') and !${sds.split.month}")
public class DeviceFactorDataRepository extends AbstractMongoDataRepository {
    /**
     * Compared case-insensitively, so "asc", "ASC" or "Asc" all select ascending order; any other
     * value selects descending.
     */
    private static final String ASC = "asc";

    /**
     * The MongoTemplate is handed to the superclass, whose helpers run every query issued here.
     */
    @Autowired
    public DeviceFactorDataRepository(MongoTemplate mongoTemplate) {
        super(mongoTemplate);
    }

    @Override
    public Double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // The sum and the count are two separate queries over the same device, factor and time
        // window.
        double sum = sumOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
        long count = countOfRaw(deviceId, factorCode, "device_data", startTime, endTime);

        // Plain double division: a window with no readings gives NaN when the sum is 0 and
        // Infinity otherwise, and that value goes on to digitalProcessing. Example: sum 10.5 over
        // 4 readings gives 2.625 before processing.
        double re = sum / count;

        return digitalProcessing(re, 2, 4);
    }

    @Override
    public Double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        return maxOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
    }

    @Override
    public Double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        return minOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
    }

    @Override
    public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        return sumOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
    }

    @Override
    public long countOfRaw(String deviceId, long startTime, long endTime) {
        return countOfRawByCollection(deviceId, "device_data", startTime, endTime);
    }

    @Override
    public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        return countOfRaw(deviceId, factorCode, "device_data", startTime, endTime);
    }

    @Override
    public Double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        return minOfDay(deviceId, factorCode, "device_data", startTime, endTime);
    }

    @Override
    public Double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        return maxOfDay(deviceId, factorCode, "device_data", startTime, endTime);
    }

    @Override
    public List<Long> queryHistoryTime(String deviceId, List<String> factorCodes, long startTime, long endTime, Integer pageNo, Integer pageSize) {
        // The single device is wrapped in a list for the multi-device helper. Page numbers are
        // 1-based, so pageNo 3 with pageSize 20 skips 40 entries; a null pageNo or pageSize throws
        // on unboxing.
        return queryHistoryTime(Lists.newArrayList(deviceId),factorCodes, "device_data", startTime, endTime, (pageNo-1)*pageSize, pageSize, Sort.Direction.DESC);
    }

    @Override
    public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> createDatetime, int pageNo, int pageSize, String sort) {
        // Descending is the default, and a null sort stays descending because
        // equalsIgnoreCase(null) is false.
        Sort.Direction direction = Sort.Direction.DESC;
        if (ASC.equalsIgnoreCase(sort)) {
            direction = Sort.Direction.ASC;
        }
        return queryHistory(deviceId, factorCodes, "device_data", createDatetime, (pageNo-1)*pageSize, pageSize, direction);
    }

    @Override
    public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, long startTime, long endTime, int pageNo, int pageSize, String sort) {
        Sort.Direction direction = Sort.Direction.DESC;
        if (ASC.equalsIgnoreCase(sort)) {
            direction = Sort.Direction.ASC;
        }
        return queryHistory(deviceId, factorCodes, "device_data", startTime, endTime, (pageNo-1)*pageSize, pageSize, direction);
    }

    @Override
    public Long countHistory(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        return countHistory(deviceId, factorCodes, "device_data", startTime, endTime);
    }

    @Override
    public Long countHistoryByGroup(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        return countHistoryByGroup(deviceId, factorCodes, "device_data", startTime, endTime);
    }

    @Override
    public Long countHistoryNew(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        return countHistoryNew(deviceId, factorCodes, "device_data", startTime, endTime);
    }

    @Override
    public void saveFactorData(List<DeviceDataModel> deviceDataModelList) {
        saveFactorData(deviceDataModelList, "device_data");
    }

    @Override
    public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime) {
        // Records for the device in the window, newest first, across all factors.
        return getHistoryDataByDeviceId(deviceId, "device_data", startTime, endTime, Sort.Direction.DESC);
    }

    @Override
    public List<DeviceDataModel> getHistoryDataByDeviceId(String deviceId, long startTime, long endTime, String sort) {
        return getHistoryDataByDeviceId(deviceId, "device_data", startTime, endTime, Sort.Direction.ASC);
    }

    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceCode, List<String> factorCodeList, long beginTime, long endTime, boolean isRaw) {
        // Loads the stored models first, then modal2Dto converts them; isRaw is passed straight
        // through to that conversion.
        List<DeviceDataModel> deviceDataModelList = getDeviceFactorData(deviceCode, factorCodeList, "device_data", beginTime, endTime);
        return modal2Dto(deviceDataModelList, isRaw);
    }

    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorData(List<String> deviceCodes, List<String> factorCodeList, long beginTime, long endTime, boolean isRaw) {
        List<DeviceDataModel> deviceDataModelList = getDeviceFactorData(deviceCodes, factorCodeList, "device_data", beginTime, endTime);
        return modal2Dto(deviceDataModelList, isRaw);
    }

    @Override
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        // Each map-reduce result carries its computed statistics in the value, and convertTo turns
        // that into one DTO per result, kept in result order.
        MapReduceResults<ValueMap> reduceResults = dataOfRaw(deviceId, factorCodes, "device_data", startTime, endTime);

        List<DeviceFactorStatisticsData> list = Lists.newArrayList();
        for (ValueMap valueMap : reduceResults) {
            DeviceFactorStatisticsData data = valueMap.getValue().convertTo();
            list.add(data);
        }
        return list;
    }

    @Override
    public List<DeviceFactorData> getStatisticsDeviceFactorDifData(String deviceId, String deviceType, List<String> deviceFactorList, long startDatetime, long endDatetime, int statisticsType) {
        // The helper supplies first and last readings per device and factor within the window, as
        // chosen by statisticsType.
        List<FirstLastData> data = getStatisticsDeviceFactorDifData(deviceId, deviceType, deviceFactorList, "device_data",
                startDatetime, endDatetime, statisticsType);
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
        data.forEach(n -> {
            DeviceFactorData deviceFactorData = new DeviceFactorData();
            deviceFactorData.setDeviceId(n.getDeviceId());
            // The device type comes from the argument, not from the result row.
            deviceFactorData.setDeviceType(deviceType);
            deviceFactorData.setDeviceFactorCode(n.getFactorCode());
            // The reported value is the change across the window, for example first 100.0 and last
            // 130.5 give 30.5.
            deviceFactorData.setDeviceFactorValue(n.getLastValue() - n.getFirstValue());
            deviceFactorDataList.add(deviceFactorData);
        });
        return deviceFactorDataList;
    }

    @Override
    public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> deviceFactorList) {
        List<List<DeviceFactorData>> factorDataList = Lists.newArrayList();
        for (String factorCode : deviceFactorList) {
            // One query is made per factor code, so the cost grows with the length of
            // deviceFactorList.
            List<DeviceFactorData> deviceFactorDataList = getFactorLatestStatData(deviceId, factorCode, "device_data", 2);
            // Factors with no data are dropped, so the outer list can be shorter than
            // deviceFactorList and its positions need not match the factor order.
            if (deviceFactorDataList == null || deviceFactorDataList.size() <= 0) {
                continue;
            }
            factorDataList.add(deviceFactorDataList);
        }
        return factorDataList;
    }

    @Override
    public List<DeviceDataModel> queryHistory(String deviceId, List<String> factorCodes, List<Long> createDatetime, String sort) {
        Sort.Direction direction = Sort.Direction.DESC;
        // This overload matches exactly, so only lowercase "asc" gives ascending; "ASC" falls back
        // to descending.
        if ("asc".equals(sort)) {
            direction = Sort.Direction.ASC;
        }
        return queryHistory(deviceId, factorCodes, "device_data", createDatetime, direction);
    }

    @Override
    public List<DeviceDataModel> findLatestByTime(Long time, String deviceId, List<String> factorCodes) {
        return findLatestByTime(time, deviceId, factorCodes, "device_data");
    }

    @Override
    public void saveIfAbsent(DeviceDataModel dataModel) {
        saveIfAbsent(dataModel, "device_data");
    }

    @Override
    public void upsert(DeviceDataModel dataModel) {
        upsert(dataModel, "device_data");
    }

    @Override
    public void upsertBulk(List<DeviceDataModel> dataModels) {
        upsertBulk(dataModels, "device_data");
    }

    @Override
    public Long countDataByValue(String factorCode, List<String> values, Long startTime, Long endTime) {
        return countDataByValue(factorCode, "device_data", values, startTime, endTime);
    }

    @Override
    public List<DeviceDataModel> getLastDeviceFactorData(String deviceId) {
        return getLastData(deviceId, "device_data");
    }

    @Override
    public List<DeviceDataModel> listDataByValue(String factorCode, List<String> values, Long startTime, Long endTime, int pageNo, int pageSize) {
        // Same 1-based paging as above: pageNo 2 with pageSize 50 skips 50 rows.
        return listDataByValue(factorCode, "device_data", values, startTime, endTime, (pageNo-1)*pageSize, pageSize);
    }

    @Override
    public List<DeviceDataModel> listOfData(Long startTime, long endTime, int pageNo, int limit) {
        // Here limit is the page size, so the offset is (pageNo-1)*limit.
        return listOfData("device_data", startTime, endTime, (pageNo-1)*limit, limit);
    }

    @Override
    public List<DeviceDataModel> listGteId(String id, int limit, String sort) {
        // Direction.ASC.name() is "ASC", so any capitalisation of "asc" gives ascending; null or
        // any other value gives descending.
        Sort.Direction direction = Sort.Direction.ASC.name().equalsIgnoreCase(sort) ? Sort.Direction.ASC : Sort.Direction.DESC;

        return listGteId(id, "device_data", limit, direction);
    }

    @Override
    public List<DeviceDataModel> listLteId(String id, int limit, String sort) {
        Sort.Direction direction = Sort.Direction.ASC.name().equalsIgnoreCase(sort) ? Sort.Direction.ASC : Sort.Direction.DESC;

        return listLteId(id, "device_data", limit, direction);
    }

    @Override
    public void findByObjectIdTime(long startMillis, long endMillis, DocumentCallbackHandler dch) {
        findByObjectIdTime("device_data", startMillis, endMillis, dch);
    }

    @Override
    public void saveFilteredFactorData(List<DeviceDataModel> data) {
        // Models are saved one by one with a separate helper call each, and an empty list does
        // nothing.
        for (DeviceDataModel model : data) {
            saveFilteredFactorData(model, "device_data");
        }
    }

    @Override
    public List<DeviceDataModel> findByTime(String deviceId, String factorCode, long time) {
        return findByTime(deviceId, factorCode, "device_data", time);
    }
    @Override
    public List<DeviceDataModel> queryMultiDataHistory(List<String> deviceIds, List<String> factorCodes, long startTime, long endTime, Integer pageNo, Integer pageSize) {
        // Paging is applied to the timestamps, not to records: a page of up to pageSize newest
        // times is fetched first, then every matching record at those times is loaded. One page
        // can therefore hold more than pageSize records.
        List<Long> times = queryHistoryTime(deviceIds,factorCodes, "device_data", startTime, endTime, (pageNo-1)*pageSize, pageSize, Sort.Direction.DESC);
        return queryHistory(deviceIds, factorCodes, "device_data", times, Sort.Direction.DESC);
    }

    @Override
    public Long countMultiDataHistory(List<String> deviceIds, List<String> factorCodes, long startTime, long endTime) {
        // Counts the same unit the paging above uses, so total pages can be computed from this
        // value together with pageSize.
        return countHistoryTime(deviceIds, factorCodes, "device_data", startTime, endTime);
    }
}
