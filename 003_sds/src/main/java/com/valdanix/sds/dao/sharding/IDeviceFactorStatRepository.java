/*
 * Declares the statistics store for factor data split by StatisticsDimensionEnum. Queries read the
 * table chosen for a dimension, while delete and update act on rows matched by device, factor code
 * and creation time, and update also matches device type. The implementation,
 * DeviceFactorStatRepository, maps each dimension to an entity class. It sends 30-minute
 * aggregates to IDeviceFactorDataRepository instead of its own tables. The statistics type is an
 * int, and the implementation accepts 1, 2 and 3 outside the 30-minute dimension.
 */
package com.valdanix.sds.dao.sharding;

import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;

import java.util.List;

/**
 * 设备因子数据分表接口
 *
 */
public interface IDeviceFactorStatRepository {

    /**
     * 实时函数计算使用的方法
     * 根据计算后的编码和基本编码查询列表数据
     *
     * @return
     */
    List<DeviceFactorData> getByCodeAndFactorType(String factorCode, List<String> formulaCodes, String factorType);

    /**
     * 设备的设备因子数据列表
     *
     * @param deviceId
     * @param startDatetime
     * @param endDatetime
     * @param factorCodeList
     * @param dimension
     * @param isRaw         是否原始数据
     * @return
     */
    List<DeviceFactorData> getStatisticsDeviceFactorData(
            String deviceId,
            long startDatetime,
            long endDatetime,
            List<String> factorCodeList,
            StatisticsDimensionEnum dimension,
            boolean isRaw
    );

    /**
     * Multi-device counterpart of getStatisticsDeviceFactorData: devices are matched by list
     * membership. In the implementation its rows carry no creation time, so each result's time is
     * null.
     */
    List<DeviceFactorData> getAllStatisticsDeviceFactorData(
            List<String> deviceId,
            long startDatetime,
            long endDatetime,
            List<String> factorCodeList,
            StatisticsDimensionEnum dimension,
            boolean isRaw
    );

    /**
     * 设备类型下的设备因子统计列表
     *
     * @param deviceId
     * @param deviceType
     * @param deviceFactorList
     * @param startDatetime
     * @param endDatetime
     * @param statisticsType
     * @param statisticsDimension
     * @return
     */
    List<DeviceFactorData> statisticsDeviceFactorData(
            String deviceId,
            String deviceType,
            List<String> deviceFactorList,
            long startDatetime,
            long endDatetime,
            int statisticsType,
            StatisticsDimensionEnum statisticsDimension
    );

    /** 保存设备因子点统计数据*/
    void saveStatisticsDeviceFactorData(List<Object> deviceFactorDataList);

    /** 删除设备因子点统计数据*/
    int deleteStatisticsDeviceFactorData(String deviceId,
                                         String factorCode,
                                         long createDatetime,
                                         StatisticsDimensionEnum statisticsDimension);

    /** 修改设备因子点统计数据*/
    int updateStatisticsDeviceFactorData(String deviceId,
                                         String deviceType,
                                         String factorCode,
                                         long createDatetime,
                                         Object correctValue,
                                         StatisticsDimensionEnum statisticsDimension);
}
