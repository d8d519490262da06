/*
 * Copies realtime factor values from Redis into the MongoDB store of OriginalSdsRealtimeService
 * once at startup, and only when sds.data.redis2Mongo.enabled is "true". It scans the keys that
 * match the prefix pattern and derives a device id from each one. Devices that already have a
 * Mongo document are skipped. For the rest it reads the device's cached hash through
 * ICentralCacheService, turns each field into a DeviceFactorData and saves them through
 * OriginalSdsRealtimeService. Exceptions are caught for each key and again around the whole run,
 * so a failure is logged and does not abort bean creation.
 */
package com.valdanix.sds.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.SdsRealTimeDataDto;
import com.valdanix.sds.util.CentralCacheKeyUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.PostConstruct;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.stereotype.Service;

/**
 * <p>Title: RealtimeRedisTransferMongo</p>
 * <p>Description: Redis 数据转换到数据库</p>
 */
@Service
@ConditionalOnProperty(name = "sds.data.redis2Mongo.enabled", havingValue = "true")
public class RealtimeRedisTransferMongo {
	
    private Logger logger = LoggerFactory.getLogger(RealtimeRedisTransferMongo.class);
    
    /** redis key前缀 dev:attr:* */
    private final static String keyPrefix = "dev:attr:*";
    
    @Autowired
    private RedisTemplate redisTemplate;
    
    @Autowired
    protected ICentralCacheService ccs;
    
    @Autowired
    private OriginalSdsRealtimeService originalSdsRealtimeService;

    
    @PostConstruct
    public void init(){
        long time = System.currentTimeMillis();
        try {
        	logger.info("realtime redis to Mongodb start");
        	run();
            logger.info("realtime redis to Mongodb  end, cost[{}]", System.currentTimeMillis() - time );
        } catch (Exception e) {
        	logger.error("realtime redis to Mongodb exception, cost[{}]", System.currentTimeMillis() - time, e);
        }
    }
    
    private void run() {
    	// The count is a per-iteration hint to Redis SCAN about how many keys to examine, not a
    	// limit on results. The cursor is read until the scan completes.
    	Set<String> keySet = scan(keyPrefix, 200000L);
        logger.info("scanAndShift - scan result, keySet size[{}]", keySet.size());
        if (isEmpty(keySet)) {
			return;
		}
        shift(keySet);
    }
    
    /**
     * 判断集合是否为空
     * @param coll
     * @return
     */
    public static boolean isEmpty(final Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }
    
    /**
     * 扫描redis key值
     * @param pattern
     * @param count
     * @return set：符合 pattern规则的key
     */
    public Set<String> scan(String pattern, long count) {
        long time = System.currentTimeMillis();
        // Keys are gathered into a HashSet because SCAN may return the same key more than once.
        // Raw key bytes are decoded as UTF-8.
        Set<String> keySet  = (Set<String>) redisTemplate.execute((RedisCallback<Set<String>>) connection -> {
            Set<String> set = new HashSet<>();
            ScanOptions scanOptions = ScanOptions.scanOptions().match(pattern).count(count).build();
            Cursor<byte[]> cursor = connection.scan(scanOptions);
            while (cursor.hasNext()){
                set.add(new String(cursor.next(), StandardCharsets.UTF_8));
            }
            return set;
        });
        logger.info("scanAndShift - cost[{}]", (System.currentTimeMillis() - time));
        return keySet;
    }

    private void shift(Set<String> keySet) {
        for (String key : keySet) {
			try {
				// Each key is handled on its own, so one malformed key is logged and the remaining
				// keys still transfer.
				shift0(key);
			} catch (Exception e) {
				logger.error("shift - key[{}] hit exception:"+e.toString(), key, e);
			}
		}
    }
    private void shift0(String key) {
    	// keyPrefix minus its trailing '*' is "dev:attr:", nine characters long, so a key such as
    	// "dev:attr:ABC12" gives the device id "ABC12".
    	String deviceId = key.substring(keyPrefix.length() - 1);
    	// A one-row query on page 0 checks whether the device already exists. Any existing
    	// document means the device is skipped, so Mongo data is never overwritten from the cache,
    	// and running the transfer again changes nothing for devices already copied.
    	QueryResult<SdsRealTimeDataDto> qr = originalSdsRealtimeService.getPage(
    			Collections.singletonList(deviceId), null, null, 0, 1);
    	if (qr != null && CollectionUtils.isNotEmpty(qr.getItems())) {
			logger.debug("shift0 - deviceId[{}] already existed", deviceId);
			return;
		}
    	redisTemplate.type(key);
        
    	Map<String, ?> deviceFactorAttrMap = get(deviceId);
        if (MapUtils.isEmpty(deviceFactorAttrMap)) {
			return;
		}
        List<DeviceFactorData> factorDataList = translateFromMap(deviceId, deviceFactorAttrMap);
        // translateFromMap gives every item the same deviceId, so this grouping yields a single
        // entry holding all of the device's factors.
        Map<String, List<DeviceFactorData>> map = this.groupByDevice(factorDataList, DeviceFactorData::getDeviceId);
        for (Map.Entry<String, List<DeviceFactorData>> entry : map.entrySet()) {
        	List<CorrectDeviceFactorValueTimeDto> dtoList = Lists.newArrayList();
        	for (DeviceFactorData item : entry.getValue()) {
        		// The cached value is already the corrected one, and Mongo keeps the corrected value.
        		dtoList.add(new CorrectDeviceFactorValueTimeDto(item.getDeviceId(), 
        				item.getAcquisitionDatetime(), item.getDeviceFactorCode(), item.getDeviceFactorName(),
        				item.getDeviceFactorValue(), item.getDeviceFactorValue()));
        	}
			// This save keeps the newest entry per code and refuses to replace newer stored
			// values.
			originalSdsRealtimeService.save(entry.getKey(), dtoList);
		}
        
    }
    
    /**
     * The cache key is built by CentralCacheKeyUtil from the device id, the same way
     * SdsRealtimeService builds it when writing.
     */
    public Map<String, ?> get(String deviceId){
        String key = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);
        return ccs.getAll(key, Map.class);
    }
    
    /**
     * Each hash field name is a factor code, and each value must be a map carrying the two fields
     * named by SdsRealtimeService's constants. The time must be a Long or the cast throws, and
     * shift then logs the key and moves on.
     */
    private List<DeviceFactorData> translateFromMap(String deviceId, Map<String, ?> deviceFactorAttrMap){
        List<DeviceFactorData> deviceFactorDataList = Lists.newArrayList();
        for (Map.Entry<String, ?> attribute : deviceFactorAttrMap.entrySet()){
            DeviceFactorData factorData = new DeviceFactorData();
            factorData.setDeviceId(deviceId);
            factorData.setDeviceFactorCode(attribute.getKey());
            @SuppressWarnings("unchecked")
            Map<String, Object> value = (Map<String, Object>)attribute.getValue();
            factorData.setDeviceFactorValue(value.get(SdsRealtimeService.CACHE_FIELD_VALUE));
            factorData.setAcquisitionDatetime((Long)(value.get(SdsRealtimeService.CACHE_FIELD_TIME)));
            deviceFactorDataList.add(factorData);
        }
        return deviceFactorDataList;
    }
    
    /**
     * 根据设备分组
     * @param list
     * @param deviceIdGetter
     * @return
     */
    private <T> Map<String, List<T>> groupByDevice(List<T> list, Function<T, String> deviceIdGetter) {
    	// Items keep their input order within each group. The order of the groups themselves is
    	// not defined, since a HashMap holds them.
    	Map<String, List<T>> map = Maps.newHashMap();
    	for (T item : list) {
    		String deviceId = deviceIdGetter.apply(item);
    		List<T> colList = map.computeIfAbsent(deviceId, k -> new ArrayList<>());
    		colList.add(item);
		}
    	return map;
    }
}
