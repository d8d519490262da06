/*
 * Declares the service contract for device factors and their time-series readings: create, update,
 * delete and look up factor definitions, read real-time and paged history data, aggregate raw
 * values over a time window, save and correct readings, and fetch statistics per span type. Time
 * bounds are passed as long values, and statistics queries take an int span type. Write operations
 * return Result<?>, while paged reads return QueryResult<?>.
 */
package com.valdanix.sds.service;

import com.valdanix.IService;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;

import java.util.List;
import java.util.Map;

public interface ISimpleDataService extends IService {

    /**
     * Overload of the real-time query that also takes a long id.
     */
    List<DeviceFactorData> getRealTimeData(String factorType, long id);

    /**
     * Single-factor form; the list overload below adds a boolean named batch.
     */
    Result<?> saveOrUpdateDeviceFactor(DeviceFactor factor);

    Result<?> saveOrUpdateDeviceFactor(List<DeviceFactor> factors, boolean batch);

    Result<?> saveDeviceFactor(DeviceFactor deviceFactor);

    Result<?> updateDeviceFactor(DeviceFactor deviceFactor);

    /**
     * isContinueIfFailure names whether processing goes on past an item that fails; the whole list
     * reports back through one Result.
     */
    Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure);

    Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure);

    /**
     * Deletion and lookup key on the numeric Long id, while getDeviceFactorByFactorCode keys on a
     * unit id plus a factor code.
     */
    Result<?> deleteDeviceFactor(Long id);

    DeviceFactor getDeviceFactor(Long id);

    DeviceFactor getDeviceFactorByFactorCode(String unitId, String factorCode);

    /**
     * Returns a plain boolean rather than a Result, so it reports existence only.
     */
    boolean isExistDeviceFactor(String factorCode,String pointCode);
    /**
     * 获取实时数据
     *
     * @return 返回当前所有实时监测结果
     */
    List<DeviceFactorData> getRealTimeData(String factorType);

    /**
     * 查询历史数据
     * 原始数据，带分页
     */
    QueryResult<?> getHistoryDataRaw(String deviceId,
                                     long startTime,
                                     long endTime,
                                     List<String> factors,
                                     int page,
                                     int size);

    /**
     * Same query as the six-argument form, with an extra sort string.
     */
    QueryResult<?> getHistoryDataRaw(String deviceId, long startTime, long endTime, List<String> factorCodes,
                                     int pageNo, int pageSize, String sort);

    /**
     * Paged variant that takes no sort argument.
     */
    QueryResult<?> getHistoryDataRawPage(String deviceId, long startTime, long endTime, List<String> factorCodes,
                                         int pageNo, int pageSize);

    /**
     * 查询历史数据
     */
    QueryResult<?> getHistoryData(String deviceId,
                                  long startTime,
                                  long endTime,
                                  List<String> factors,
                                  int page,
                                  int size);

    /**
     * Same query as the six-argument form, with an extra sort string.
     */
    QueryResult<?> getHistoryData(String deviceId, long startTime, long endTime, List<String> factorCodes,
                                  int pageNo, int pageSize, String sort);

    /**
     * Paged variant that takes no sort argument.
     */
    QueryResult<?> getHistoryDataPage(String deviceId, long startTime, long endTime, List<String> factorCodes,
                                      int pageNo, int pageSize);

    /**
     * 平均值
     */
    double avgOfRaw(String deviceId, String factorId, long startTime, long endTime);

    /**
     * 最大值
     */
    double maxOfRaw(String deviceId, String factorId, long startTime, long endTime);

    /**
     * 最小值
     */
    double minOfRaw(String deviceId, String factorId, long startTime, long endTime);

    /**
     * 总和
     */
    double sumOfRaw(String deviceId, String factorId, long startTime, long endTime);

    /**
     * 总个数
     */
    long countOfRaw(String deviceId, long startTime, long endTime);

    /**
     * Narrows the count to one factor code; the overload above takes no factor argument.
     */
    long countOfRaw(String deviceId, String factorCode, long startTime, long endTime);

    /**
     * 最大值
     */
    double maxOfDay(String deviceId, String factorId, long day);

    /**
     * Counterpart of maxOfDay that takes the same arguments; day is passed as a long.
     */
    double minOfDay(String deviceId, String factorId, long day);

    /**
     * 保存设备因子数据
     */
    Result<?> saveDeviceFactorsData(DeviceFactorsData factorsData);

    /**
     * 校正数据
     */
    int updateCorrectValue(String deviceId,
                           String factorCode,
                           String correctFactorCode,
                           long startTime,
                           Object correctValue,
                           int status);

    /**
     * 获取因子统计数据
     *
     * @param pointCode   测点id
     * @param spanType  统计维度
     * @param factorCode    因子类型列表
     * @param beginTime 数据开始时间
     * @param endTime   数据结束时间
     */
    List<DeviceFactorData> getStatisticsDeviceFactorData(String pointCode, int spanType, List<String> factorCode, long beginTime, long endTime);
    /**
     * Takes a list of point codes instead of one and returns the results in a Map keyed by String.
     */
    Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorData(List<String> pointCode, int spanType, List<String> factorCode, long beginTime, long endTime);
    /**
     * 获取因子统计数据
     *
     * @param pointCode   测点id
     * @param spanType  统计维度
     * @param factorCode    因子类型列表
     * @param beginTime 数据开始时间
     * @param endTime   数据结束时间
     */
    List<DeviceFactorData> getStatisticsDeviceFactorDataRaw(String pointCode, int spanType, List<String> factorCode, long beginTime, long endTime);
    /**
     * Takes a list of point codes instead of one and returns a Map keyed by String.
     */
    Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorDataRaw(List<String> pointCode, int spanType, List<String> factorCode, long beginTime, long endTime);
    /**
     * 根据DeviceId查因子列表
     */
    QueryResult<DeviceFactorData> getFactorsByDeviceId(String deviceId, long start, long size );

    /**
     * Takes several factor codes for one device and returns nested lists of DeviceFactorData
     * rather than a flat list.
     */
    List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> factorCodes);
}
