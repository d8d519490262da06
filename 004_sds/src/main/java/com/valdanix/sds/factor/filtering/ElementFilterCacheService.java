/*
 * Runs each incoming factor reading through a per-device filtering step that is backed by a short
 * Redis list. get copies the record into a DeviceFactorData, and addAndUpdate supplies getters and
 * a setter for that type. templateAddAndUpdate looks up the device's filter config, maps and
 * rounds the raw value into the corrected value, then hands off to handle. handle appends the
 * record to the list under the caller's key and keeps only the newest filterCachedSize entries.
 * Once the list is full, it runs the filter over their corrected values and writes each fixed
 * value back into its slot. The result lists the records whose corrected value was changed by
 * mapping or by the filter.
 */
package com.valdanix.sds.factor.filtering;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.primitives.Primitives;
import com.valdanix.sds.dto.CorrectDeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.factor.model.DeviceFilteringConfigModel;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.util.JsonValidator;
import com.valdanix.sds.util.RegionMapUtil;
import com.valdanix.util.number.NumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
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
 * 在redis缓存中存放待过滤的数据，不论是否通过过滤的数据，都将缓存，如果通过了过滤，则会缓存过滤修复后的数据，用于计算下一个值
 */
@Service
public class ElementFilterCacheService {

    /**
     * Used both for the list commands and for the MULTI/EXEC transactions in handle.
     */
    private StringRedisTemplate redisTemplate;
    /**
     * Length of the rolling window per key: handle trims the list to this many newest entries and
     * only filters once that many are cached.
     */
    private int filterCachedSize = 3;

    /**
     * Decimal places kept when rounding the mapped value, so 3.14159 becomes 3.14.
     */
    private int filterRoundScale = 2;
    private IFilter filter;
    private IDeviceFilteringConfigService deviceFilteringConfigService;
    private static final Logger logger = LoggerFactory.getLogger(ElementFilterCacheService.class);

    @Autowired
    public ElementFilterCacheService(StringRedisTemplate redisTemplate, IDeviceFilteringConfigService deviceFilteringConfigService, IFilter filter) {
        this.redisTemplate = redisTemplate;
        this.deviceFilteringConfigService = deviceFilteringConfigService;
        this.filter = filter;
    }

    /**
     * 返回空，意味着没有需要过滤的
     */
    public List<CorrectDeviceFactorValueTimeDto> get(String key, CorrectDeviceFactorValueTimeDto dto) {


        // Copies the incoming record into a DeviceFactorData, the type the cache and filter code
        // work on; the corrected value string is parsed into a Double through NumberUtil.
        DeviceFactorData data = new DeviceFactorData();
        data.setDeviceId(dto.getDeviceId());
        data.setAcquisitionDatetime(dto.getTime());
        data.setDeviceFactorCode(dto.getCode());
        data.setDeviceFactorName(dto.getName());
        data.setDeviceFactorValue(dto.getValue());
        data.setCorrectedFactorValue(NumberUtil.numberStringToDouble(dto.getCorrectValue()));

        List<DeviceFactorData> list = this.addAndUpdate(key, data);
        // An empty list from below, whether nothing needed filtering or nothing changed, turns
        // into null here, so callers see null and never an empty list.
        if (CollectionUtils.isEmpty(list)) {
            return null;
        }

        List<CorrectDeviceFactorValueTimeDto> resultList = Lists.newArrayList();
        // Converts each changed record back into the DTO form, carrying the corrected value that
        // mapping or the filter set.
        for (DeviceFactorData item : list) {
            resultList.add(
                    new CorrectDeviceFactorValueTimeDto(
                            item.getDeviceId(),
                            item.getAcquisitionDatetime(),
                            item.getDeviceFactorCode(),
                            item.getDeviceFactorName(),
                            item.getDeviceFactorValue(),
                            item.getCorrectedFactorValue()
                    )
            );
        }

        return resultList;
    }


    /**
     * Binds the DeviceFactorData getters and setter to the generic template, so the cache logic
     * does not depend on that type.
     */
    private List<DeviceFactorData> addAndUpdate(String key, DeviceFactorData factorData) {

        // A null raw value yields null here. A null result from convertDouble
        // makes the caller return an empty list.
        Function<DeviceFactorData, Double> originalValueExtractor = (DeviceFactorData data) -> {
            Object originalValue = data.getDeviceFactorValue();
            if (originalValue == null) {
                return null;
            }
            return NumberUtil.convertDouble(originalValue.toString());
        };

        Function<DeviceFactorData, String> deviceIdExtractor = DeviceFactorData::getDeviceId;
        Function<DeviceFactorData, String> factorCodeExtractor = DeviceFactorData::getDeviceFactorCode;

        BiConsumer<DeviceFactorData, Double> correctValueSetter = DeviceFactorData::setCorrectedFactorValue;
        Function<DeviceFactorData, Double> correctValueExtractor = DeviceFactorData::getCorrectedFactorValue;

        return templateAddAndUpdate(key, DeviceFactorData.class,
                factorData,
                deviceIdExtractor,
                DeviceFactorData::getAcquisitionDatetime,
                factorCodeExtractor,
                originalValueExtractor,
                correctValueExtractor,
                correctValueSetter);
    }


    /**
     * Returns an empty list when the raw value is missing, when the device has no filter config,
     * or when the checker says the factor is not filtered. Otherwise it sets the rounded corrected
     * value on data and passes on to handle.
     */
    private <T> List<T> templateAddAndUpdate(String key, Class<T> type, T data,
                                             Function<T, String> deviceIdExtractor,
                                             Function<T, Long> timestampExtractor,
                                             Function<T, String> factorCodeExtractor,
                                             Function<T, Double> originalValueExtractor,
                                             Function<T, Double> correctValueExtractor,
                                             BiConsumer<T, Double> correctValueSetter) {

        Double originalDoubleValue = originalValueExtractor.apply(data);
        if (originalDoubleValue == null) {
            return Collections.emptyList();
        }
        String deviceId = deviceIdExtractor.apply(data);
        String factorCode = factorCodeExtractor.apply(data);
        //首先检查是否需要过滤
        DeviceFilteringConfigModel model = this.deviceFilteringConfigService.getByDeviceId(deviceId);
        if (model == null) {
            logger.debug("No filter configuration found for deviceId: {}", deviceId);
            return Collections.emptyList();
        }

        // The checker is built from the device's config on each call and decides per factor code
        // whether this factor takes part.
        FilterChecker filterChecker = FilterChecker.newChecker(model);
        boolean shouldCheck = filterChecker.checkNeedFilter(factorCode);


        if (!shouldCheck) {
            return Collections.emptyList();
        }

        //缓存中放入的是修复过的数据
        Double sourceHigh = model.getSourceRegionHigh();
        Double sourceLow = model.getSourceRegionLow();
        Double targetHigh = model.getTargetRegionHigh();
        Double targetLow = model.getTargetRegionLow();

        // Passes the raw value, the configured source bounds and the target bounds to
        // RegionMapUtil.linerMap; after rounding, the result becomes the corrected value.
        double mappedValue = RegionMapUtil.linerMap(originalDoubleValue, sourceLow, sourceHigh,
                targetLow, targetHigh);
        // 进行四舍五入，保留指定位数的小数
        double roundValue = MathUtils.round(mappedValue, this.filterRoundScale);
        // 设置四舍五入后的校正值
        correctValueSetter.accept(data, roundValue);

        // Encoded after the setter runs, so the cached entry carries the rounded corrected value,
        // not the raw one.
        String encodedValue = this.encode(data);
        List<T> modifiedDataList = new LinkedList<>();

        // Compares the unrounded mapped value with the raw value. A record whose mapping leaves it
        // unchanged is still cached but is not reported as modified.
        if (mappedValue != (double) originalDoubleValue) {
            modifiedDataList.add(data);
        }


        return handle(key, type, timestampExtractor, modifiedDataList, correctValueExtractor, correctValueSetter, encodedValue, data);
    }

    /**
     * Runs all Redis work inside one SessionCallback, so the range reads, MULTI blocks and writes
     * share one connection; modifiedList is extended in place and returned.
     */
    private <T> List<T> handle(String key, Class<T> type, Function<T, Long> timestampExtractor, List<T> modifiedList, Function<T, Double> correctValueExtractor, BiConsumer<T, Double> correctValueSetter, String encodedValue, T data) {

        //考虑如果消息一致，则不进行操作
        return (List<T>) redisTemplate.execute(new SessionCallback<List<T>>() {

            @Override
            public List<T> execute(RedisOperations operations) throws DataAccessException {
                BoundListOperations<String, String> ops = operations.boundListOps(key);

                // Reads only the newest entry, at index -1, to compare timestamps.
                List<String> exists = ops.range(-1, -1);
                if (exists != null && exists.size() > 0) {

                    String text = exists.get(0);
                    T last = decode(text, type);
                    Long timestamp = timestampExtractor.apply(last);

                    // A record that is not newer than the newest cached one is neither pushed nor
                    // filtered. The list is returned as it stands, holding data only if its
                    // mapping changed it. Both timestamps are unboxed here, so neither may be
                    // null.
                    if (timestampExtractor.apply(data) <= timestamp) {
                        return modifiedList;
                    }
                }

                // Push and trim run as one transaction; with a window of 3, pushing d onto a, b, c
                // leaves b, c, d.
                operations.multi();
                ops.rightPush(encodedValue);
                ops.trim(-(filterCachedSize), -1);
                operations.exec();

                // Read after exec, because commands queued inside MULTI return no results. Fewer
                // than filterCachedSize entries means the window is not yet full, so nothing is
                // filtered.
                List<String> cachedList = ops.range(0, filterCachedSize - 1);
                if (cachedList == null || cachedList.size() < filterCachedSize) return modifiedList;
                ArrayList<T> cachedItems = cachedList.stream()
                        .map(cachedText -> decode(cachedText, type))
                        .collect(Collectors.toCollection(() -> new ArrayList<>(cachedList.size())));
                // Values are in list order, oldest first, so a FixedValue index points at the same
                // position in cachedItems and in the Redis list.
                ArrayList<Double> cachedValues = cachedItems.stream()
                        .map(correctValueExtractor)
                        .collect(Collectors.toCollection(() -> new ArrayList<>(cachedList.size())));

                //执行过滤
                FilterResult filterResult = filter.filter(cachedValues);
                // Each fixed value updates the decoded item, reports it as modified and overwrites
                // its slot with LSET, all in one transaction; in the b, c, d window an index of 1
                // rewrites c.
                operations.multi();
                while (filterResult.hasNextFixed()) {
                    FixedValue fixedValue = filterResult.nextFixed();
                    int index = fixedValue.getIndex();
                    T item = cachedItems.get(index);

                    correctValueSetter.accept(item, fixedValue.getValue());
                    modifiedList.add(item);

                    String encodedItem = encode(item);
                    ops.set(index, encodedItem);
                }
                operations.exec();

                return modifiedList;
            }
        });


    }


    /**
     * Primitives, wrappers and strings are stored as plain text, and any other object, such as
     * DeviceFactorData, is stored as fastjson JSON. null becomes the text null, which decode turns
     * back into null.
     */
    private String encode(Object obj) {
        if (obj == null) {
            return "null";
        }
        Class<?> clazz = obj.getClass();

        String value;
        if (clazz.isPrimitive()
                || Primitives.isWrapperType(clazz)
                || obj instanceof String) {
            value = String.valueOf(obj);
        } else {
            value = JSON.toJSONString(obj);
        }
        return value;
    }

    /**
     * Inverse of encode: the text null gives null, text that JsonValidator accepts is parsed as
     * clazz, and anything else is returned as the raw string cast to T.
     */
    private <T> T decode(String text, Class<T> clazz) {
        String nullString = "null";

        if (text == null || nullString.equals(text)) {
            return null;
        }

        JsonValidator jsonValidator = new JsonValidator();
        if (jsonValidator.validate(text)) {
            return JSON.parseObject(text, clazz);
        }
        return (T) text;
    }


}
