/*
 * Routes each device-factor read to one of the storage services registered under mongodb, tsdb or
 * tdengine, which optional setter injection puts in a map. Time-window queries pass the configured
 * storage and the window to the three-argument choose inherited from IStorageChooser. Latest-value
 * queries go to the hot tier's database through the one-argument choose, which is a plain map
 * lookup. Every method then forwards its arguments unchanged and returns the service's result as
 * it is; nothing is cached, merged or validated here.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.dto.QueryResult;
import com.valdanix.lib.storage.DatabaseEnum;
import com.valdanix.lib.storage.IStorageChooser;
import com.valdanix.sds.config.ReadStorageProperties;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.service.IDeviceFactorDataReadProxy;
import com.valdanix.sds.service.IDeviceFactorDataReadService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DeviceFactorDataReadProxyImpl implements IDeviceFactorDataReadProxy, IStorageChooser<IDeviceFactorDataReadService> {

    /**
     * Each setter fills one entry when its bean is injected.
     */
    private final Map<DatabaseEnum, IDeviceFactorDataReadService> SERVICE_MAP = new HashMap<>();

    @Autowired
    private ReadStorageProperties storageProperties;

    @Autowired(required = false)
    public void setMongo(MongoDeviceFactorDataReadService mongoService) {
        // Follows the same rule as tdengine: without a MongoDeviceFactorDataReadService bean,
        // mongodb has no entry.
        SERVICE_MAP.put(DatabaseEnum.mongodb, mongoService);
    }

    @Autowired(required = false)
    public void setTsdb(TsdbDeviceFactorDataReadService tsdbService) {
        // Likewise, without a TsdbDeviceFactorDataReadService bean, tsdb has no entry.
        SERVICE_MAP.put(DatabaseEnum.tsdb, tsdbService);
    }

    /**
     * This bean is optional. Without it, tdengine has no entry and choose returns null for it.
     */
    @Autowired(required = false)
    public void setTdengine(TdengineDeviceFactorDataReadService tdengineService) {
        SERVICE_MAP.put(DatabaseEnum.tdengine, tdengineService);
    }

    @Override
    public IDeviceFactorDataReadService choose(DatabaseEnum database) {
        // Returns null for a database with no registered service. The callers below use the result
        // without a null check.
        return SERVICE_MAP.get(database);
    }

    @Override
    public Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        // This overload comes from IStorageChooser and receives the whole storage configuration
        // together with the query window.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.avgOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.maxOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.minOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.sumOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime) {
        // The factor list is forwarded as given; an empty or null list is left for the chosen
        // service to deal with.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.dataOfRaw(deviceId, factorCodeList, startTime, endTime);
    }

    @Override
    public Double maxOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
        // Day-level max and min are routed by the same window as the raw aggregates above.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.maxOfDay(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double minOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.minOfDay(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodeList) {
        // Takes no time window: latest values always come from the hot tier's database. If no
        // service is registered for that database, choose returns null and this call throws
        // NullPointerException.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage().getHot().getDatabase());
        return service.getFactorLatestStatData(deviceId, factorCodeList);
    }

    @Override
    public List<DeviceFactorValueTimeDto> findLatestByTime(String deviceId, List<String> factorCodeList, Long time) {
        // time is only forwarded to the service and plays no part in routing, unlike the window
        // methods.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage().getHot().getDatabase());
        return service.findLatestByTime(deviceId, factorCodeList, time);
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        // sort, pageNo and pageSize are forwarded untouched, and any check on them happens in the
        // chosen service.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryDataRaw(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryData(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryData(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<DeviceFactorValueTimeDto> getHistoryDataByDeviceCode(String deviceId, Long startTime, Long endTime, String sort) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryDataByDeviceCode(deviceId, startTime, endTime, sort);
    }

    @Override
    public List<DeviceFactorValueTimeDto> getHistoryDeviceFactorData(String deviceId, Long startTime, Long endTime, String sort) {
        // Returns a plain list with no paging arguments, so the whole window comes back in one
        // result.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryDeviceFactorData(deviceId, startTime, endTime, sort);
    }

    @Override
    public QueryResult<DeviceFactorValueTimeDto> getHistoryDeviceFactorDataPage(String deviceId, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        // Paged form of the call above, with pageNo and pageSize passed through.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryDeviceFactorDataPage(deviceId, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public long countOfRaw(String deviceId, Long startTime, Long endTime) {
        // Overload without a factor code; both count overloads route by the same window.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.countOfRaw(deviceId, startTime, endTime);
    }

    @Override
    public long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.countOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataPage(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryDataPage(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRawPage(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.getHistoryDataRawPage(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public AsResult<List<DeviceFactorValueTimeDto>> queryHistoryData(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        // The only method returning AsResult rather than QueryResult, and the wrapper comes from
        // the service as built there.
        return service.queryHistoryData(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> findHistoryDataRawByGroup(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.findHistoryDataRawByGroup(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<FactorValueTimeDto> findHistoryDataRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.findHistoryDataRaw(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> findHistoryDataByGroup(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.findHistoryDataByGroup(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.findHistoryData(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }

    @Override
    public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceIdList, List<String> factorCodeList, long startTime, long endTime, String sort, int pageNo, int pageSize) {
        // Takes primitive times and paging values, so none of them can be null here. A caller
        // holding null Long values fails while unboxing, before this method runs.
        IDeviceFactorDataReadService service = choose(storageProperties.getStorage(), startTime, endTime);
        return service.queryMultiDeviceData(deviceIdList, factorCodeList, startTime, endTime, sort, pageNo, pageSize);
    }
}
