/*
 * Declares the service for device factor modeling parameters, keyed by device code and factor code
 * or by id. Callers can look parameters up directly or through a cached lookup, save, update and
 * delete them singly or in batches, check that they exist, resolve a device's type and page
 * through them, and get a Result back from each write.
 */
package com.valdanix.sds.service;

import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import java.util.List;

public interface IDeviceFactorService {

    /**
     * 查询指定设备、因子的建模参数
     *
     * @param deviceCode
     * @param factorCode
     * @return
     */
    public DeviceFactor getDeviceFactorByFactorCode(String deviceCode, String factorCode);

    /**
     * 获取指定设备、因子的建模参数，并缓存
     *
     * @param deviceCode
     * @param factorCode
     * @return
     */
    public DeviceFactor getCachedDeviceFactor(String deviceCode, String factorCode);

    public Result<?> saveDeviceFactor(DeviceFactor obj);

    /**
     * Batch form of saving; how the isArriveHost flag changes the save is left to the
     * implementation.
     */
    public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactors, boolean isArriveHost);

    public Result<?> updateDeviceFactor(DeviceFactor obj);

    public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactors, boolean isArriveHost);

    public Result<?> deleteDeviceFactor(Long id);

    public DeviceFactor getDeviceFactor(Long id);

    public List<DeviceFactorModel> getByDeviceType(String deviceCode);

    public boolean isExistDeviceFactor(String deviceCode, String factorCode);

    /**
     * 获取设备类型
     * @param deviceCode 设备code
     */
    public String getDeviceTypeByDeviceId(String deviceCode);


    /**
     * 分页查询
     * @param deviceCode
     * @param factorCode
     * @param pageNo
     * @param pageSize
     * @return
     */
    QueryResult<DeviceFactor> getByPage(String deviceCode, String factorCode, Integer pageNo, Integer pageSize);
}
