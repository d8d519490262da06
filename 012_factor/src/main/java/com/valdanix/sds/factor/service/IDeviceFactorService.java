/*
 * Contract for managing device factor definitions. It covers single and batch save and update
 * calls that return a Result, and deletion by id or by a DeviceFactorBase. Lookups work by id or
 * by device type plus factor code, with both a direct and a cached variant. It also provides paged
 * search by device type and key pattern, an existence check, and mapping a device id to its device
 * type.
 */
package com.valdanix.sds.factor.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorBase;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import java.util.List;

public interface IDeviceFactorService {
	
	  Result<?> saveDeviceFactor(DeviceFactor deviceFactor);

    Result<?> updateDeviceFactor(DeviceFactor deviceFactor);

    Result<?> saveDeviceFactor(List<DeviceFactor> list,boolean clear);

    Result<?> updateDeviceFactor(List<DeviceFactor> list,boolean clear);

    Result<?> deleteDeviceFactor(Long id);

    DeviceFactor getDeviceFactor(Long id);

    DeviceFactor getDeviceFactorByFactorCode(String deviceType, String factorCode);

    /**
     * This uses the same key pair as getDeviceFactorByFactorCode, which is the pair made unique in
     * the device_factor table.
     */
    DeviceFactor getCachedDeviceFactor(String deviceType, String factorCode);

    List<DeviceFactorModel> getByDeviceType(String deviceType);

    /**
     * Page number and size are boxed, so callers may pass null; how null is treated depends on the
     * implementation.
     */
    QueryResult<DeviceFactor> getByPage(String deviceType, String keyLike, Integer pageNo,
                                        Integer pageSize);

    boolean isExistDeviceFactor(String deviceType, String factorCode);

    String getDeviceTypeByDeviceId(String deviceId);

    Result<?> saveDeviceFactor(DeviceFactorBase factorBase);

    Result<?> deleteDeviceFactor(DeviceFactorBase factorBase);
}
