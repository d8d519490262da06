/*
 * Shared base for reading device factor history. The four public history queries only forward to
 * two abstract hooks, doGetHistoryData and doFindHistoryData. They pass isRaw as true for the Raw
 * variants and false otherwise, and reorder the arguments so the time range comes before the
 * factor codes. The protected helpers validate ids, time ranges and paging, logging a warning and
 * throwing DeviceFactorDataException on the first failed rule; the boolean ones return true or
 * throw. convertToAsAResult turns a QueryResult into paged output with a page count and first/last
 * flags.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.service.IDeviceFactorDataReadService;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

public abstract class AbstractDeviceFactorDataReadService implements IDeviceFactorDataReadService{

	private Logger logger = LoggerFactory.getLogger(AbstractDeviceFactorDataReadService.class);

    @Autowired
    protected DeviceFactorServiceImpl deviceFactorService;

	/**
	 * Defaults to descending; only a case-insensitive "asc" gives ascending, so "Asc" sorts up
	 * while null, "" or "up" sort down.
	 */
	protected Sort.Direction getDirection(String sort){
		Sort.Direction direction = Sort.Direction.DESC;
    	if(Sort.Direction.ASC.name().equalsIgnoreCase(sort)){
    		direction = Sort.Direction.ASC;
    	}
    	return direction;
	}

	@Override
	public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRaw(String deviceCode, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		return doGetHistoryData(deviceCode, startTime, endTime, factorCodeList, pageNo, pageSize,true,sort);
	}

	@Override
	public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryData(String deviceCode, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		return doGetHistoryData(deviceCode, startTime, endTime, factorCodeList, pageNo, pageSize,false,sort);
	}

	protected abstract QueryResult<List<DeviceFactorValueTimeDto>> doGetHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodeList, Integer pageNo, Integer pageSize, boolean isRaw,String sort);

	@Override
	public QueryResult<DeviceFactorValueTimeDto> getHistoryDataByDeviceCode(String deviceId, Long startTime, Long endTime, String sort) {
		// The id is checked before the time range, so a missing id is reported even when the times
		// are also bad.
		if (StringUtils.isEmpty(deviceId)) {
			logger.warn("device id cannot be empty");
			throw new DeviceFactorDataException("deviceId不能为空");
		}
		checkTimeRange(startTime, endTime);
		List<DeviceFactorValueTimeDto> dtoList = getHistoryDeviceFactorData(deviceId, startTime, endTime, sort);
		// Row count is just the list size, so it counts only what getHistoryDeviceFactorData
		// returned.
		return new QueryResult(dtoList, dtoList.size());
	}

	@Override
	public QueryResult<List<DeviceFactorValueTimeDto>> findHistoryDataRawByGroup(String deviceCode, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		return doFindHistoryData(deviceCode, startTime, endTime, factorCodeList, pageNo, pageSize,true,sort);
	}

	@Override
	public QueryResult<List<DeviceFactorValueTimeDto>> findHistoryDataByGroup(String deviceCode, List<String> factorCodeList, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
		return doFindHistoryData(deviceCode, startTime, endTime, factorCodeList, pageNo, pageSize,false,sort);
	}

	protected abstract QueryResult<List<DeviceFactorValueTimeDto>> doFindHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodeList, Integer pageNo, Integer pageSize, boolean isRaw,String sort);



	/**
	 * 判断起始时间和终止时间是否合法
	 */
	protected boolean checkTimeRange(Long startTime, Long endTime){
		if (startTime == null || endTime == null) {
			logger.warn("start time or end time cannot be empty");
			throw new DeviceFactorDataException("开始时间或者结束时间不能为空");
		}
		// Equal times are rejected too: start 1000 and end 1000 throw, start 1000 and end 1001
		// pass.
		if(endTime <= startTime){
			logger.warn("end time must be greater than start time");
			throw new DeviceFactorDataException("结束时间必须大于开始时间");
		}
		return true;
	}

	/**
	 * 判断起始时间和终止时间是否合法 是否为一天
	 */
	protected boolean checkTimeRangeDay(Long startTime, Long endTime){
		if (startTime == null || endTime == null) {
			logger.warn("start time or end time cannot be empty");
			throw new DeviceFactorDataException("开始时间或者结束时间不能为空");
		}
		Date start = new DateTime(startTime).toDate();
		Date end = new DateTime(endTime).toDate();
		if(endTime <= startTime){
			logger.warn("end time must be greater than start time");
			throw new DeviceFactorDataException("结束时间必须大于开始时间");
		}
		// Same day is judged by the calendar in the JVM default time zone, so a range from 23:00
		// to 01:00 the next day fails, as does one ending exactly at the next midnight.
		boolean isSameDay = DateUtils.isSameDay(start, end);
		if(!isSameDay){
			logger.warn("end time must be the same day as begin time.");
			throw new DeviceFactorDataException("结束时间与开始时间必须是同一天");
		}
		return true;
	}

	/**
	 * 检查设备编号和因子编号是否为空
	 */
	protected boolean checkDeviceIdAndFactorCode(String deviceId ,String factorCode){
		if (StringUtils.isEmpty(deviceId)) {
			logger.warn("device id cannot be empty");
			throw new DeviceFactorDataException("deviceId不能为空");
		}
		if (StringUtils.isEmpty(factorCode)) {
			logger.warn("factor code cannot be empty");
			throw new DeviceFactorDataException("factorCode不能为空");
		}
		return true;
	}

	/**
	 * 检查设备编号和因子编号是否为空
	 */
	protected boolean checkDeviceIdAndFactorCodes(String deviceId, List<String> factorCodes){
		if (StringUtils.isEmpty(deviceId)) {
			logger.warn("device id cannot be empty");
			throw new DeviceFactorDataException("deviceId不能为空");
		}
		// A null list and an empty list are both rejected; the entries themselves are not checked.
		if (factorCodes == null || factorCodes.size() == 0) {
			logger.warn("factor codes cannot be empty");
			throw new DeviceFactorDataException("factorCodes不能为空");
		}
		return true;
	}

	/**
	 * 检查历史查询的参数是否合法
	 */
	protected void checkHistoryParam(Long startTime, Long endTime,Integer pageNo, Integer pageSize,String deviceId, List<String> factorCodes){

		// Checks run in a fixed order: paging nulls, then the id and factor codes, then the times,
		// so the first broken rule sets the message.
		if (pageNo == null || pageSize == null) {
			logger.warn("param cannot be empty");
			throw new DeviceFactorDataException("参数不能为空");
		}
		checkDeviceIdAndFactorCodes(deviceId, factorCodes);
		checkTimeRange(startTime, endTime);

	}

	protected void checkPage(int pageIndex, int pageSize){
		if (pageIndex < 0 || pageSize < 0) {
			logger.warn("page no or page size can not be negative");
			throw new DeviceFactorDataException("页码或每页条数不能小于0");
		}
		// Only both zero is rejected; one zero alone passes, such as page 0 with size 10.
		if (pageIndex == 0 && pageSize == 0) {
			logger.warn("page no and page size cannot be all zero");
			throw new DeviceFactorDataException("页码和每页条数不能都等于0");
		}
	}
	protected AsResult<List<DeviceFactorValueTimeDto>> convertToAsAResult(QueryResult<List<DeviceFactorValueTimeDto>> queryResult, int pageNo, int pageSize){
		// Pages are rowCount over pageSize rounded up: 25 rows at size 10 give 3 pages, so page 3
		// is last and page 1 is first; with no rows there are 0 pages and page 1 is not marked
		// last.
		long rowCount = queryResult.getRowCount();
		// 总页数
		int pages = getPages(rowCount, pageSize);
		// 是否是最后一页
		boolean last = pageNo == pages;

		// 是否是第一页
		boolean first = pageNo == 1;

		return new AsResult<>(queryResult.getItems(), rowCount, pages, pageNo, last, first);
	}

	private int getPages(long rowCount, int pageSize) {
    	// The division is in double: a pageSize of 0 gives 0 pages for 0 rows and
    	// Integer.MAX_VALUE for any row count above 0, since the cast caps the infinite quotient.
    	return (int) Math.ceil((double)rowCount / pageSize);
	}

}
