/*
 * Turns device readings into Baidu TSDB datapoints and writes them, with a retry loop for
 * server-side failures. Each device's metric comes from the first five characters of its id. Each
 * factor code is mapped to a field name through a per-device-type cache, which init must build
 * before any save call. save expands each DTO into raw, numeric, corrected and time fields and
 * sends them in one batch through saveToDb, which classifies failures with shouldRetry and repeats
 * the write via retryIfNecessary. saveCorrectValue writes only corrected values and makes a single
 * attempt.
 */
package com.valdanix.sds.tsdb.dao;

import com.alibaba.fastjson.JSON;
import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.ErrorCode;
import com.baidubce.http.DefaultRetryPolicy;
import com.baidubce.http.RetryPolicy;
import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Datapoint;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.CorrectFactorValueDto;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.tsdb.util.DatapointUtils;
import com.valdanix.sds.tsdb.util.TsdbNameUtil;
import com.valdanix.sds.tsdb.util.TsdbUtils;
import com.valdanix.sds.tsdb.util.ValueUtils;
import com.valdanix.util.number.NumberUtil;

import javax.annotation.PostConstruct;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TsdbFactorDataSaveRepository {
	private static final Logger logger = LoggerFactory.getLogger(TsdbFactorDataSaveRepository.class);
	
	/**
	 * All writes in this class, including retries, go through this wrapper, which the constructor
	 * builds with the given write rate limit.
	 */
	protected BaiDuTsdbClient baiDuTsdbClient;
	private IDeviceFactorRepository deviceFactorRepository;
	
	/**
	 * Supplies both the retry ceiling used by saveToDb and the delay before each retry in
	 * retryIfNecessary.
	 */
	private RetryPolicy retryPolicy = new DefaultRetryPolicy();
	
	/**
	 * Outcome codes passed between shouldRetry, retryIfNecessary and saveToDb; shouldRetry never
	 * returns SUCCESS, only a completed retry write does.
	 */
	private static final int RETRY_CODE_NO_NEED = 0;
	private static final int RETRY_CODE_RETRY = 1;
	private static final int RETRY_CODE_THROW = 2;
	private static final int RETRY_CODE_SUCCESS = 3;
	
	/**
	 * Tag key under which every datapoint here stores the full device id, so points of one device
	 * type share a metric and differ by this tag.
	 */
	public static final String TAG_DEVICE_ID = "deviceId";
	
	/**
	 * Keyed by device type; each value maps factor code to TSDB field name for every factor of
	 * that type. Stays null until init runs.
	 */
	private LoadingCache<String, Map<String, String>> cache;
	
	public TsdbFactorDataSaveRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository, int limitedWriteRate) {
		baiDuTsdbClient = new BaiDuTsdbClient(tsdbClient, limitedWriteRate);
		this.deviceFactorRepository = deviceFactorRepository;
	}
	
	@PostConstruct
	public void init () {
		// Entries expire 300 seconds after loading, so factors added to the repository show up in
		// the map at the latest on the next reload; at most 100000 device types are kept.
		this.cache = CacheBuilder.newBuilder()
                .expireAfterWrite(300, TimeUnit.SECONDS)// 5分钟过期
                .concurrencyLevel(16)// 设置并发级别为16，并发级别是指可以同时写缓存的线程数
                .maximumSize(100000) // 设置缓存容器的最大容量
                .build(new CacheLoader<String, Map<String, String>>() {
                    @Override
                    public Map<String, String> load(String key) throws Exception {
                    	// One repository query loads every factor of the type at once; a type with
                    	// no factors gives an empty map, which is cached like any other.
                    	List<DeviceFactorModel> modelList = deviceFactorRepository.findByDeviceType(key);
                    	Map<String, String> map = Maps.newHashMap();
                    	for (DeviceFactorModel model : modelList) {
							map.put(model.getFactorCode(),  getFactorCodeFieldFromModel(model));
						}
                        return map;
                    }
                });
	}
	
	private String getFactorCodeFieldFromModel(DeviceFactorModel model) {
		// A factor missing from the repository still yields a field name, the fixed "NONE", so its
		// data is written under that field rather than dropped.
		if (model == null) {
			return "NONE";
		}
		return TsdbNameUtil.getFactorCode(model.getId());
	}
	
	private String getFactorCodeFieldFromDb(String deviceType, String factorCode) {
		DeviceFactorModel model = deviceFactorRepository.findByFactorCode(deviceType, factorCode);
		if (model == null) {
			logger.debug("getFactorCodeFieldFromDb - code is not existed in db. deviceType:{} factorCode:{}", deviceType, factorCode);
		}
    	return getFactorCodeFieldFromModel(model);
	}
	
	private String getFactorCodeField(String deviceType, String factorCode) {
		try {
			// Only the whole type map comes from the cache; codes missing from it fall back to a
			// direct repository lookup whose result is not stored, so each such call queries again
			// until the map reloads.
			Map<String, String> factorMap = this.cache.get(deviceType);
			String originalCodeField = factorMap.get(factorCode);
			if (originalCodeField == null) {
				logger.debug("getFactorCodeField - code is not existed in cache. deviceType:{} factorCode:{}", deviceType, factorCode);
				originalCodeField = getFactorCodeFieldFromDb(deviceType, factorCode);
			}
			return originalCodeField;
		} catch (ExecutionException e) {
			logger.error("getFactorCodeField - Exception", e);
			throw new RuntimeException(e);
		}
	}
	
	private String getCorrectFactorCodeField(String deviceType, String factorCode) {
		String factorCodeField = getFactorCodeField(deviceType, factorCode);
		// Corrected values live in a field derived from the same base field name that holds the
		// numeric value.
		return TsdbNameUtil.getCorrectFactorCode(factorCodeField);
	}

	public void save(List<CorrectDeviceFactorDatasDto> dtoList) {
		// Points from all DTOs are collected first so that one batch write, with its retry
		// handling, covers the whole list; an empty list writes nothing.
		List<Datapoint> pointList = Lists.newLinkedList();
		
		for (CorrectDeviceFactorDatasDto dto : dtoList) {
			pointList.addAll(getDatapointList(dto));
		}
		
		saveToDb(pointList);
	}

	private List<Datapoint> getDatapointList(CorrectDeviceFactorDatasDto dto) {
		String deviceId = dto.getDeviceId();
		Long time = dto.getTime();
		List<Datapoint> pointList = Lists.newLinkedList();
		
		for (CorrectFactorValueDto data : dto.getDataList()) {
			// Every factor value inherits the DTO's device id and time, so all of its points share
			// one timestamp.
			CorrectDeviceFactorValueTimeDto dataDto = new CorrectDeviceFactorValueTimeDto(deviceId, time,
					data.getCode(), data.getName(), data.getValue(), data.getCorrectValue());
			addFactorCodeFields(pointList, dataDto);
		}
		// Time fields are added once per DTO, not per factor, and only when an occurrence time is
		// present.
		add3TimeFields(pointList, deviceId, time, dto.getOccurTime());
		
		return pointList;
	}

	protected void addFactorCodeFields(List<Datapoint> datapointList, CorrectDeviceFactorValueTimeDto dto) {
		String deviceId = dto.getDeviceId();
		Object value = dto.getValue(); // the original value

		// Checks run in order and any failure drops this value alone with a log line; the
		// remaining factors of the same DTO are still processed.
		if (value == null) {
			// no any valid value
			logger.debug("drop data, null value. deviceId:{} data:{}", deviceId, JSON.toJSONString(dto, true));
			return;
		}
		if (StringUtils.isBlank(value.toString())) {
			logger.debug("drop data, blank value. deviceId:{} data:{}", deviceId, JSON.toJSONString(dto, true));
			return;
		}
		Long time = dto.getTime();
		if (time == null || time <=0) {
			logger.warn("drop data, illegal time:{}. deviceId:{} data:{}", time, deviceId, JSON.toJSONString(dto, true));
			return;
		}
		if (DatapointUtils.isTooEarly(time)) {
			logger.warn("drop data, too early time:{}. deviceId:{} data:{}", time, deviceId, JSON.toJSONString(dto, true));
			return;
		}
		if (DatapointUtils.isTooFuture(time)) {
			logger.warn("drop data, too future time:{}. deviceId:{} data:{}", time, deviceId, JSON.toJSONString(dto, true));
			return;
		}
		
	    // Device type is the first five characters of the id, so ids shorter than five characters
	    // throw here.
	    String deviceType = deviceId.substring(0, 5);
		String metric = TsdbNameUtil.getMetric(deviceType);
		
		String originalCodeField = getFactorCodeField(deviceType, dto.getCode());
		
		// The raw point keeps the original value as a string, so readings that are not numeric are
		// still stored.
		Datapoint rawDataPoint = new Datapoint();
		rawDataPoint.setMetric(metric);
		rawDataPoint.setField(TsdbNameUtil.getRawFactorCode(originalCodeField));
		rawDataPoint.addTag(TAG_DEVICE_ID, deviceId);
		rawDataPoint.addStringValue(time, String.valueOf(value));
		datapointList.add(rawDataPoint);
		
		// Example: value "12.5" with correct value "13" yields three points, raw "12.5", numeric
		// 12.5 and corrected 13.0; if neither converts to a number, only the raw point is added.
		Double doubleValue = ValueUtils.getDoubleValue(dto);
		if (doubleValue != null) {
			Datapoint doubleDatapoint = new Datapoint();
			doubleDatapoint.setMetric(metric);
			doubleDatapoint.setField(originalCodeField);
			doubleDatapoint.addTag(TAG_DEVICE_ID, deviceId);
			doubleDatapoint.addDoubleValue(dto.getTime(), doubleValue);
			datapointList.add(doubleDatapoint);
		}
		
		// The corrected point depends only on whether correctValue parses, regardless of whether
		// the original value was numeric.
		Double correctDoubleValue = NumberUtil.numberStringToDouble(dto.getCorrectValue());
		if (correctDoubleValue != null) {
			Datapoint correctedDatapoint = new Datapoint();
			correctedDatapoint.setMetric(metric);
			correctedDatapoint.setField(TsdbNameUtil.getCorrectFactorCode(originalCodeField));
			correctedDatapoint.addTag(TAG_DEVICE_ID, deviceId);
			correctedDatapoint.addDoubleValue(time, correctDoubleValue);
			datapointList.add(correctedDatapoint);
		}
	}

	private void add3TimeFields(List<Datapoint> datapointList, String deviceId, Long time, Long occurTime) {
		// These points carry no factor value, so the time checks of addFactorCodeFields are
		// repeated here; a bad time drops all three points.
		if (occurTime == null) {
			return;
		}
		
		if (time == null || time <= 0 || DatapointUtils.isTooEarly(time) || DatapointUtils.isTooFuture(time)) {
			logger.warn("drop time fields, illegal time:{}. deviceId:{}", time, deviceId);
			return;
		}
		
		// createTime and updateTime both get this single wall-clock reading, while all three
		// points are stamped at the reading's time rather than at now.
		long currTime = System.currentTimeMillis();
		
		String deviceType = deviceId.substring(0, 5);
		String metric = TsdbNameUtil.getMetric(deviceType);
		Datapoint occurTimePoint = new Datapoint();
		occurTimePoint.setMetric(metric);
		occurTimePoint.setField("occurTime");
		occurTimePoint.addLongValue(time, occurTime);
		occurTimePoint.addTag(TAG_DEVICE_ID, deviceId);
		datapointList.add(occurTimePoint);
		
		Datapoint createTimePoint = new Datapoint();
		createTimePoint.setMetric(metric);
		createTimePoint.setField("createTime");
		createTimePoint.addLongValue(time, currTime);
		createTimePoint.addTag(TAG_DEVICE_ID, deviceId);
		datapointList.add(createTimePoint);
		
		Datapoint updateTimePoint = new Datapoint();
		updateTimePoint.setMetric(metric);
		updateTimePoint.setField("updateTime");
		updateTimePoint.addLongValue(time, currTime);
		updateTimePoint.addTag(TAG_DEVICE_ID, deviceId);
		datapointList.add(updateTimePoint);
	}

	protected void saveToDb(List<Datapoint> pointList) {
		if (CollectionUtils.isEmpty(pointList)) {
			return ;
		}
		
		
		try {
			baiDuTsdbClient.doWrite(pointList);
			return;
		} catch (Exception e) {
			TsdbUtils.log("saveToDb", pointList, e);
			
			// PartialWrite and InvalidArgument failures are logged and swallowed here, so callers
			// see success; other failures that are not retryable propagate unchanged.
			int shouldRetry = shouldRetry(e);
			if (shouldRetry == RETRY_CODE_NO_NEED) {
				return;
			}
			if (shouldRetry == RETRY_CODE_THROW) {
				throw e;
			}
			
			// Each retry reuses the first failure e for the delay and for any rethrow, while the
			// outcome code comes from the latest attempt. If every attempt answers RETRY, the loop
			// ends and the first failure e is rethrown.
			for (int i=1; i<=retryPolicy.getMaxErrorRetry(); i++) {
				logger.info("saveToDb - Try to retry, current retry times:{}", i);
				// Example: a first failure with status 503 and a retry that also gets 503 gives
				// RETRY and the loop continues; a retry ending in InvalidArgument returns quietly;
				// a retry ending in 404 rethrows the original 503 exception.
				int rc = retryIfNecessary(e, pointList, i);
				if (rc == RETRY_CODE_NO_NEED) {
					logger.info("saveToDb - no need to retry, retried times:{}", i);
					return;
				}
				else if (rc == RETRY_CODE_RETRY) {
					logger.info("saveToDb - error happens again, will retry again, retried times:{}", i);
				}
				else if (rc == RETRY_CODE_THROW) {
					logger.info("saveToDb - exception will throw anyway, retried times:{}", i);
					throw e;
				}
				else if (rc == RETRY_CODE_SUCCESS) {
					logger.info("saveToDb - Retried successfully, retried times:{}", i);
					return;
				}
			}
			throw e;
		} 
	}
	
	/**
	 * Save correctValue to Db
	 * 
	 * @param dataList a list of data
	 */
	public void saveCorrectValue(List<CorrectDeviceFactorValueTimeDto> dataList) {
		// A null list throws here; an empty list returns without writing.
		if (dataList.size() == 0) {
			return;
		}
		
		List<Datapoint> pointList = Lists.newArrayListWithCapacity(dataList.size());
		
		for (CorrectDeviceFactorValueTimeDto data : dataList) {
			Long time = data.getTime();
			// A time of zero passes this check, whereas addFactorCodeFields drops it.
			if (time == null || time < 0) {
				logger.warn("Illegal time value {} for data: {}", time, JSON.toJSONString(data));
				continue;
			}
			if (DatapointUtils.isTooEarly(time)) {
				logger.warn("[Ignore] datetime {} too early for data: {}", 
						DateFormatUtils.ISO_DATETIME_FORMAT.format(time),
						JSON.toJSONString(data));
				continue;
			}
			if (DatapointUtils.isTooFuture(time)) {
				logger.warn("[Ignore] datetime {} too future for data: {}", 
						DateFormatUtils.ISO_DATETIME_FORMAT.format(time),
						JSON.toJSONString(data));
				continue;
			}
			
			Double doubleCorrectValue = NumberUtil.numberStringToDouble(data.getCorrectValue());
			// Unlike save, no raw or numeric point is written, so a record without a parseable
			// correct value produces nothing.
			if (doubleCorrectValue == null) {
				logger.warn("no valid correct value for data: {}", JSON.toJSONString(data, true));
				continue;
			}
			
		    String deviceType = data.getDeviceId().substring(0, 5);
			String metric = TsdbNameUtil.getMetric(deviceType);
			
			// Uses the same cache-then-repository mapping as save, so a code unknown to both is
			// written to the corrected form of "NONE".
			String correctFactorCodeField = getCorrectFactorCodeField(deviceType, data.getCode());
			Datapoint datapoint = new Datapoint();
			datapoint.setMetric(metric);
			datapoint.setField(correctFactorCodeField);
			datapoint.addTag(TAG_DEVICE_ID, data.getDeviceId());
			datapoint.addDoubleValue(time, doubleCorrectValue);
			pointList.add(datapoint);
		}
		
		if (CollectionUtils.isEmpty(pointList)) {
			return;
		}
		
		// One attempt only, with no retry; BceClientException failures are logged with the batch
		// before being rethrown.
		try {
			baiDuTsdbClient.doWrite(pointList);
		} catch (BceClientException e) {
			TsdbUtils.log("saveCorrectValue", pointList, e);
			throw e;
		}
	}
	
	/**
     * Action to do when retrying for an exception occurred during handling request
     */
	private int retryIfNecessary(Exception ex, List<Datapoint> pointList, final int retried) {
		// Only service exceptions carry what the retry policy needs; any other failure type ends
		// retrying with THROW.
		if (ex instanceof BceServiceException) {
			BceServiceException bse = (BceServiceException) ex;
			
	        // The delay is computed from the exception and the retry number; a value that is not
	        // positive means the policy declines another try.
	        long nextRetryInMillis = retryPolicy.getDelayBeforeNextRetryInMillis(bse, retried);
	        if (nextRetryInMillis <= 0) {
	        	logger.info("retryIfNecessary - nextRetryInMillis <= 0. retried:{} nextRetryInMillis:{}", retried, nextRetryInMillis);
	            return RETRY_CODE_THROW;
	        }

	        try {
				TimeUnit.MILLISECONDS.sleep(nextRetryInMillis);
			} catch (InterruptedException e) {
				logger.info("retryIfNecessary - InterruptedException");
				// Interruption aborts the whole retry loop with an unchecked exception instead of
				// returning an outcome code.
				throw new BceClientException("Delay retry interrupted");
			}
	        
	        try {
				baiDuTsdbClient.doWrite(pointList);
				logger.info("retryIfNecessary - doWrite success");
				return RETRY_CODE_SUCCESS;
			} catch (Exception e) {
				TsdbUtils.log("retryIfNecessary", pointList, e);
				// The new failure is classified like the first one, so a retry can end in NO_NEED,
				// RETRY or THROW.
				return shouldRetry(e);
			}
		}
		logger.info("retryIfNecessary - not BceServiceException");
		return RETRY_CODE_THROW;
	}

	/**
     * Judge whether to retry or not
     * @return one of the RETRY_CODE_NO_NEED, RETRY_CODE_RETRY or RETRY_CODE_THROW codes
     */
    private int shouldRetry(Exception exception) {
        if (exception instanceof BceServiceException) {
        	BceServiceException e = (BceServiceException)exception;
        	// These two codes are checked before the status, so they take precedence even when the
        	// status is 500.
        	if ("PartialWrite".equals(e.getErrorCode()) || "InvalidArgument".equals(e.getErrorCode())) {
        		logger.debug("shouldRetry - no need to retry, errorCode:{}", e.getErrorCode());
        		return RETRY_CODE_NO_NEED; // no need to retry
        	}
        	
            // Example: status 503 gives RETRY; status 400 with code InvalidArgument gives NO_NEED;
            // status 404 with any other code gives THROW.
            if (e.getStatusCode() == 500) {
                logger.info("Retry for internal server error.");
                return RETRY_CODE_RETRY;
            } else if (e.getStatusCode() == 502) {
                logger.info("Retry for bad gateway.");
                return RETRY_CODE_RETRY;
            } else if (e.getStatusCode() == 503) {
                logger.info("Retry for service unavailable.");
                return RETRY_CODE_RETRY;
            }

            String errorCode = e.getErrorCode();
            // A request-expired code is retried even when its status is not 500, 502 or 503.
            if (ErrorCode.REQUEST_EXPIRED.equals(errorCode)) {
                logger.info("Retry for request expired.");
                return RETRY_CODE_RETRY;
            }
            return RETRY_CODE_THROW;
        }
        
        logger.debug("shouldRetry - not BceServiceException");
        return RETRY_CODE_THROW;
    }
    
	
}
