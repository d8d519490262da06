/*
 * Maps each incoming reading into a configured target range, keeps the latest few readings per key
 * in a Redis list and runs a smoothing filter over that window. It returns the records whose
 * corrected value was set or changed. The two public addAndUpdate overloads only supply accessors
 * for their record type to one generic template. The template reads the device's filtering config,
 * checks whether the factor is filtered, and maps and rounds the value. It then calls handle,
 * which appends to the Redis list, trims it to filterCachedSize and writes filter corrections back
 * at their list index. encode and decode convert records to and from the list's string entries.
 */
package com.valdanix.sds.filtering;

import com.alibaba.fastjson.JSON;
import com.google.common.primitives.Primitives;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.factor.filtering.FixedValue;
import com.valdanix.sds.model.mongo.DeviceDataModel;
import com.valdanix.sds.model.normal.DeviceFilteringConfigModel;
import com.valdanix.sds.service.IDeviceFilteringConfigService;
import com.valdanix.sds.util.JsonValidator;
import com.valdanix.util.number.NumberUtil;
import com.valdanix.sds.util.RegionMapUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.math.util.MathUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.SessionCallback;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Description: 设备数据缓存服务 单位数据过滤
 */
@Service("filteringElementFilterCacheService")
public class ElementFilterCacheService {
    private StringRedisTemplate redisTemplate;
    // 缓存大小
    private int filterCachedSize = 3;
    // 最终结果保留的小数位数
    private int filterRoundScale = 2;
    // 过滤实现类
    private IFilter filter;

    // 获取对应设备是否需要过滤
    private IDeviceFilteringConfigService deviceFilteringConfigService;

    @Autowired
    public ElementFilterCacheService(StringRedisTemplate redisTemplate, IDeviceFilteringConfigService deviceFilteringConfigService, IFilter filter) {
        this.redisTemplate = redisTemplate;
        this.deviceFilteringConfigService = deviceFilteringConfigService;
        this.filter = filter;
    }

    private final static Logger logger = LoggerFactory.getLogger(ElementFilterCacheService.class);

    /**
     * Works on the string-valued fields of a stored model, and the corrected value is written back
     * as text through Double.toString, so a rounded 12.5 is stored as "12.5".
     */
    public List<DeviceDataModel> addAndUpdate(String key, DeviceDataModel model) {
        Function<DeviceDataModel, Double> originalValueExtractor = d -> {
            String originalValue = d.getOriginalValue();
            return NumberUtil.convertDouble(originalValue);
        };
        Function<DeviceDataModel, String> deviceIdExtractor = DeviceDataModel::getDeviceId;
        Function<DeviceDataModel, String> factorCodeExtractor = DeviceDataModel::getFactorCode;
        BiConsumer<DeviceDataModel, Double> correctValueSetter = (d, v) -> d.setCorrectValue(Double.toString(v));
        Function<DeviceDataModel, Double> correctValueExtractor = d -> NumberUtil.convertDouble(d.getCorrectValue());
        return templateAddAndUpdate(key, DeviceDataModel.class, model, originalValueExtractor, deviceIdExtractor, factorCodeExtractor, correctValueSetter, correctValueExtractor, DeviceDataModel::getCreateDatetime);
    }

    /**
     * Unlike the model overload, a null factor value yields null here and so an empty result, and
     * the corrected value is stored and read directly as a Double.
     */
    public List<DeviceFactorData> addAndUpdate(String key, DeviceFactorData model) {
        Function<DeviceFactorData, Double> originalValueExtractor = d -> {
            Object originalValue = d.getDeviceFactorValue();
            if (originalValue == null) {
                return null;
            }
            return NumberUtil.convertDouble(originalValue.toString());
        };
        Function<DeviceFactorData, String> deviceIdExtractor = DeviceFactorData::getDeviceId;
        Function<DeviceFactorData, String> factorCodeExtractor = DeviceFactorData::getDeviceFactorCode;
        BiConsumer<DeviceFactorData, Double> correctValueSetter = DeviceFactorData::setCorrectedFactorValue;
        Function<DeviceFactorData, Double> correctValueExtractor = DeviceFactorData::getCorrectedFactorValue;
        return templateAddAndUpdate(key, DeviceFactorData.class, model, originalValueExtractor, deviceIdExtractor, factorCodeExtractor, correctValueSetter, correctValueExtractor, DeviceFactorData::getAcquisitionDatetime);
    }

    private <T> List<T> templateAddAndUpdate(String key, Class<T> type, T data, Function<T, Double> originalValueExtractor,
                                             Function<T, String> deviceIdExtractor, Function<T, String> factorCodeExtractor,
                                             BiConsumer<T, Double> correctValueSetter, Function<T, Double> correctValueExtractor,
                                             Function<T, Long> timestampExtractor) {

        // A null number here ends processing with an empty list before any config lookup or Redis
        // access.
        Double originalDoubleValue = originalValueExtractor.apply(data);

        if (originalDoubleValue == null) {
            return Collections.emptyList();
        }

        String deviceCode = deviceIdExtractor.apply(data);
        String factorCode = factorCodeExtractor.apply(data);

        // Devices with no filtering config are passed over: nothing is mapped, cached or returned.
        DeviceFilteringConfigModel filteringConfigModel = deviceFilteringConfigService.getByDeviceCode(deviceCode);

        if (filteringConfigModel == null) {
            logger.debug("No filter configuration found for device code: {}", deviceCode);
            return Collections.emptyList();
        }

        // A new checker is built from the config on each call.
        FilterChecker filterChecker = FilterChecker.newChecker(filteringConfigModel);
        boolean shouldCheck = filterChecker.checkNeedFilter(factorCode);

        if (!shouldCheck) {
            return Collections.emptyList();
        }


        Double sourceHigh = filteringConfigModel.getSourceRegionHigh();
        Double sourceLow = filteringConfigModel.getSourceRegionLow();
        Double targetHigh = filteringConfigModel.getTargetRegionHigh();
        Double targetLow = filteringConfigModel.getTargetRegionLow();
        // The unrounded mapped value is kept for the change test below, while only the value
        // rounded to filterRoundScale (2) places is stored on the record, so 5.4567 is stored as
        // 5.46.
        double mappedValue = RegionMapUtil.linerMap(originalDoubleValue, sourceLow, sourceHigh, targetLow, targetHigh);
        double roundValue = MathUtils.round(mappedValue, filterRoundScale);
        correctValueSetter.accept(data, roundValue);

        // Encoded after the corrected value is set, so the cached entry holds the mapped value
        // that the filter later reads.
        String encodedData = encode(data);

        List<T> modified = new LinkedList<>();
        // The record counts as modified when mapping changed the value. The test uses the
        // unrounded value, so a change that rounding later removes still counts.
        if (mappedValue != originalDoubleValue) {
            modified.add(data);
        }

        return handle(key, type, timestampExtractor, modified, correctValueExtractor, correctValueSetter, encodedData, data);
    }

    private <T> List<T> handle(String key, Class<T> type, Function<T, Long> timestampExtractor, List<T> modified, Function<T,
            Double> correctValueExtractor, BiConsumer<T, Double> correctValueSetter, String encodedData, T data) {
        // All Redis commands run in one SessionCallback so that multi and exec apply to the same
        // connection.
        return redisTemplate.execute(new SessionCallback<List<T>>() {
            @Override
            public List<T> execute(RedisOperations operations) throws DataAccessException {

                BoundListOperations<String, String> ops = operations.boundListOps(key);

                // Only the newest entry is read. A reading whose timestamp is not later than that
                // entry is not cached, though the mapped record is still returned if its value
                // changed.
                List<String> exists = ops.range(-1, -1);

                if (exists != null && exists.size() > 0) {
                    String text = exists.get(0);
                    T last = decode(text, type);
                    Long timestamp = timestampExtractor.apply(last);
                    if (timestampExtractor.apply(data) <= timestamp) {
                        return modified;
                    }
                }

                // Push and trim run in one transaction, which keeps the list at most
                // filterCachedSize (3) long: pushing a fourth reading drops the oldest.
                operations.multi();
                ops.rightPush(encodedData);
                ops.trim(-filterCachedSize, -1);
                operations.exec();

                // The filter runs only once the window is full; with fewer than three cached
                // readings only the mapping result is returned.
                List<String> cached = ops.range(0, filterCachedSize - 1);
                if (cached == null || cached.size() < filterCachedSize) {
                    return modified;
                }
                // Entries are decoded in list order, oldest first, so list positions line up with
                // the indexes the filter reports.
                ArrayList<T> cachedValues = cached.stream()
                        .map(d -> decode(d, type))
                        .collect(Collectors.toCollection(() -> new ArrayList<>(cached.size())));

                ArrayList<Double> values = cachedValues.stream()
                        .map(correctValueExtractor)
                        .collect(Collectors.toCollection(() -> new ArrayList<>(cached.size())));

                // The filter sees the corrected, mapped values, not the original readings.
                FilterResult filterResult = filter.filter(values);

                // Each fixed index gets its new corrected value on the cached record, which is
                // added to the result and overwritten in place in Redis, all in one transaction;
                // the fixed record may be the one just pushed.
                operations.multi();
                while (filterResult.hasNextFixed()) {
                    FixedValue fixedValue = filterResult.nextFixed();
                    int index = fixedValue.getIndex();
                    T cachedData = cachedValues.get(index);
                    correctValueSetter.accept(cachedData, fixedValue.getValue());
                    modified.add(cachedData);
                    String encodedValue = encode(cachedData);
                    ops.set(index, encodedValue);
                }
                operations.exec();
                return modified;
            }
        });
    }

    /**
     * Primitive wrappers and strings are stored as plain text and anything else as fastjson JSON.
     * Null is stored as the literal text null so that decode can reverse it.
     */
    String encode(Object obj) {
        if (obj == null) {
            return "null";
        }

        Class<?> clazz = obj.getClass();
        String value;
        if (clazz.isPrimitive() || Primitives.isWrapperType(clazz) || obj instanceof String) {
            value = String.valueOf(obj);
        } else {
            value = JSON.toJSONString(obj);
        }
        return value;
    }

    <T> T decode(String text, Class<T> clazz) {
        // Reverses encode. The text null gives null, text that the validator rejects as JSON is
        // returned as is through an unchecked cast, and JSON is parsed into the given class.
        String nullString = "null";
        if (text == null || nullString.equals(text)) {
            return null;
        }
        JsonValidator jsonValidator = new JsonValidator();
        if (!jsonValidator.validate(text)) {
            return (T) text;
        }
        return JSON.parseObject(text, clazz);
    }
}
