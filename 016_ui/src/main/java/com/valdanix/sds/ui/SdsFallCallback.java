/*
 * Answers every ISdsFeignClient call on device factors and their data without doing any work. Each
 * method ignores all of its arguments, performs no lookup, write or computation, and returns the
 * static callbackResult inherited from AbstractClientCallback. Because that field is one shared
 * instance, every method on every thread hands back the same object, whatever generic type its
 * signature declares. No state changes between calls, so call order never matters.
 */
package com.valdanix.sds.ui;

import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactors;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.UpdateCorrectValue;

import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean named sdsClientFallCallback, so it can be referenced by that name as
 * well as by type.
 */
@Component("sdsClientFallCallback")
public class SdsFallCallback  extends AbstractClientCallback implements  ISdsFeignClient{

    /**
     * callbackResult is a raw Result, so it satisfies Result<DeviceFactor> only through an
     * unchecked conversion, and the compiler does not check what payload it carries.
     */
    public Result<DeviceFactor> getDeviceFactor(Long id) {
        return callbackResult;
    }

    public Result<?> getByDeviceType(String deviceType) {
        return callbackResult;
    }

    public Result<DeviceFactor> getByFactorCode(String factorCode, String deviceType) {
        return callbackResult;
    }

    public Result<?> getByPage(String deviceType, Integer pageNo, Integer pageSize) {
        return callbackResult;
    }

    /**
     * Neither add overload stores anything; the argument, even null, is never dereferenced.
     */
    public Result<?> add(DeviceFactor deviceFactor) {
        return callbackResult;
    }

    public Result<?> add(DeviceFactors deviceFactors) {
        return callbackResult;
    }

    public Result<?> update(DeviceFactor deviceFactor) {
        return callbackResult;
    }

    public Result<?> update(DeviceFactors deviceFactors) {
        return callbackResult;
    }

    public Result<?> delete(Long id) {
        return callbackResult;
    }

    /**
     * No existence check is made, so this never reports true or false itself; the caller gets the
     * same object as from every other method.
     */
    public Result<Boolean> isExistDeviceFactor(String factorCode, String deviceType) {
        return callbackResult;
    }

    @Override
    public Result<?> addData(DeviceFactorsData deviceFactorsData) {
        return callbackResult;
    }

    /**
     * The map is never read, so an empty, null or very large batch all give the same result.
     */
    public Result<?> addDeviceFactorsData(Map<String, DeviceFactorsData[]> factorsDatas) {
        return callbackResult;
    }

    /**
     * Nothing is cached; the map is dropped like every other argument.
     */
    public Result<?> cacheData(Map<String, DeviceFactorsData[]> factorsDatas) {
        return callbackResult;
    }

    public Result<?> upsertDeviceFactorsData(DeviceFactorsData deviceFactorsData) {
        return callbackResult;
    }

    public Result<?> updateCorrectValue(UpdateCorrectValue args) {
        return callbackResult;
    }

    /**
     * The time bounds are never compared, so a startTime later than endTime is not rejected here.
     */
    public Result<QueryResult<DeviceFactorData>> getHistoryDataByDeviceId(String deviceId, Long startTime, Long endTime) {
        return callbackResult;
    }

    public Result<?> getRealTimeData(String deviceId, Long time) {
        return callbackResult;
    }

    /**
     * An empty or null array gives the same answer as a full one.
     */
    public Result<?> getRealTimeDataBatch(String[] deviceIds) {
        return callbackResult;
    }

    public Result<?> findLatestByTime(Long time, String deviceId, String[] factorCodes) {
        return callbackResult;
    }

    /**
     * Paging and sort arguments here and in the history readers below are never checked; a zero
     * pageSize or a null sort yields the same result.
     */
    public Result<?> queryHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize, String sort) {
        return callbackResult;
    }

    public Result<?> getHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize, String sort) {
        return callbackResult;
    }

    public Result<?> findHistoryData(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        return callbackResult;
    }

    public Result<?> getHistoryDataPage(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        return callbackResult;
    }

    public Result<?> findHistoryDataByGroup(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        return callbackResult;
    }

    public Result<?> getHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize, String sort) {
        return callbackResult;
    }

    public Result<?> findHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        return callbackResult;
    }

    public Result<?> getHistoryDataRawPage(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        return callbackResult;
    }

    public Result<?> findHistoryDataRawByGroup(String deviceId, Long startDatetime, Long endDatetime, String[] factorCodes, Integer pageIndex, Integer pageSize) {
        return callbackResult;
    }

    /**
     * None of the four raw aggregates computes an average, maximum, minimum or sum, so an empty
     * time range is no special case.
     */
    public Result<Float> avgOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    public Result<Float> maxOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    public Result<Float> minOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    public Result<Float> sumOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    public Result<Double> maxOfDay(String deviceId, String factorCode, Long time) {
        return callbackResult;
    }

    public Result<Double> minOfDay(String deviceId, String factorCode, Long time) {
        return callbackResult;
    }

    /**
     * Both countOfRaw overloads, with or without factorCode, return the same object, so the answer
     * cannot tell them apart.
     */
    public Result<Long> countOfRaw(String deviceId, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    public Result<Long> countOfRaw(String deviceId, String factorCode, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    /**
     * statisticsDimension is never checked, so any value, null included, returns the shared
     * result, as in the other statistics and span methods down to getSpanDataRaw.
     */
    public Result<?> getStatisticsDeviceFactorData(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return callbackResult;
    }

    public Result<?> getAllStatisticsDeviceFactorData(String[] deviceIdArray, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return callbackResult;
    }

    public Result<?> getSpanData(String deviceId, Integer statisticsDimension, String[] factorCodes, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    public Result<?> getStatisticsDeviceFactorDataRaw(String deviceId, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return callbackResult;
    }

    public Result<?> getAllStatisticsDeviceFactorDataRaw(String[] deviceIdArray, Integer statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return callbackResult;
    }

    public Result<?> getSpanDataRaw(String deviceId, Integer statisticsDimension, String[] factorCodes, Long startDatetime, Long endDatetime) {
        return callbackResult;
    }

    /**
     * The last two methods follow the same pattern: arguments unread, shared result returned.
     */
    public Result<?> dataOfRaw(String deviceId, String[] factorCodes, Long startTime, Long endTime) {
        return callbackResult;
    }

    public Result<?> getFactorLatestStatData(String deviceId, String[] factorCodes) {
        return callbackResult;
    }
}
