/*
 * Routes every device factor data operation to one of two backends: a MongoDB service that must
 * always be wired, and a TSDB service that is optional. upsert writes to Mongo first and then also
 * to TSDB when the flag is on. Reads, corrections and caching each go to exactly one store.
 * Time-bounded queries ask canUseTsdbQuery, which decides from the flag alone, while the rest test
 * the flag directly, so both groups end up choosing the same store.
 */
package com.valdanix.sds.service.impl;

import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.service.IDeviceFactorDataService;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service(DelegateDeviceFactorDataService.BEAN_NAME)
public class DelegateDeviceFactorDataService implements IDeviceFactorDataService {
	
	public static final String BEAN_NAME="delegateDeviceFactorDataService";

	/**
	 * Used only for the trace-level routing messages written by canUseTsdbQuery.
	 */
	private Logger logger = LoggerFactory.getLogger(DelegateDeviceFactorDataService.class);
	
	/**
	 * Read from the property sds.bce.tsdb.enabled and false when that property is absent. The
	 * initializer matters only if the class is built outside Spring. When this is true,
	 * tsdbDeviceFactorDataService must be present, because every TSDB branch calls it directly.
	 */
	@Value("${sds.bce.tsdb.enabled:false}")
	private Boolean tsdbEnabled=false;
	
	/**
	 * Injected by bean name and required. It receives every upsert, and it serves all reads and
	 * updates while the flag is off.
	 */
	@Resource(name="mongoDeviceFactorDataService")
	private MongoDeviceFactorDataService mongoDeviceFactorDataService;
	
	/**
	 * Left null when no bean with this qualifier exists. That is acceptable only while tsdbEnabled
	 * is false.
	 */
	@Autowired(required=false)
	@Qualifier("tsdbDeviceFactorDataService")
	private TsdbDeviceFactorDataService tsdbDeviceFactorDataService;
	
	@Override
	public void upsert(DeviceFactorsData deviceFactorsData) {
		// Mongo is written first, so if it throws, no TSDB write is attempted. If the TSDB write
		// then throws, the record stays in Mongo only.
		mongoDeviceFactorDataService.upsert(deviceFactorsData);
		if(tsdbEnabled){
			tsdbDeviceFactorDataService.upsert(deviceFactorsData);
		}
	}

	@Override
	public List<DeviceFactorData> getRealTimeData(String deviceId, long time) {
		// The point in time is passed to the routing check, but only the flag decides which store
		// answers.
		if(canUseTsdbQuery(time)){
			return tsdbDeviceFactorDataService.getRealTimeData(deviceId,time);
		}
		return mongoDeviceFactorDataService.getRealTimeData(deviceId, time);
	}

	@Override
	public List<DeviceFactorData> getRealTimeData(String deviceId) {
		// This overload has no time argument, so it tests the flag directly and no trace line is
		// logged for this route.
		if(tsdbEnabled){
			return tsdbDeviceFactorDataService.getRealTimeData(deviceId);
		}
		return mongoDeviceFactorDataService.getRealTimeData(deviceId);
	}

	@Override
	public Map<String, Object> getRealTimeDataBatch(String[] deviceIds) {
		// The whole batch goes to one store; results from the two stores are never merged.
		if(tsdbEnabled){
			return tsdbDeviceFactorDataService.getRealTimeDataBatch(deviceIds);
		}
		return mongoDeviceFactorDataService.getRealTimeDataBatch(deviceIds);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> getHistoryDataRaw(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
		// Only the start of the range reaches the routing check; endTime plays no part in choosing
		// the store.
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.getHistoryDataRaw(deviceId,startTime,endTime,factorCodes,pageNo,pageSize,sort);
		}
		return mongoDeviceFactorDataService.getHistoryDataRaw(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, sort);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> getHistoryData(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.getHistoryData(deviceId,startTime,endTime,factorCodes,pageNo,pageSize,sort);
		}
		return mongoDeviceFactorDataService.getHistoryData(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, sort);
	}

	@Override
	public QueryResult<DeviceFactorData> getHistoryDataByDeviceCode(String deviceCode, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.getHistoryDataByDeviceCode(deviceCode,startTime,endTime);
		}
		return mongoDeviceFactorDataService.getHistoryDataByDeviceCode(deviceCode, startTime, endTime);
	}

	@Override
	public List<DeviceFactorData> getHistoryDeviceFactorData(String deviceCode, Long startTime, Long endTime, String sort) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.getHistoryDeviceFactorData(deviceCode,startTime,endTime,sort);
		}
		return mongoDeviceFactorDataService.getHistoryDeviceFactorData(deviceCode, startTime, endTime, sort);
	}

	@Override
	public Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		// The aggregate is computed entirely by the chosen backend. For example, avgOfRaw over a
		// day runs as one call to either Mongo or TSDB, and no partial results are combined.
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.avgOfRaw(deviceId,factorCode,startTime,endTime);
		}
		return mongoDeviceFactorDataService.avgOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.maxOfRaw(deviceId,factorCode,startTime,endTime);
		}
		return mongoDeviceFactorDataService.maxOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.minOfRaw(deviceId,factorCode,startTime,endTime);
		}
		return mongoDeviceFactorDataService.minOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.sumOfRaw(deviceId,factorCode,startTime,endTime);
		}
		return mongoDeviceFactorDataService.sumOfRaw(deviceId, factorCode, startTime, endTime);		
	}

	/**
	 * This overload counts all raw records of a device in the range; the next one narrows the
	 * count to a single factor code. Both are routed the same way.
	 */
	@Override
	public long countOfRaw(String deviceId, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.countOfRaw(deviceId,startTime,endTime);
		}
		return mongoDeviceFactorDataService.countOfRaw(deviceId, startTime, endTime);
	}

	@Override
	public long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.countOfRaw(deviceId,factorCode,startTime,endTime);
		}
		return mongoDeviceFactorDataService.countOfRaw(deviceId, factorCode, startTime, endTime);
	}

	@Override
	public Double maxOfDay(String deviceId, String factorCode, long time) {
		// The primitive time is autoboxed to Long for the routing check; here it names the day
		// whose maximum is wanted.
		if(canUseTsdbQuery(time)){
			return tsdbDeviceFactorDataService.maxOfDay(deviceId,factorCode,time);
		}
		return mongoDeviceFactorDataService.maxOfDay(deviceId, factorCode, time);
	}

	@Override
	public Double minOfDay(String deviceId, String factorCode, long time) {
		if(canUseTsdbQuery(time)){
			return tsdbDeviceFactorDataService.minOfDay(deviceId,factorCode,time);
		}
		return mongoDeviceFactorDataService.minOfDay(deviceId, factorCode, time);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> getHistoryDataPage(String deviceId, Long startDatetime,
			Long endDatetime, List<String> factorCode, Integer pageIndex, Integer pageSize) {
		if(canUseTsdbQuery(startDatetime)){
			return tsdbDeviceFactorDataService.getHistoryDataPage(deviceId,startDatetime,endDatetime,factorCode,pageIndex,pageSize);
		}
		return mongoDeviceFactorDataService.getHistoryDataPage(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> getHistoryDataRawPage(String deviceId, Long startDatetime,
			Long endDatetime, List<String> factorCode, Integer pageIndex, Integer pageSize) {
		if(canUseTsdbQuery(startDatetime)){
			return tsdbDeviceFactorDataService.getHistoryDataRawPage(deviceId,startDatetime,endDatetime,factorCode,pageIndex,pageSize);
		}
		return mongoDeviceFactorDataService.getHistoryDataRawPage(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize);
	}

	@Override
	public AsResult<List<Map<String, Object>>> queryHistoryData(String deviceId, Long startTime, Long endTime,
			List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.queryHistoryData(deviceId,startTime,endTime,factorCodes,pageNo,pageSize,sort);
		}
		return mongoDeviceFactorDataService.queryHistoryData(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, sort);
	}

	@Override
	public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, Long startTime, Long endTime) {
		if(canUseTsdbQuery(startTime)){
			return tsdbDeviceFactorDataService.dataOfRaw(deviceId,factorCodes,startTime,endTime);
		}
		return mongoDeviceFactorDataService.dataOfRaw(deviceId, factorCodes, startTime, endTime);
	}

	@Override
	public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> factorCodes) {
		// Not time-bounded, so the flag is read directly, as in the other flag-only methods.
		if(tsdbEnabled){
			return tsdbDeviceFactorDataService.getFactorLatestStatData(deviceId,factorCodes);
		}
		return mongoDeviceFactorDataService.getFactorLatestStatData(deviceId, factorCodes);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> findHistoryDataRawByGroup(String deviceId, Long startDatetime,
			Long endDatetime, List<String> factorCode, Integer pageIndex, Integer pageSize, String sort) {
		if(canUseTsdbQuery(startDatetime)){
			return tsdbDeviceFactorDataService.findHistoryDataRawByGroup(deviceId,startDatetime,endDatetime,factorCode,pageIndex,pageSize,sort);
		}
		return mongoDeviceFactorDataService.findHistoryDataRawByGroup(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize, sort);
	}

	@Override
	public QueryResult<Map<String, Object>> findHistoryDataRaw(String deviceId, Long startDatetime, Long endDatetime,
			List<String> factorCode, Integer pageIndex, Integer pageSize) {
		if(canUseTsdbQuery(startDatetime)){
			return tsdbDeviceFactorDataService.findHistoryDataRaw(deviceId,startDatetime,endDatetime,factorCode,pageIndex,pageSize);
		}
		return mongoDeviceFactorDataService.findHistoryDataRaw(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize);
	}

	@Override
	public QueryResult<List<Map<String, Object>>> findHistoryDataByGroup(String deviceId, Long startDatetime,
			Long endDatetime, List<String> factorCode, Integer pageIndex, Integer pageSize, String sort) {
		if(canUseTsdbQuery(startDatetime)){
			return tsdbDeviceFactorDataService.findHistoryDataByGroup(deviceId,startDatetime,endDatetime,factorCode,pageIndex,pageSize,sort);
		}
		return mongoDeviceFactorDataService.findHistoryDataByGroup(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize, sort);
	}

	@Override
	public QueryResult<Map<String, Object>> findHistoryData(String deviceId, Long startDatetime, Long endDatetime,
			List<String> factorCode, Integer pageIndex, Integer pageSize) {
		if(canUseTsdbQuery(startDatetime)){
			return tsdbDeviceFactorDataService.findHistoryData(deviceId,startDatetime,endDatetime,factorCode,pageIndex,pageSize);
		}
		return mongoDeviceFactorDataService.findHistoryData(deviceId, startDatetime, endDatetime, factorCode, pageIndex, pageSize);
	}

	@Override
	public List<DeviceFactorData> findLatestByTime(Long time, String deviceId, List<String> factorCodes) {
		// Time is the first parameter here, unlike most methods above, and it is the value handed
		// to the routing check.
		if(canUseTsdbQuery(time)){
			return tsdbDeviceFactorDataService.findLatestByTime(time,deviceId,factorCodes);
		}
		return mongoDeviceFactorDataService.findLatestByTime(time, deviceId, factorCodes);
	}

	@Override
	public int updateValue(UpdateCorrectValue updateCorrectValue) {
		// A correction goes to one store only. With the flag on, the Mongo copy that upsert also
		// wrote is not updated by this call.
		if(tsdbEnabled){
			return tsdbDeviceFactorDataService.updateValue(updateCorrectValue);
		}
		return mongoDeviceFactorDataService.updateValue(updateCorrectValue);
	}

	@Override
	public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceIds, List<String> factorCodes, long startTime,
			long endTime, int pageNo, int pageSize) {
		// This method takes a time range but checks the flag directly, so unlike the range queries
		// above it produces no trace line.
		if(tsdbEnabled){
			return tsdbDeviceFactorDataService.queryMultiDeviceData(deviceIds, factorCodes, startTime, endTime, pageNo, pageSize);
		}
		return mongoDeviceFactorDataService.queryMultiDeviceData(deviceIds, factorCodes, startTime, endTime, pageNo, pageSize);
	}

	@Override
	public QueryResult<DeviceFactorData> getDataByDayValue(String factorCode, List<String> values, Long time, Integer pageNo,
			Integer pageSize) {
		// Also checks the flag directly, even though it takes a time argument.
		if(tsdbEnabled){
			return tsdbDeviceFactorDataService.getDataByDayValue(factorCode, values, time, pageNo, pageSize);
		}
		return mongoDeviceFactorDataService.getDataByDayValue(factorCode, values, time, pageNo, pageSize);
	}

	@Override
	public void cacheDeviceFactorData(List<DeviceFactorsData> deviceFactorsDataList) {
		// Unlike upsert, caching targets a single store. The early return stops the Mongo call
		// from running once TSDB has handled the list.
		if(tsdbEnabled){
			tsdbDeviceFactorDataService.cacheDeviceFactorData(deviceFactorsDataList);
			return ;
		}
		mongoDeviceFactorDataService.cacheDeviceFactorData(deviceFactorsDataList);
		return;
	}
	
	// Logs the calling method and chosen store at trace level
	private boolean canUseTsdbQuery(Long startTime){	
		// The result depends only on tsdbEnabled. startTime is accepted but never read, so
		// time-based callers get the same store as the flag-only methods.
		boolean canUse = tsdbEnabled;
		// The guard keeps stack-trace construction off the normal path; capturing a Throwable's
		// trace is comparatively costly.
		if(logger.isTraceEnabled()){
			String type = canUse?"TSDB":"MONGO";
			// In a fresh Throwable's trace, index 0 is this method, 1 is the delegate method that
			// called it, and 2 is that method's caller. For example, avgOfRaw called from a
			// controller logs callMethod avgOfRaw and parent as the controller's method name.
			StackTraceElement[] stackTrace = new Throwable().getStackTrace();
			// A JVM may omit stack frames, so the length is checked before indexing. With exactly
			// two frames, the parent is logged as NONE.
			if(stackTrace!=null && stackTrace.length>=2){
				String callMethod = stackTrace[1].getMethodName();
				String parent = "NONE";
				if(stackTrace.length>=3){
					parent = stackTrace[2].getMethodName();
				}
				logger.trace(" Direct method {}, parent method {}, with query type {}",callMethod,parent,type);
			}
		}		
		return canUse;
	}
}
