/*
 * Supplies the fallback answers for the ISdsFeignClient calls. When a remote call fails and
 * fallback handling is active, the method with the same signature here runs instead. Each method
 * ignores its arguments and returns null, so the controller hands null back to its own caller and
 * the original failure is not passed on. Being a @Component makes it available as a bean, which
 * the fallback attribute of the client needs.
 */
package com.valdanix.sds.ui.service;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.UpdateCorrectValue;

import org.springframework.stereotype.Component;

/**
 * Description：设备数据接口回调
 **/
@Component
public class SdsFallCallback implements ISdsFeignClient {
    /**
     * Returns null for any device type; no default or cached list is produced.
     */
    @Override
    public Result<?> getByDeviceType(String deviceType) {
        return null;
    }

    @Override
    public Result<?> getByPage(String deviceType, int pageNo, int pageSize) {
        return null;
    }

    @Override
    public Result<?> add(DeviceFactor deviceFactor) {
        return null;
    }

    @Override
    public Result<?> update(DeviceFactor deviceFactor) {
        return null;
    }

    /**
     * Returns null for any id, so a delete whose remote call failed gives the caller no Result to
     * inspect.
     */
    @Override
    public Result<?> delete(Long id) {
        return null;
    }

    @Override
    public Result<?> getRealTimeData(String deviceId, Long time) {
        return null;
    }

    /**
     * Returns null no matter how many device ids were requested; no per-device partial results are
     * built.
     */
    @Override
    public Result<?> getRealTimeDataBatch(String[] deviceIds) {
        return null;
    }

    @Override
    public Result<?> getHistoryData(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return null;
    }

    @Override
    public Result<?> getHistoryDataPage(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return null;
    }

    @Override
    public Result<?> getHistoryDataRaw(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return null;
    }

    @Override
    public Result<?> getHistoryDataRawPage(String deviceId, long startDatetime, long endDatetime, String[] factorCodes, int pageIndex, int pageSize) {
        return null;
    }

    /**
     * The Result<Float> methods also return null rather than a Result holding a default number, so
     * callers of avg, max, min and sum receive no value at all.
     */
    @Override
    public Result<Float> avgOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return null;
    }

    @Override
    public Result<Float> maxOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return null;
    }

    @Override
    public Result<Float> minOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return null;
    }

    @Override
    public Result<Float> sumOfRaw(String deviceId, String factorCode, long startDatetime, long endDatetime) {
        return null;
    }

    @Override
    public Result<?> getSpanData(String deviceId, int statisticsDimension, String[] factorCodes, long startDatetime, long endDatetime) {
        return null;
    }

    @Override
    public Result<?> getSpanDataRaw(String deviceId, int statisticsDimension, String[] factorCodes, long startDatetime, long endDatetime) {
        return null;
    }

    /**
     * Returns null whatever correction was submitted, so no Result reports whether it was stored.
     */
    @Override
    public Result<?> updateCorrectValue(UpdateCorrectValue value) {
        return null;
    }

    @Override
    public Result<?> getStatisticsDeviceFactorData(String deviceId, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return null;
    }

    @Override
    public Result<?> getAllStatisticsDeviceFactorData(String[] deviceIdArray, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return null;
    }

    @Override
    public Result<?> getStatisticsDeviceFactorDataRaw(String deviceId, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return null;
    }

    @Override
    public Result<?> getAllStatisticsDeviceFactorDataRaw(String[] deviceIdArray, int statisticsDimension, String[] factorCodeArray, Long beginTime, Long endTime) {
        return null;
    }
}
