package com.valdanix.sds.service;

import com.valdanix.sds.dto.DeviceFactorData;

import java.util.List;
import java.util.Map;

/**
 * 设备因子聚合数据 业务接口
 */
public interface IDeviceFactorStatDataService {

    /**
     * 根据聚合类型（统计尺度）更新聚合CORRECT_VALUE的值
     * @param deviceId
     * @param deviceType
     * @param factorCode
     * @param time
     * @param correctValue
     * @param statisticsDimension
     * @return
     */
    int updateCorrectValue(String deviceId, String deviceType, String factorCode, Long time, Object correctValue, Integer statisticsDimension);


    /**
     * 获取设备因子聚合数据
     *
     * @param deviceId
     * @param statisticsDimension 统计尺度，值为 StatisticsDimensionEnum.code
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @return
     */
    List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceId, Integer statisticsDimension, List<String> factorCodes,
                                                         Long startTime, Long endTime);


    /**
     * 获取多设备因子聚合数据
     *
     * @param deviceIds
     * @param statisticsDimension 统计尺度，值为 StatisticsDimensionEnum.code
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @return
     */
    Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorData(List<String> deviceIds, int statisticsDimension, List<String> factorCodes,
                                                                         long startTime, long endTime);


    /**
     * 获取设备历史因子聚合数据
     *
     * @param deviceId
     * @param statisticsDimension 统计尺度，值为 StatisticsDimensionEnum.code
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @return
     */
    List<DeviceFactorData> getStatisticsDeviceFactorDataRaw(String deviceId, Integer statisticsDimension,
                                                            List<String> factorCodes, Long startTime, Long endTime);


    /**
     * 获取多设备历史因子聚合数据
     *
     * @param deviceIds
     * @param statisticsDimension 统计尺度，值为 StatisticsDimensionEnum.code
     * @param factorCodes
     * @param startTime
     * @param endTime
     * @return
     */
    Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorDataRaw(List<String> deviceIds, int statisticsDimension,
                                                                            List<String> factorCodes, long startTime, long endTime);

}
