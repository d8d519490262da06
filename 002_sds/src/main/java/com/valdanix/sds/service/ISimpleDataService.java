package com.valdanix.sds.service;

import com.valdanix.IService;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;

import java.util.Date;
import java.util.List;

/**
 * Service contract for device factor definitions and their readings. Time arguments come in two
 * forms. Range queries and statistics take Date, while getRealTimeData(deviceType, currentTime),
 * countOfRaw, maxOfDay and minOfDay take long, so callers must convert accordingly. The
 * one-argument getRealTimeData takes a device id, and the two-argument overload takes a device
 * type. Both are Strings, so a swapped argument still compiles. The aggregate methods return a
 * primitive double, so an empty range cannot be reported as null. Each Raw method pairs with a
 * same-named variant without the suffix that takes the same parameters, as getHistoryDataRaw does
 * with getHistoryData.
 */
public interface ISimpleDataService extends IService {

	/**
	 * 获取实时数据
	 *
	 * @param deviceType
	 * @param currentTime
	 *
	 * @return
	 */
	public List<DeviceFactorData> getRealTimeData(String deviceType, long currentTime);

	/**
	 * 添加或修改deviceFactor
	 *
	 * @param deviceFactor
	 *
	 * @return
	 */
	public Result<?> saveOrUpdateDeviceFactor(DeviceFactor deviceFactor);

	/**
	 * 批量添加或修改deviceFactor
	 *
	 * @param deviceFactor      设备因子
	 * @param isOverwriteDevice 是否覆盖设备
	 *
	 * @return
	 */
	public Result<?> saveOrUpdateDeviceFactor(List<DeviceFactor> deviceFactor, boolean isOverwriteDevice);

	/**
	 * 删除设备因子
	 *
	 * @param id
	 *
	 * @return
	 */
	public Result<?> deleteDeviceFactor(Long id);

	/**
	 * 根据Id获取设备因子
	 *
	 * @param id
	 *
	 * @return
	 */
	public DeviceFactor getDeviceFactor(Long id);

	/**
	 * 根据因子编码获取设备因子
	 *
	 * @param deviceType
	 * @param deviceFactorCode
	 *
	 * @return
	 */
	public DeviceFactor getDeviceFactorByFactorCode(String deviceType, String deviceFactorCode);

	/**
	 * 是否存在设备因子
	 *
	 * @param deviceType
	 * @param deviceFactorCode
	 *
	 * @return
	 */
	public boolean isExistDeviceFactor(String deviceType, String deviceFactorCode);

	/**
	 * 根据设备ID获取实时数据
	 *
	 * @param deviceId
	 *
	 * @return
	 */
	public List<DeviceFactorData> getRealTimeData(String deviceId);

	/**
	 * 获取历史数据
	 *
	 * @param deviceId          设备ID
	 * @param startTime         开始时间
	 * @param endTime           结束时间
	 * @param deviceFactorCodes 因子编码
	 * @param page              页码
	 * @param pagesize          每页记录数
	 *
	 * @return
	 */
	public QueryResult<?> getHistoryDataRaw(String deviceId, Date startTime, Date endTime, List<String> deviceFactorCodes, int page, int pagesize);

	/**
	 * 获取历史数据
	 *
	 * @param deviceId          设备ID
	 * @param startTime         开始时间
	 * @param endTime           结束时间
	 * @param deviceFactorCodes 因子编码
	 * @param page              页码
	 * @param pagesize          每页记录数
	 *
	 * @return
	 */
	public QueryResult<?> getHistoryData(String deviceId, Date startTime, Date endTime, List<String> deviceFactorCodes, int page, int pagesize);

	/**
	 * 获取设备因子平均值
	 *
	 * @param deviceId
	 * @param deviceFactorCode    设备因子编号
	 * @param startTime           采集的开始时间
	 * @param endTime             采集的结束时间
	 *
	 * @return
	 */
	public double avgOfRaw(String deviceId, String deviceFactorCode, Date startTime, Date endTime);

	/**
	 * 获取设备因子最大值
	 *
	 * @param deviceId
	 * @param deviceFactorCode    设备因子编号
	 * @param startTime           采集的开始时间
	 * @param endTime             采集的结束时间
	 *
	 * @return
	 */
	public double maxOfRaw(String deviceId, String deviceFactorCode, Date startTime, Date endTime);

	/**
	 * 获取设备因子最小值
	 *
	 * @param deviceId
	 * @param deviceFactorCode    设备因子编号
	 * @param startTime           采集的开始时间
	 * @param endTime             采集的结束时间
	 *
	 * @return
	 */
	public double minOfRaw(String deviceId, String deviceFactorCode, Date startTime, Date endTime);

	/**
	 * 获取设备因子求和
	 *
	 * @param deviceId
	 * @param deviceFactorCode    设备因子编号
	 * @param startTime           采集的开始时间
	 * @param endTime             采集的结束时间
	 *
	 * @return
	 */
	public double sumOfRaw(String deviceId, String deviceFactorCode, Date startTime, Date endTime);
	
	/**
	 * 获取原始数据数量
	 * @param deviceId
	 * @param start
	 * @param endTime
	 * @return
	 */
	public long countOfRaw(String deviceId, long start, long endTime);
	
	/**
	 * 获取当天某个传感器的最大值
	 *
	 * @param deviceId
	 * @param deviceFactorCode    设备因子编号
	 * @param dayTime             日期
	 *
	 * @return
	 */
	public double maxOfDay(String deviceId, String deviceFactorCode, long dayTime);
	
	/**
	 * 获取当天某个传感器的最小值
	 *
	 * @param deviceId
	 * @param deviceFactorCode  设备因子编号
	 * @param dayTime           日期
	 *
	 * @return
	 */
	public double minOfDay(String deviceId, String deviceFactorCode, long dayTime);

	/**
	 * Saves a DeviceFactorsData batch and reports the outcome through a Result, like the
	 * saveOrUpdate and delete methods, rather than a row count like updateCorrectValue. It lacks
	 * the public modifier, which changes nothing because interface methods are public anyway.
	 */
	Result<?> saveDeviceFactorsData(DeviceFactorsData deviceFactorsData);

	/**
	 * 修正数据值
	 *
	 * @param deviceId 设备id
	 * @param deviceType 设备类型
	 * @param deviceFactorCode 因子编码.
	 * @param timestamp 需要修复的数据时间.
	 * @param correctValue 修复后的数值.
	 * @param correctType 修复类型.
	 * @return 修复的数据条数.
	 */
	public int updateCorrectValue(String deviceId, String deviceType, String deviceFactorCode, Date timestamp, Object correctValue, int correctType);

	/**
	 * 获取指定时间段统计数据
	 * @param deviceType        设备类型
	 * @param max
	 * @param deviceFactorCodes 因子编码
	 * @param beginTime         开始时间
	 * @param endTime           结束时间
	 * @return 统计数据
	 */
	public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceType, int max, List<String> deviceFactorCodes, Date beginTime, Date endTime);

	/**
	 * 根据原始数据获取指定时间段统计数据
	 * @param deviceType        设备类型
	 * @param max
	 * @param deviceFactorCodes 因子编码
	 * @param beginTime         开始时间
	 * @param endTime           结束时间
	 * @return 统计数据
	 */
	public List<DeviceFactorData> getStatisticsDeviceFactorDataRaw(String deviceType, int max, List<String> deviceFactorCodes, Date beginTime, Date endTime);
	
	/**
	 * 根据设备和时间获取因子列表
	 * @param deviceId
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	public QueryResult<DeviceFactorData> getFactorsByDeviceId(String deviceId, Date beginTime, Date endTime);
}
