package com.valdanix.sds.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorValueTimeDto;

import java.util.List;

/**
 * Adds raw, paged and grouped history queries on top of the statistics reads. Times are boxed Long
 * here, while queryMultiDeviceData takes primitive long and int, so null cannot be passed to it.
 * Return shapes differ between methods: some return per-time lists of factor values, others single
 * values per item, and queryHistoryData returns an AsResult instead of a QueryResult.
 */
public interface IDeviceFactorDataReadService extends IDeviceFactorDataStatisticsReadService {

    /**
     * 统计时间段条数
     *
     * @param deviceId  设备id
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return 时间段条数
     */
    long countOfRaw(String deviceId, Long startTime, Long endTime);

    /**
     * 统计时间段条数
     *
     * @param deviceId   设备id
     * @param factorCode 因子编码
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return 时间段条数
     */
    long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime);

    /**
     * 获取因子最新统计数据
     *
     * @param deviceId    设备id
     * @param factorCodes 因子编码列表
     * @return 因子数据
     */
    List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodes);

    /**
     * 获取设备因子时间段下最新
     *
     * @param deviceId    设备ID
     * @param factorCodes 因子编码列表
     * @param timeSpan    时间间隔
     * @return
     */
    List<DeviceFactorValueTimeDto> findLatestByTime(String deviceId, List<String> factorCodes, Long timeSpan);

    /**
     * 获取设备因子历史数据
     * @param deviceId
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @param orderType
     * @return
     */
    QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRaw(String deviceId, List<String> factorCodes, Long startTime, Long endTime,
                                                                  String orderType, Integer pageNo, Integer pageSize);


    /**
     * 获取设备因子历史数据
     * @param deviceId
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @param orderType
     * @return
     */
    QueryResult<List<DeviceFactorValueTimeDto>> getHistoryData(String deviceId, List<String> factorCodes, Long startTime, Long endTime,
                                                               String orderType, Integer pageNo, Integer pageSize);

    /**
     * Looks up by device code rather than device id. It takes one orderBy string, no page
     * arguments and no factor filter, and returns single items rather than per-time lists.
     */
    QueryResult<DeviceFactorValueTimeDto> getHistoryDataByDeviceCode(String deviceCode,Long startTime,Long endTime,String orderBy);


    /**
     * 获取设备历史数据
     * @param deviceId
     * @param time1
     * @param time2
     * @param factorCode
     * @return
     */
    List<DeviceFactorValueTimeDto> getHistoryDeviceFactorData(String deviceId, Long time1, Long time2, String factorCode);

    /**
     * Paged form of getHistoryDeviceFactorData, with the same time1, time2 and single factor code.
     */
    QueryResult<DeviceFactorValueTimeDto> getHistoryDeviceFactorDataPage(String deviceId, Long time1, Long time2, String factorCode,Integer pageNo,Integer pageSize);

    /**
     * 获取设备因子历史数据
     *
     * @param deviceId
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @param orderType
     * @return
     */
    QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataPage(String deviceId, List<String> factorCodes, Long startTime, Long endTime,
                                                                   String orderType, Integer pageNo, Integer pageSize);

    /**
     * 获取设备因子历史数据
     *
     * @param deviceId
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @param orderType
     * @return
     */
    QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRawPage(String deviceId, List<String> factorCodes, Long startTime, Long endTime,
                                                                      String orderType, Integer pageNo, Integer pageSize) ;


    /**
     * 查询多因子历史数据
     * @param deviceId  设备标识
     * @param factorCodeList 条件因子标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param orderType  排序方向（'asc' / 'desc')
     * @param pageNo
     * @param pageSize
     * @return
     */
    AsResult<List<DeviceFactorValueTimeDto>> queryHistoryData(String deviceId, List<String> factorCodeList,
                                                              Long startTime, Long endTime,
                                                              String orderType, Integer pageNo, Integer pageSize);

    /**
     * Has the same parameters as getHistoryDataRaw and also returns per-time lists of factor
     * values.
     */
    QueryResult<List<DeviceFactorValueTimeDto>> findHistoryDataRawByGroup(String deviceId, List<String> factorCodes, Long startTime, Long endTime, String orderType, Integer pageNo, Integer pageSize);

    /**
     * 查询单个时间不同因子或每个因子单独返回一条记录
     *
     * @param deviceId  设备标识
     * @param factorCodeList 条件因子标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param orderType  排序方向（'asc' / 'desc')
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<FactorValueTimeDto> findHistoryDataRaw(String deviceId, List<String> factorCodeList,
                                                       Long startTime, Long endTime,
                                                       String orderType, Integer pageNo, Integer pageSize);

    /**
     * 查询单个时间多个因子且同一时间的因子要放在一起返回
     * @param deviceId  设备标识
     * @param factorCodeList 条件因子标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param orderType  排序方向（'asc' / 'desc')
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<List<DeviceFactorValueTimeDto>> findHistoryDataByGroup(String deviceId, List<String> factorCodeList,
                                                                       Long startTime, Long endTime,
                                                                       String orderType, Integer pageNo, Integer pageSize);

    /**
     * 查询多因子历史数据，不按时间对齐
     * @param deviceId  设备标识
     * @param factorCodeList 条件因子标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param orderType  排序方向（'asc' / 'desc')
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, List<String> factorCodeList,
                                                    Long startTime, Long endTime,
                                                    String orderType, Integer pageNo, Integer pageSize);

    /**
     * 查询多设备多因子数据
     * @param deviceIdList  设备标识
     * @param factorCodeList 条件因子标识
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @param orderType  排序方向（'asc' / 'desc')
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceIdList, List<String> factorCodeList,
                                                            long startTime, long endTime,
                                                            String orderType, int pageNo, int pageSize);
}
