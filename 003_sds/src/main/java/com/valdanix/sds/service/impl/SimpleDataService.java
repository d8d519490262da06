/*
 * Dubbo-exported service, with a 30000 ms call timeout, that is also a Spring component and acts
 * as one facade over four injected services. Factor definitions go to deviceFactorService,
 * real-time, history and raw aggregate reads go to the qualified delegate data service, statistics
 * go to deviceFactorStatDataService, and saving factor data goes to the concrete
 * DeviceFactorDataService. Most methods forward their arguments unchanged. The saveOrUpdate
 * overloads choose between save and update, and two history overloads supply "DESC" as the sort.
 * Apart from these injected references it holds no state.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.dubbo.config.annotation.Service;
import com.valdanix.dto.QueryResult;
import com.valdanix.dto.Result;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.service.IDeviceFactorDataService;
import com.valdanix.sds.service.IDeviceFactorService;
import com.valdanix.sds.service.IDeviceFactorStatDataService;
import com.valdanix.sds.service.ISimpleDataService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Service(timeout = 30000)
public class SimpleDataService implements ISimpleDataService {
	@Autowired
	private IDeviceFactorService deviceFactorService;
	/**
	 * The qualifier selects the bean named delegateDeviceFactorDataService for this interface;
	 * every real-time, history and raw aggregate call below goes through it.
	 */
	@Autowired
	@Qualifier("delegateDeviceFactorDataService")
	private IDeviceFactorDataService deviceFactorDataService;
	@Autowired
	private IDeviceFactorStatDataService deviceFactorStatDataService;
	/**
	 * Injected by its concrete class and used here only by saveDeviceFactorsData.
	 */
	@Autowired
	private DeviceFactorDataService deviceFactorDataSaveService;

	@Override
	public Result<?> saveDeviceFactor(DeviceFactor deviceFactor) {
		return deviceFactorService.saveDeviceFactor(deviceFactor);
	}

	@Override
	public Result<?> updateDeviceFactor(DeviceFactor deviceFactor) {
		return deviceFactorService.updateDeviceFactor(deviceFactor);
	}

	@Override
	public Result<?> saveDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		return deviceFactorService.saveDeviceFactor(deviceFactorList, isContinueIfFailure);
	}

	@Override
	public Result<?> updateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		return deviceFactorService.updateDeviceFactor(deviceFactorList, isContinueIfFailure);
	}

	/**
	 * A factor without an id is saved, one with an id is updated.
	 */
	@Override
	public Result<?> saveOrUpdateDeviceFactor(DeviceFactor deviceFactor) {
		// A null deviceFactor fails the id test and so goes to saveDeviceFactor, which must deal
		// with null.
		return deviceFactor != null && deviceFactor.getId() != null ? deviceFactorService.updateDeviceFactor(deviceFactor)
				: deviceFactorService.saveDeviceFactor(deviceFactor);
	}

	/**
	 * As the single form: factors without an id are saved, the others updated; the flag is passed
	 * on as isContinueIfFailure. The updates run only when the saves succeeded.
	 */
	@Override
	public Result<?> saveOrUpdateDeviceFactor(List<DeviceFactor> deviceFactorList, boolean isContinueIfFailure) {
		// partitioningBy always yields both the true and false keys, possibly with empty lists, so
		// neither call gets null. For example, [no id, id 7, no id] sends two factors to save and
		// one to update. If both succeed, only the update Result is returned; a null element would
		// throw in the predicate.
		Map<Boolean, List<DeviceFactor>> isNew = deviceFactorList.stream().collect(Collectors.partitioningBy(f -> f.getId() == null));
		Result<?> saved = deviceFactorService.saveDeviceFactor(isNew.get(true), isContinueIfFailure);
		return saved.getCode() == Result.SUCCESS ? deviceFactorService.updateDeviceFactor(isNew.get(false), isContinueIfFailure) : saved;
	}

	@Override
	public Result<?> deleteDeviceFactor(Long id) {
		return deviceFactorService.deleteDeviceFactor(id);
	}

	@Override
	public DeviceFactor getDeviceFactor(Long id) {
		return deviceFactorService.getDeviceFactor(id);
	}

	@Override
	public DeviceFactor getDeviceFactorByFactorCode(String factorCode, String deviceType) {
		return deviceFactorService.getDeviceFactorByFactorCode(factorCode, deviceType);
	}

	@Override
	public boolean isExistDeviceFactor(String factorCode, String deviceType) {
		return deviceFactorService.isExistDeviceFactor(factorCode, deviceType);
	}

	@Override
	public List<DeviceFactorData> getRealTimeData(String deviceCode) {
		// Both real-time overloads forward unchanged; the second also passes a point in time.
		return deviceFactorDataService.getRealTimeData(deviceCode);
	}

	@Override
	public List<DeviceFactorData> getRealTimeData(String deviceId, long time) {
		return deviceFactorDataService.getRealTimeData(deviceId, time);
	}

	@Override
	public QueryResult<?> getHistoryDataRaw(String deviceId, long startTime, long endTime, List<String> factorCodes, 
			int pageNo, int pageSize, String sort) {
		// The sort string is passed through as given, with no check here.
		return deviceFactorDataService.getHistoryDataRaw(deviceId, startTime, 
				endTime, factorCodes, pageNo, pageSize, sort);
	}
	
	/**
	 * Like the getHistoryData overload without sort, this one asks for "DESC" order.
	 */
	@Override
	public QueryResult<?> getHistoryDataRaw(String deviceId, long startTime, long endTime, List<String> factorCodes,
			int pageNo, int pageSize) {
		// Routes through this class's own overload rather than straight to the delegate.
		return getHistoryDataRaw(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, "DESC");
	}

	@Override
	public QueryResult<?> getHistoryDataRawPage(String deviceId, long startTime, long endTime, List<String> factorCodes, 
			int pageNo, int pageSize) {
		// The Page variants take no sort argument, so any ordering comes from the delegate.
		return deviceFactorDataService.getHistoryDataRawPage(deviceId, startTime, 
				endTime, factorCodes, pageNo, pageSize);
	}

	@Override
	public QueryResult<?> getHistoryData(String deviceCode, long startTime, long endTime, List<String> factorCodes,
			int pageNo, int pageSize) {
		// Fixes the order to "DESC"; use the overload below to choose another order.
		return deviceFactorDataService.getHistoryData(deviceCode, startTime, endTime, factorCodes, pageNo, pageSize, "DESC");
	}

	@Override
	public QueryResult<?> getHistoryData(String deviceId, long startTime, long endTime, List<String> factorCodes,
			int pageNo, int pageSize, String sort) {
		return deviceFactorDataService.getHistoryData(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, sort);
	}
	
	@Override
	public QueryResult<?> getHistoryDataPage(String deviceId, long startTime, long endTime, List<String> factorCodes,
			int pageNo, int pageSize) {
		return deviceFactorDataService.getHistoryDataPage(deviceId, startTime, endTime, factorCodes, pageNo, pageSize);
	}

	/**
	 * The raw aggregates forward a start and end range unchanged, while maxOfDay and minOfDay
	 * below take a single time.
	 */
	@Override
	public double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {

		return deviceFactorDataService.avgOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {

		return deviceFactorDataService.maxOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {

		return deviceFactorDataService.minOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {

		return deviceFactorDataService.sumOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, long startTime, long endTime) {
		// The overload without factorCode counts over the whole device rather than one factor.
		return deviceFactorDataService.countOfRaw(deviceId, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
		return deviceFactorDataService.countOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public double maxOfDay(String deviceId, String factorCode, long time) {

		return deviceFactorDataService.maxOfDay(deviceId, factorCode, time);
	}

	@Override
	public double minOfDay(String deviceId, String factorCode, long time) {

		return deviceFactorDataService.minOfDay(deviceId, factorCode, time);
	}

	@Override
	public Result<?> saveDeviceFactorsData(DeviceFactorsData deviceFactorsData) {

		// Writing factor data goes to the concrete save service, not to the qualified delegate
		// used for reads.
		return deviceFactorDataSaveService.saveDeviceFactorsData(deviceFactorsData);
	}

	@Override
	public void dispose() {

	}

	@Override
	public int updateCorrectValue(String deviceId, String deviceType, String factorCode, long time, Object value,
			int statisticsDimension) {
		// The long and int arguments are boxed to Long and Integer, so the time null check in
		// updateCorrectValue cannot trip through this entry.
		return deviceFactorStatDataService.updateCorrectValue(deviceId, deviceType, factorCode, time, value, statisticsDimension);
	}

	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceId, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime) {
		// The non-empty arguments and the same-calendar-day range rule are enforced in the stat
		// service.
		return deviceFactorStatDataService.getStatisticsDeviceFactorData(deviceId, statisticsDimension, factorCodeList, beginTime, endTime);
	}

	@Override
	public Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorData(List<String> deviceIds, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime) {
		// With the MINUTE_30 dimension the stat service reads from a different repository than for
		// other dimensions, and devices with no rows are absent from the returned map.
		return deviceFactorStatDataService.getAllStatisticsDeviceFactorData(deviceIds, statisticsDimension, factorCodeList, beginTime, endTime);
	}
	
	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorDataRaw(String deviceId, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime) {
		return deviceFactorStatDataService.getStatisticsDeviceFactorDataRaw(deviceId, statisticsDimension, factorCodeList, beginTime, endTime);
	}

	@Override
	public Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorDataRaw(List<String> deviceIds, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime) {
		return deviceFactorStatDataService.getAllStatisticsDeviceFactorDataRaw(deviceIds, statisticsDimension, factorCodeList, beginTime, endTime);
	}

	@Override
	public QueryResult<DeviceFactorData> getFactorsByDeviceId(String deviceCode, long startTime, long endTime) {
		// The method names differ between layers: getFactorsByDeviceId is answered by the
		// delegate's getHistoryDataByDeviceCode.
		return deviceFactorDataService.getHistoryDataByDeviceCode(deviceCode, startTime, endTime);
	}

	@Override
	public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> factorCodes) {
		return deviceFactorDataService.getFactorLatestStatData(deviceId, factorCodes);
	}

}
