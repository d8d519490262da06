/*
 * Keeps each device's latest corrected factor values in the central cache as a hash under a key
 * from CentralCacheKeyUtil. Each field is a factor code, and each value is a JSON object with time
 * and value fields named by the two constants. Saves drop readings with an illegal time, read the
 * current hash once, and skip any code whose cached time is later. Only the surviving fields are
 * then written with putMapAll. Reads turn the hash back into FactorValueTimeDto lists for one
 * device or for several.
 */
package com.valdanix.sds.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.CorrectDeviceFactorDatasDto;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.util.CentralCacheKeyUtil;
import com.valdanix.util.redis.ICentralCacheService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SdsRealtimeService {

    private Logger logger = LoggerFactory.getLogger(SdsRealtimeService.class);
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * RealtimeRedisTransferMongo reads the same field names, so changing them changes the stored
     * format for both classes.
     */
    public static final String CACHE_FIELD_VALUE = "correctValue";
    public static final String CACHE_FIELD_TIME = "createDatetime";

    @Autowired
    protected ICentralCacheService ccs;

    /**
     * Returns null rather than an empty list when the device has no cached data.
     */
    public List<FactorValueTimeDto> get(String deviceId){
        Map<String, ?> map = getFromCcs(deviceId);
        if (MapUtils.isEmpty(map)){
            return null;
        }
        return getDtoList(map);
    }

    private List<FactorValueTimeDto> getDtoList(Map<String, ?> map){
        List<FactorValueTimeDto> dtoList = Lists.newArrayList();
        for (Map.Entry<String, ?> entry : map.entrySet()){
            @SuppressWarnings("unchecked")
            Map<String, Object> tvMap = (Map<String, Object>)entry.getValue();
            // The factor name is not cached, so it is always null here. The stored time has to
            // come back as a Long for the cast to succeed.
            dtoList.add(new FactorValueTimeDto((Long)tvMap.get(CACHE_FIELD_TIME),
                    entry.getKey(), null, tvMap.get(CACHE_FIELD_VALUE)));
        }
        return dtoList;
    }

    /**
     * Empty ids and devices without cached data are left out, so the result may have fewer keys
     * than the input array.
     */
    public Map<String, List<FactorValueTimeDto>> get(String[] deviceIds){
        Map<String, List<FactorValueTimeDto>> deviceMap = Maps.newHashMap();
        for (String deviceId : deviceIds){
            if (StringUtils.isEmpty(deviceId)){
                continue;
            }
            List<FactorValueTimeDto> deviceDataList = get(deviceId);
            if (CollectionUtils.isEmpty(deviceDataList)){
                continue;
            }
            deviceMap.put(deviceId, deviceDataList);
        }
        return deviceMap;
    }

    /**
     * Unlike the Mongo side, ties here go to the later list item (>=). A@5 followed by A@5 keeps
     * the second. Entries with an illegal time are dropped before they can compete.
     */
    public void save(String deviceId, List<CorrectDeviceFactorValueTimeDto> list) {
        /* 数据清洗 */
        Map<String, CorrectDeviceFactorValueTimeDto> newDataMap = Maps.newHashMap();
        for (CorrectDeviceFactorValueTimeDto item : list) {
        	if (!legalTime(item.getTime())) {
				continue;
			}
        	CorrectDeviceFactorValueTimeDto preDto = newDataMap.get(item.getCode());
			if (preDto == null) {
				newDataMap.put(item.getCode(), item);
			} else {
				if (item.getTime() >= preDto.getTime()) {
					newDataMap.put(item.getCode(), item);
				}
			}
		}
        
        String ccsKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);
        Map<String, ?> cachedMap = getFromCcs(deviceId);
        Map<String, String> ccsDataMap = Maps.newHashMap();
        
        /* 判断是否新旧数据并构造数据 */
        for (Map.Entry<String, CorrectDeviceFactorValueTimeDto> entry : newDataMap.entrySet()) {
        	CorrectDeviceFactorValueTimeDto vtDto = entry.getValue();
			// The comparison uses the snapshot read before the loop, not values written during
			// this call.
			if (!isNewTime(cachedMap, vtDto.getTime(), vtDto.getCode())) {
				continue;
			}
			Map<String, Object> tvMap = new HashMap<>(2);
	        tvMap.put(CACHE_FIELD_TIME, vtDto.getTime());
	        // The time is stored as a number and the value as text, so a null corrected value is
	        // stored as the string "null".
	        tvMap.put(CACHE_FIELD_VALUE, String.valueOf(vtDto.getCorrectValue()));
	        ccsDataMap.put(vtDto.getCode(), toJsonString(tvMap));
        }
        
        /* 覆盖保存 */
        if (MapUtils.isEmpty(ccsDataMap)) {
			return;
		}
        ccs.putMapAll(ccsKey, ccsDataMap);
	}

    /**
     * The whole batch shares one timestamp. If that timestamp is illegal, nothing is saved. Items
     * with the same code are not deduplicated, and the last one put into the HashMap wins.
     */
    public void save(CorrectDeviceFactorDatasDto dto) {
    	long beginTime = System.currentTimeMillis();
    	String deviceId = dto.getDeviceId();
        Long time = dto.getTime();
        if (!legalTime(time)) {
			return;
		}
        String ccsKey = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);
        Map<String, ?> cachedMap = getFromCcs(deviceId);
        Map<String, String> newDataMap = Maps.newHashMap();
        dto.getDataList().forEach(one -> {
        	if (!isNewTime(cachedMap, time, one.getCode())) {
				return;
			}
        	Map<String, Object> value = Maps.newHashMap();
			value.put(CACHE_FIELD_VALUE, String.valueOf(one.getCorrectValue()));
			value.put(CACHE_FIELD_TIME, time);
			newDataMap.put(one.getCode(), toJsonString(value));
		});
		if (MapUtils.isEmpty(newDataMap)) {
			return;
		}
		ccs.putMapAll(ccsKey, newDataMap);
		
		// The debug timing is logged only when something was written.
		logger.debug("save - sds save redis realtime end, redis cost:{}", System.currentTimeMillis() - beginTime);
    }
    
    /**
     * 判断是否是新数据 
     * @param cachedMap
     * @param time
     * @param code
     * @return
     */
    private boolean isNewTime(Map<String, ?> cachedMap, Long time, String code) {
    	// With no cached hash or no entry for the code, the reading always counts as new.
    	if (MapUtils.isEmpty(cachedMap)) {
    		return true;
    	}
    	Object timeVal = cachedMap.get(code);
    	if (timeVal == null) {
    		return true;
		}
    	@SuppressWarnings("unchecked")
		Map<String, Object> timeValMap = (Map<String, Object>)timeVal;
    	Long cachedTime = (Long)timeValMap.get(CACHE_FIELD_TIME);
    	// Equal times count as new, so a repeated timestamp overwrites the cached value. Every
    	// cached entry must carry a time, or unboxing the null cachedTime throws.
    	return time >= cachedTime;
    }

    private Map<String, ?> getFromCcs(String deviceId){
        String key = CentralCacheKeyUtil.getDeviceAttributeInfoKey(deviceId);
        return ccs.getAll(key, Map.class);
    }

    /**
     * If serialization fails, the map's toString text is stored instead, and that text is not
     * JSON.
     */
    private String toJsonString(Object value){
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            logger.error(e.toString(), e);
            return String.valueOf(value);
        }
    }
    
    /**
     * 是否合法的时间(毫秒)，最多允许超前当前时间8小时
     * @param time
     * @return
     */
    private boolean legalTime(Long time) {
		// The upper bound is now plus 8 × 3600 × 1000 = 28,800,000 ms, which fits in int
		// arithmetic. With now = 1,000,000,000,000 a time must be above zero and below
		// 1,000,028,800,000.
		return time != null && time > 0L && time < System.currentTimeMillis() + 8 * 3600 * 1000;
	}
}
