/*
 * Declares storage for summary buckets by device, factor and time interval: one write, reads for
 * the first or latest bucket and for raw ranges, and history reads paged either by a next-page
 * marker or by page number with a total count.
 */
package com.valdanix.sds.dao;

import com.valdanix.sds.dto.DeviceSummaryGroupPageData;
import com.valdanix.sds.dto.FactorSummaryData;
import com.valdanix.sds.dto.SummaryGroupData;
import com.valdanix.sds.dto.SummaryGroupPageData;
import com.valdanix.sds.dto.SummaryHistoryData;
import com.valdanix.sds.dto.SummaryTimeValue;

import java.util.List;

public interface SummaryRepository {

	public void save(FactorSummaryData data, Integer timeInterval);

	public SummaryTimeValue findLatestData(String deviceId, String factor, Integer timeInterval);

	public SummaryTimeValue findFirstData(String deviceId, String factor, Integer timeInterval);

	public List<SummaryTimeValue> findHistoryData(String deviceId, String factor, Integer timeInterval, Long startTime,
			Long endTime);

	/**
	 * A null marker starts at the first page; the returned marker, when set, requests the next
	 * one.
	 */
	public SummaryHistoryData findHistoryData(String deviceId, String factor, Integer timeInterval, Long startTime,
			Long endTime, String marker, Integer limit);

	public SummaryGroupData findHistoryData(String deviceId, List<String> factors, Integer timeInterval, Long startTime,
			Long endTime, String marker, Integer limit);

	/**
	 * pageNum is 1-based and the result carries the total count for page numbering.
	 */
	public SummaryGroupPageData findHistoryPageData(String deviceId, List<String> factors, Integer timeInterval,
			Long startTime, Long endTime, Integer pageNum, Integer limit);

	public DeviceSummaryGroupPageData findMultiDeviceHistoryPageData(List<String> deviceIds, List<String> factors, 
			Integer timeInterval, Long startTime, Long endTime, Integer pageNum, Integer limit);

	public List<FactorSummaryData> find(String deviceId, String factor, Integer timeInterval, Long startTime,
			Long endTime);

}
