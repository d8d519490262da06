package com.valdanix.sds.service;

import com.valdanix.platform.exception.ParamErrorException;
import com.valdanix.sds.dto.DeviceSummaryGroupPageData;
import com.valdanix.sds.dto.SummaryGroupData;
import com.valdanix.sds.dto.SummaryGroupPageData;
import com.valdanix.sds.dto.SummaryHistoryData;
import com.valdanix.sds.dto.SummaryTimeValue;

import java.util.List;

/**
 * Read access to stored factor data. Every query is keyed by a device code and a data type, and
 * any may throw ParamErrorException.
 */
public interface IDsmsService {

	/**
	 * Returns one time/value pair for a single factor of a single device.
	 */
	public SummaryTimeValue getLatestData(String deviceCode, String factorCode, Integer dataType) throws ParamErrorException;
	
	/**
	 * Counterpart of getLatestData with the same arguments, returning one time/value pair.
	 */
	public SummaryTimeValue getFirstData(String deviceCode, String factorCode, Integer dataType) throws ParamErrorException;
	
	/***
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 */
	public List<SummaryTimeValue> getHistoryData(String deviceCode, String factorCode, Integer dataType,Long startTime,Long endTime) throws ParamErrorException;

	/***
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 */
	public SummaryHistoryData getSingleFactorHistoryData(String deviceCode, String factorCode, Integer dataType,Long startTime,Long endTime,String sort,Integer pageIndex) throws ParamErrorException ;

	/***
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 */
	public SummaryGroupData getMultiFactorHistoryData(String deviceCode, List<String> factorCodes, Integer dataType,Long startTime,Long endTime,String sort,Integer pageIndex) throws ParamErrorException ;

	/***
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param pageSize 分页大小
	 */
	public SummaryGroupPageData getMultiFactorHistoryPageData(String deviceCode, List<String> factorCodes, Integer dataType, Long startTime, Long endTime, Integer pageNo, Integer pageSize);


	/***
	 * @param startTime 起始时间
	 * @param endTime 结束时间
	 * @param pageSize 分页大小
	 */
	public DeviceSummaryGroupPageData getMultiDeviceHistoryPageData(List<String> deviceCodes, List<String> factorCodes, Integer dataType, Long startTime, Long endTime, Integer pageNo, Integer pageSize);

}
