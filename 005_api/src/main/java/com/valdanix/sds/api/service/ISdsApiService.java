package com.valdanix.sds.api.service;

import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactorsData;

/**
 * 设备性能动态数据接口
 */
public interface ISdsApiService {

    /**
     * 添加设备因子数据
     * @param deviceFactorsDataDto 添加一条或多条设备因子数据
     */
    Result<?> addData(DeviceFactorsData deviceFactorsDataDto);
}
