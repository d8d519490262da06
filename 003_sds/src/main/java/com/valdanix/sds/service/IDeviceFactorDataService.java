package com.valdanix.sds.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.UpdateCorrectValue;

import java.util.List;
import java.util.Map;

/**
 * Contract for storing and reading collected device factor data. Sort strings differ between
 * methods. getHistoryData takes "1" or "-1", while findHistoryDataRawByGroup takes "true" or
 * "false". Check each method's doc before passing one through. Time bounds are boxed Long in most
 * methods, so callers may pass null. maxOfDay, minOfDay, getRealTimeData and queryMultiDeviceData
 * take primitive long and cannot receive null.
 */
public interface IDeviceFactorDataService {

    /**
     * 插入或更新数据
     *
     * @param deviceFactorsData
     */
    void upsert(DeviceFactorsData deviceFactorsData);

    /**
     * 缓存采集的实时数据
     *
     * @param deviceFactorsDataList
     */
    void cacheDeviceFactorData(List<DeviceFactorsData> deviceFactorsDataList);

    /**
     * 获取指定设备的因子的实时数据
     *
     * @param deviceCode
     * @return
     */
    List<DeviceFactorData> getRealTimeData(String deviceCode, long time);

    /**
     * 获取指定设备的因子的实时数据
     *
     * @param deviceCode
     * @return
     */
    List<DeviceFactorData> getRealTimeData(String deviceCode);

    /**
     * 获取指定设备的因子的实时数据
     *
     * @param deviceCodes
     * @return
     */
    Map<String, Object> getRealTimeDataBatch(String[] deviceCodes);

    /**
     * 获取指定设备、时间段及因子的历史数据
     *
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @return
     */
    QueryResult<List<Map<String, Object>>> getHistoryDataRaw(String deviceCode, Long startTime,
                                                             Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize,
                                                             String sort);

    /**
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @param pageNo
     * @param pageSize
     * @param sortStr     按时间排序规则：1：正序 ，-1：逆序，默认：-1
     * @return
     */
    QueryResult<List<Map<String, Object>>> getHistoryData(String deviceCode, Long startTime,
                                                          Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize,
                                                          String sortStr);

    /**
     * 获取设备的最大时间点和最小时间点之间的所有历史数据
     *
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @return
     */
    QueryResult<DeviceFactorData> getHistoryDataByDeviceCode(String deviceCode, Long startTime,
                                                             Long endTime);

    /**
     * 根据设备Code查询对应设备的某个因子的时间段历史数据
     * <p>注意: 查询的最小时间和最大时间差<strong>超过1天</strong>的，则以<strong>天分表</strong>查询历史数据
     * 否则查询<strong>最近1天</strong>的历史数据</p>
     *
     * @param deviceCode 设备Code
     * @param factorCode 因子code
     * @param startTime  查询的最小时间
     * @param endTime    查询的最大时间
     * @return {@link DeviceFactorData}[] 历史数据集合
     */
    List<DeviceFactorData> getHistoryDeviceFactorData(String deviceCode, Long startTime, Long endTime, String factorCode);

    /**
     * 获取指定因子的平均值，已全量数据为查询，该方法会慢
     *
     * @param deviceCode
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    Double avgOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime);

    /**
     * 允许为空
     * @param deviceCode
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    Double maxOfRaw(String deviceCode, String factorCode, Long startTime,
                    Long endTime);

    /**
     * 允许为空
     * @param deviceCode
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    Double minOfRaw(String deviceCode, String factorCode, Long startTime,
                    Long endTime);

    /**
     * 获取指定因子的和值，已全量数据为查询，该方法会慢
     *
     * @param deviceCode
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    Double sumOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime);

    /**
     * Counts raw records for the device between startTime and endTime over all factors. The
     * overload below narrows the count to one factor. The primitive long return means an empty
     * range must come back as 0, never null. This differs from maxOfRaw and minOfRaw, whose Double
     * result is documented as possibly null.
     */
    long countOfRaw(String deviceCode, Long startTime, Long endTime);

    /**
     * Same count as above, limited to a single factorCode.
     */
    long countOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime);

    /**
     * 指定时间点的最大值，仅支持日级别
     *
     * @param deviceCode
     * @param factorCode
     * @param time
     * @return
     */
    Double maxOfDay(String deviceCode, String factorCode, long time);

    /**
     * 指定时间点的最小值，仅支持日级别
     *
     * @param deviceCode
     * @param factorCode
     * @param time
     * @return
     */
    Double minOfDay(String deviceCode, String factorCode, long time);

    /**
     * 分页获取指定设备、时间段及因子的历史数据
     *
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @return
     */
    QueryResult<List<Map<String, Object>>> getHistoryDataPage(String deviceCode, Long startTime,
                                                              Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize);

    /**
     * 分页获取指定设备、时间段及因子的原始历史数据
     *
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<List<Map<String, Object>>> getHistoryDataRawPage(String deviceCode, Long startTime,
                                                                 Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize);

    /**
     * Takes the same arguments as getHistoryData but wraps the page in AsResult instead of
     * QueryResult. Callers cannot switch between the two without changing how they read the
     * result.
     */
    AsResult<List<Map<String, Object>>> queryHistoryData(String deviceCode, Long startTime,
                                                         Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize,String sort);

    /**
     * 根据时间段、设备code、因子code，查询对应的历史数据
     *
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @return
     */
    List<DeviceFactorStatisticsData> dataOfRaw(String deviceCode, List<String> factorCodes, Long startTime, Long endTime);

    /**
     * 获取指定设备的因子的最新的统计数据
     *
     * @param deviceCode
     * @param factorIdList
     * @return
     */
    List<List<DeviceFactorData>> getFactorLatestStatData(String deviceCode, List<String> factorIdList);

    /**
     * <p>查询指定设备编号时间段之内，且因子(字段)为true的，进行数据因子分组</p>
     *
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes list> 因子编号
     * @param pageNo
     * @param pageSize
     * @param sort        时间排序规则，true:正序 false:逆序，默认：true
     * @return QueryResult<List<Map<String, Object>>>
     */
    QueryResult<List<Map<String, Object>>> findHistoryDataRawByGroup(String deviceCode, Long startTime, Long endTime,
                                                                     List<String> factorCodes, Integer pageNo, Integer pageSize, String sort);

    /**
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<Map<String, Object>> findHistoryDataRaw(String deviceCode, Long startTime, Long endTime,
                                                        List<String> factorCodes, Integer pageNo, Integer pageSize);

    /**
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<List<Map<String, Object>>> findHistoryDataByGroup(String deviceCode, Long startTime, Long endTime,
                                                                  List<String> factorCodes, Integer pageNo, Integer pageSize, String sort);

    /**
     * @param deviceCode
     * @param startTime
     * @param endTime
     * @param factorCodes
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<Map<String, Object>> findHistoryData(String deviceCode, Long startTime, Long endTime,
                                                     List<String> factorCodes, Integer pageNo, Integer pageSize);

    /**
     * 根据时间点，查询最新的数据
     *
     * @param time
     * @param deviceCode
     * @param factorCodes
     * @return
     */
    List<DeviceFactorData> findLatestByTime(Long time, String deviceCode, List<String> factorCodes);

    /**
     * 修改纠正值
     *
     * @param updateCorrectValue
     * @return
     */
    int updateValue(UpdateCorrectValue updateCorrectValue);

    /**
     * 查询多设备的每个因子数据
     *
     * @param deviceCodes 设备code
     * @param factorCodes 因子code
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param pageNo      页码
     * @param pageSize    每页大小
     * @return QueryResult<DeviceFactorGroupData> 每组包含多个设备的因子数据
     */
    QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceCodes, List<String> factorCodes, long startTime, long endTime, int pageNo, int pageSize);

    /**
     * 按天和因子值分页查询数据，values为空时不按值过滤
     *
     * @param factorCode 因子code
     * @param values     因子值，为空时不按值过滤
     * @param time       时间戳，查询该时间所在的一天
     * @param pageNo     页码，从1开始
     * @param pageSize   每页大小
     * @return 所有设备该因子在当天的数据
     */
    QueryResult<DeviceFactorData> getDataByDayValue(String factorCode, List<String> values, Long time, Integer pageNo, Integer pageSize);

}
