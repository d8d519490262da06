/*
 * Declares two save operations: refreshing realtime data from a list of device factor records, and
 * updating a corrected value, which returns an int.
 */
package com.valdanix.sds.service;

import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.UpdateCorrectValue;

import java.util.List;

public interface IDeviceFactorDataSaveService {

    /**
     * 刷新设备因子实时数据
     *
     * @param dataList 设备因子数据列表
     */
    void refreshRealtime(List<DeviceFactorsData> dataList);

    int updateCorrectValue(UpdateCorrectValue dto);
}
