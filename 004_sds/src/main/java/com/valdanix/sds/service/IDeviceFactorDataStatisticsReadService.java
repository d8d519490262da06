package com.valdanix.sds.service;

import com.valdanix.sds.dto.DeviceFactorStatisticsData;

import java.util.List;

/**
 * Two kinds of aggregation: the *OfRaw methods work on raw readings and the *OfDay methods on
 * daily values. Each takes one device, one factor and a time range.
 */
public interface IDeviceFactorDataStatisticsReadService {

    /**
     * Raw counterparts of maxOfDay and minOfDay below.
     */
    Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime);
    Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime);
    /**
     * 数值型因子求和
     *
     * @param deviceId   设备id
     * @param factorCode 因子编码
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return
     */
    Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime);

    /**
     * 数值型因子求平均值
     *
     * @param deviceId   设备id
     * @param factorCode 因子编码
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return
     */
    Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime);

    /**
     * 因子统计数据
     *
     * @param deviceId    设备id
     * @param factorCodes 因子编码列表
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @return 因子统计结果列表
     */
    List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, Long startTime, Long endTime);

    /**
     * 数值型因子日最大值
     *
     * @param deviceId   设备id
     * @param factorCode 因子编码
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return
     */
    Double maxOfDay(String deviceId, String factorCode, Long startTime, Long endTime);

    /**
     * 数值性因子日最小值
     *
     * @param deviceId   设备id
     * @param factorCode 因子编码
     * @param startTime  开始时间
     * @param endTime    结束时间
     * @return
     */
    Double minOfDay(String deviceId, String factorCode, Long startTime, Long endTime);
}
