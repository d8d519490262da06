/*
 * Validates requests for statistical device factor data and for corrections, maps the integer
 * dimension to a StatisticsDimensionEnum, and hands the work to the repositories. A single-device
 * read goes to the stat repository only after its time range passes the same-day check. A
 * multi-device read uses deviceFactorDataRepository for MINUTE_30 and the stat repository for
 * every other dimension, then groups the rows by device. A correction updates the stat data first
 * and writes a correction record only when a row changed. Every rejected input raises
 * DeviceFactorDataException.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.valdanix.sds.dao.mongo.IDeviceFactorDataRepository;
import com.valdanix.sds.dao.normal.IDeviceFactorDataCorrectRepository;
import com.valdanix.sds.dao.sharding.IDeviceFactorStatRepository;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.enumeration.StatisticsDimensionEnum;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.model.normal.DeviceFactorDataCorrectModel;
import com.valdanix.sds.service.IDeviceFactorStatDataService;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class DeviceFactorStatDataService implements IDeviceFactorStatDataService {

	private Logger logger = LoggerFactory.getLogger(DeviceFactorStatDataService.class);
	
	@Autowired
	private IDeviceFactorStatRepository deviceFactorStatRepository;
	
	@Autowired
	private IDeviceFactorDataCorrectRepository deviceFactorDataCorrectRepository;
	
	@Autowired
	private IDeviceFactorDataRepository deviceFactorDataRepository;
	
	@Override
	public int updateCorrectValue(String deviceCode, String deviceType, String factorCode, Long time, Object value,
			Integer statisticsDimension) {		
		
		// Spring's StringUtils.isEmpty takes an Object and is true only for null or "", so value
		// may be a number or any other non-null object.
		if (StringUtils.isEmpty(deviceCode) || StringUtils.isEmpty(deviceType) || StringUtils.isEmpty(factorCode)
				|| time == null || StringUtils.isEmpty(value)) {
			logger.info("param cannot be empty");
			throw new DeviceFactorDataException("参数不能为空");
		}
		
		StatisticsDimensionEnum statisticsDimensionEnum = 
				StatisticsDimensionEnum.getStatisticsDimensionEnum(statisticsDimension);
		// A null result means the code matched no known dimension, and the call is rejected before
		// any write.
		if (statisticsDimensionEnum == null) {
			logger.info("statistics dimension is illegal");
			throw new DeviceFactorDataException("统计维度不合法");
		}
		// 先更新统计表
		int updateCount = deviceFactorStatRepository.updateStatisticsDeviceFactorData(deviceCode, deviceType, 
				factorCode, time, value, statisticsDimensionEnum);
		// No updated row means no stat row matched. Throwing here also keeps a correction record
		// from being written for data that doesn't exist.
		if (updateCount == 0) {
			logger.info("device factor data is not exist");
			throw new DeviceFactorDataException("修正失败，数据不存在");
		}
		// 再记录下数据修正记录
		DeviceFactorDataCorrectModel deviceFactorDataCorrectModel = new DeviceFactorDataCorrectModel();
		// The value is kept as text, so a Double 12.5 is stored as "12.5".
		deviceFactorDataCorrectModel.setCorrectValue(String.valueOf(value));
		deviceFactorDataCorrectModel.setDeviceId(deviceCode);
		deviceFactorDataCorrectModel.setDeviceType(deviceType);
		deviceFactorDataCorrectModel.setFactorCode(factorCode);
		// The record holds the time the correction was made, not the sample time passed in as
		// time.
		deviceFactorDataCorrectModel.setModifyDatetime(new Date());
		deviceFactorDataCorrectModel.setProcessed(false);
		// The raw integer code is stored, not the enum it resolved to.
		deviceFactorDataCorrectModel.setStatisticsDimension(statisticsDimension);
		deviceFactorDataCorrectRepository.save(deviceFactorDataCorrectModel);
		return updateCount;
	}

	/**
	 * Shares all validation with the Raw variant; the two differ only in the isRaw flag handed to
	 * the repository.
	 */
	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorData(String deviceCode, Integer statisticsDimension,
			List<String> factorCodeList, Long beginTime, Long endTime) {

		return doGetStatisticsDeviceFactorData(deviceCode, statisticsDimension, factorCodeList, beginTime, endTime, false);
	}

	/**
	 * Shares its path with the Raw variant; only the isRaw flag passed down differs.
	 */
	@Override
	public Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorData(List<String> deviceCodes, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime) {
		return doGetAllStatisticsDeviceFactorData(deviceCodes, statisticsDimension, factorCodeList, beginTime, endTime, false);
	}
	
	@Override
	public List<DeviceFactorData> getStatisticsDeviceFactorDataRaw(String deviceCode, Integer statisticsDimension,
			List<String> factorCodeList, Long beginTime, Long endTime) {
		return doGetStatisticsDeviceFactorData(deviceCode, statisticsDimension, factorCodeList, beginTime, endTime, true);
	}
	
	@Override
	public Map<String, List<DeviceFactorData>> getAllStatisticsDeviceFactorDataRaw(List<String> deviceCodes, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime) {
		return doGetAllStatisticsDeviceFactorData(deviceCodes, statisticsDimension, factorCodeList, beginTime, endTime, true);
	}
	
	private List<DeviceFactorData> doGetStatisticsDeviceFactorData(String deviceCode, Integer statisticsDimension,
			List<String> factorCodeList, Long beginTime, Long endTime, boolean isRaw) {
		
		// An empty factor list is rejected as well as a null one.
		if (StringUtils.isEmpty(deviceCode) || factorCodeList == null || factorCodeList.size() == 0 
				|| beginTime == null || endTime == null) {
			logger.info("param cannot be empty");
			throw new DeviceFactorDataException("参数不能为空");
		}
		
		StatisticsDimensionEnum statisticsDimensionEnum = 
				StatisticsDimensionEnum.getStatisticsDimensionEnum(statisticsDimension);
		if (statisticsDimensionEnum == null) {
			logger.info("statistics dimension is illegal");
			throw new DeviceFactorDataException("统计维度不合法");
		}
		
		// checkTimeRange signals a bad range by throwing, so its boolean result is not needed
		// here.
		checkTimeRange(beginTime, endTime);
		
		List<DeviceFactorData> deviceFactorDataList = deviceFactorStatRepository.getStatisticsDeviceFactorData(deviceCode,
				beginTime, endTime, factorCodeList, statisticsDimensionEnum, isRaw);
		
		return deviceFactorDataList;
	}
	
	/**
	 * Only the dimension is validated on this path; deviceCodes must be non-null, because it is
	 * iterated below.
	 */
	private Map<String, List<DeviceFactorData>> doGetAllStatisticsDeviceFactorData(List<String> deviceCodes, int statisticsDimension,
			List<String> factorCodeList, long beginTime, long endTime, boolean isRaw) {
		
		StatisticsDimensionEnum statisticsDimensionEnum = 
				StatisticsDimensionEnum.getStatisticsDimensionEnum(statisticsDimension);
		if (statisticsDimensionEnum == null) {
			logger.info("statistics dimension is illegal");
			throw new DeviceFactorDataException("统计维度不合法");
		}
		
		List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
		// The two repositories take their arguments in different orders, so keep each call's order
		// when editing either branch.
		if(StatisticsDimensionEnum.MINUTE_30.equals(statisticsDimensionEnum)){
			deviceFactorDataList = deviceFactorDataRepository.getStatisticsDeviceFactorData(deviceCodes, factorCodeList, 
					beginTime, endTime, isRaw);
		}else{
			deviceFactorDataList = deviceFactorStatRepository.getAllStatisticsDeviceFactorData(deviceCodes, beginTime, 
					endTime, factorCodeList, statisticsDimensionEnum, isRaw);
		}
		// Groups the rows with a nested scan, costing devices times rows. A device with no rows
		// gets no key rather than an empty list, and rows whose deviceId is not in deviceCodes are
		// dropped. A code listed twice gets its matching rows added twice, and each list keeps the
		// repository's row order.
		Map<String, List<DeviceFactorData>> map = new HashMap<>();
		int dataSize = deviceFactorDataList.size();
		for (int i=0; i<deviceCodes.size(); i++) {
			String deviceCode = deviceCodes.get(i);
			for (int j=0; j<dataSize; j++) {
				DeviceFactorData deviceFactorData = deviceFactorDataList.get(j);
				if (deviceCode.equals(deviceFactorData.getDeviceId())) {
					if (map.containsKey(deviceCode)) {
						map.get(deviceCode).add(deviceFactorData);
					} else {
						List<DeviceFactorData> deviceFactorDatas = Lists.newArrayList();
						deviceFactorDatas.add(deviceFactorData);
						map.put(deviceCode, deviceFactorDatas);
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * Rejects endTime <= startTime and any pair that falls on different calendar days in the
	 * default time zone. For example, 00:30 to 23:30 on one day passes, while 23:50 to 00:10 the
	 * next day fails.
	 */
	private boolean checkTimeRange(long startTime, long endTime) {
		
		Date startDatetime = new DateTime(startTime).toDate();
		Date endDatetime = new DateTime(endTime).toDate();
		
		if (endTime <= startTime || !DateUtils.isSameDay(startDatetime, endDatetime)) {
			logger.info("start time or end time is illegal");
			throw new DeviceFactorDataException("开始时间或者结束时间不合法");
		}
		return true;
	}
}
