/*
 * Reads and writes per-device factor time series in Baidu TSDB, and maps each factor code to a
 * TSDB field name through a Guava cache keyed by device type. Read paths all follow the same
 * steps: look up the device type, keep only the codes known for that type, and resolve each code
 * to a raw, numeric or filtered field. They then query the device type's metric tagged with the
 * deviceId and turn the rows into lists whose positions follow the code order. Paged reads first
 * count rows with a Count aggregate and then step through markers to skip earlier rows. Writes
 * check each record's time and value, build one to three datapoints per record, send them in
 * rate-limited batches and publish a saved event. The cache is created in init, so init must run
 * before any read or write.
 */
package com.valdanix.sds.dao.tsdb;

import com.valdanix.sds.tsdb.CountStopwatch;
import com.valdanix.sds.tsdb.TimeAndValueExtractor;
import com.valdanix.sds.tsdb.FieldType;
import com.alibaba.fastjson.JSON;
import com.baidubce.BceClientException;
import com.baidubce.BceServiceException;
import com.baidubce.ErrorCode;
import com.baidubce.http.DefaultRetryPolicy;
import com.baidubce.http.RetryPolicy;
import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Aggregator;
import com.baidubce.services.tsdb.model.Datapoint;
import com.baidubce.services.tsdb.model.Filters;
import com.baidubce.services.tsdb.model.Group;
import com.baidubce.services.tsdb.model.Query;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.services.tsdb.model.Result;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.RateLimiter;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.constant.TsdbConstant;
import com.valdanix.sds.dao.normal.IDeviceFactorRepository;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.listener.TsdbFactorDataSavedEvent;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.service.impl.DeviceFactorServiceImpl;
import com.valdanix.util.number.NumberUtil;
import com.valdanix.sds.util.TsdbNameUtil;
import com.valdanix.sds.util.TsdbUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.annotation.PostConstruct;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.apache.commons.lang3.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * Tsdb操作集合类
 */
public class TsdbDeviceFactorDataRepository implements ApplicationEventPublisherAware {
    private static final Logger logger = LoggerFactory.getLogger(TsdbDeviceFactorDataRepository.class);

    /**
     * The one client used for every query and write; it is protected, so subclasses share it.
     */
    protected TsdbClient tsdbClient;
    private IDeviceFactorRepository deviceFactorRepository;
    private IDeviceFilteringConfigService deviceFilteringConfigService;
    private ApplicationEventPublisher eventPublisher;
    /**
     * Permits per second come from limitedWriteRate, and every write takes one permit per
     * datapoint, so this caps datapoints per second rather than requests.
     */
    private final RateLimiter rateLimiter;

    /**
     * Read only by saveDataFactorData and retryIfNecessary, for the retry count and the delay
     * between tries.
     */
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();

    public TsdbDeviceFactorDataRepository(TsdbClient tsdbClient,
                                          IDeviceFactorRepository deviceFactorRepository,
                                          IDeviceFilteringConfigService deviceFilteringConfigService,
                                          DeviceFactorServiceImpl deviceFactorService,
                                          int limitedWriteRate){
        this.tsdbClient = tsdbClient;
        this.deviceFactorRepository = deviceFactorRepository;
        this.deviceFilteringConfigService = deviceFilteringConfigService;
        this.deviceFactorService = deviceFactorService;
        // Guava charges a large acquire to the caller that comes after it: with rate 5000, a first
        // batch of 10000 goes out at once and the next acquire then waits about two seconds.
        this.rateLimiter = RateLimiter.create(limitedWriteRate);
    }

    /**
     * Started when the object is built, bumped after each successful write call, and read by the
     * scheduled logging task in init.
     */
    private CountStopwatch countStopwatch = CountStopwatch.createStarted();

    /**
     * Largest list sent in one writeDatapoints call; larger lists are split by
     * doRateLimitWriteDatapoints.
     */
    private static final int TSDB_MAX_DATAPOINT_COUNT_PER_REQUEST  = 10000;

    @PostConstruct
    void init(){
        // Entries expire 300 seconds after they are loaded, so factors added to a device type
        // become visible within five minutes without an explicit invalidate; at most 100000 device
        // types are held.
        cache = CacheBuilder.newBuilder().expireAfterWrite(300, TimeUnit.SECONDS)
                .concurrencyLevel(16).maximumSize(100000).build(new CacheLoader<String, Map<String, String>>() {
            @Override
            public Map<String, String> load(String key) throws Exception {
                // The loader reads every factor of the device type and maps factorCode to a field
                // name built from the factor's id; if two models share a code, the later one in
                // the list wins.
                List<DeviceFactorModel> models = deviceFactorRepository.findByDeviceType(key);
                Map<String, String> map = Maps.newHashMap();
                // 將 factorCode 和原始的 field 连接起来
                for (DeviceFactorModel deviceFactorModel : models) {
                    map.put(deviceFactorModel.getFactorCode(), TsdbNameUtil.getFiled(deviceFactorModel.getId()));
                }
                return map;
            }
        });
        final NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(2);
        // A single daemon thread logs the write rate every 20 seconds, starting 60 seconds after
        // init; because it is a daemon it does not keep the JVM alive.
        new ScheduledThreadPoolExecutor(1, new BasicThreadFactory.Builder().namingPattern("TsdbUtils-schedule-pool-%d")
                .daemon(true).build()).scheduleAtFixedRate(()->{
            String msg = countStopwatch.printRate();
            logger.info("Write datapoint info: " + msg );
        },60, 20, TimeUnit.SECONDS);
    }

    /**
     * 获取设備因子的最后一个值
     * @param deviceId 設備ID
     * @param inputFactorCodes 因子code
     * @param endTime 结束时间
     */
    public List<DeviceFactorData> getLastDeviceFactorData(String deviceId, final List<String> inputFactorCodes, Long endTime) {
        // An unknown device gives an empty list here, while the other read methods go through
        // getDeviceType and throw instead.
        String deviceType = deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
        if (deviceType == null)
            return Collections.emptyList();

        // From here on, factorCodes and fields line up by index, and the value extractor below
        // relies on that.
        List<String> factorCodes = filterFactorCodes(deviceType, inputFactorCodes);

        // With isRaw false, each field is the filtered variant when the device has a filter or a
        // formula for the code, and the raw variant otherwise.
        List<String> fields = commonFieldsResolve(deviceId, deviceType, factorCodes, false);
        // A start of 0 makes the query cover the whole history; without endTime the range is open
        // at the end.
        Filters filters = new Filters().withAbsoluteStart(0L)
                .addTag(TAG_DEVICE_ID, deviceId);
        if (endTime != null) {
            filters.withAbsoluteEnd(endTime);
        }

        Query query = new Query();
        // A descending order with a limit of 1 asks for only the newest row in the range, carrying
        // one value per requested field.
        query.withMetric(TsdbNameUtil.getMetric(deviceType))
                .withFields(fields)
                .withTags(Collections.singletonList(TAG_DEVICE_ID))
                .withFilters(filters)
                .withLimit(1)
                .withOrder(SORT_DESC);

        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Collections.singletonList(query));
        // The extractor is sized by the field count; the lambda below treats idx as a position in
        // fields and factorCodes.
        ListResponseExtractor<DeviceFactorData> responseExtractor = new ListResponseExtractor<>(fields.size());
        TimeAndValueExtractor<DeviceFactorData> valueExtractor = (tav, idx) -> {
            // This guards against an index beyond the filtered code list, so a response with more
            // columns than codes yields null instead of throwing.
            if (factorCodes.size() <= idx) {
                return null;
            }

            String factorCode = factorCodes.get(idx);
            String field = fields.get(idx);

            if (field == null)
                return null;

            if (factorCode == null) {
                return null;
            }
            // A field with no value at the newest timestamp comes back null, and no
            // DeviceFactorData is built for it.
            Object value = getValue(tav, idx);
            if (value == null) {
                return null;
            }
            DeviceFactorData model = new DeviceFactorData();
            model.setDeviceId(deviceId);
            // The value is stored as text whatever its TSDB type, so a Double 12.5 becomes "12.5"
            // and a Long 3 becomes "3".
            model.setDeviceFactorValue(String.valueOf(value));
            model.setDeviceFactorCode(factorCode);
            model.setDeviceType(deviceType);
            model.setAcquisitionDatetime(tav.getTime());
            return model;
        };
        return responseExtractor.apply(response, valueExtractor);
    }

    /**
     * 过滤出该设备类型下存在的因子code
     */
    private List<String> filterFactorCodes(String deviceType, List<String > factorCodes){
        // Input order is kept, and a code is dropped when the cached map has no field for it or
        // maps it to an empty string; a null input list throws.
        List<String > existFactorCodes = new ArrayList<>();
        try {
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodes) {
                if(StringUtils.isEmpty(factorMap.get(factorCode))){
                    continue;
                }
                existFactorCodes.add(factorCode);
            }
        } catch (ExecutionException e) {
            logger.error("从缓存获取设备类型：" + deviceType + "的因子信息失败", e);
        }
        return existFactorCodes;
    }

    /**
     * Throws IllegalArgumentException for an unknown deviceId, so callers never receive null.
     */
    @NotNull
    private String getDeviceType(String deviceId) {
        String deviceType = deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
        if(deviceType == null) {
            throw new IllegalArgumentException("无相关的Device ID：" + deviceId);
        }
        return deviceType;
    }

    private static final String TAG_DEVICE_ID = "deviceId";
    private static final String SORT_DESC = "Desc";

    /**
     * Checks run in order null, double, long, and anything else is read as a string; the null
     * check must come first so that a missing cell is not read as a typed value.
     */
    private Object getValue(Group.TimeAndValue timeAndValue, int index){
        if(timeAndValue.isNull(index)){
            return null;
        }
        if(timeAndValue.isDouble(index)) {
            return timeAndValue.getDoubleValue(index);
        }
        if(timeAndValue.isLong(index)){
            return timeAndValue.getLongValue(index);
        }
        return timeAndValue.getStringValue(index);
    }

    /**
     * 平均值
     */
    public double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // The method reference fits TimeAndValueExtractor as (row, index) ->
        // row.getDoubleValue(index).
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Avg", extractor, false);
        return values.size() > 0 ? values.get(0) : 0;
    }

    /**
     * 最大值
     */
    public double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Max", extractor, false);
        return values.size() > 0 ? values.get(0) : 0;
    }

    /**
     * 最小值
     */
    public double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Min", extractor, false);
        return values.size() > 0 ? values.get(0) : 0;
    }

    /**
     * 总和
     */
    public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Sum", extractor, false);
        return values.size() > 0 ? values.get(0) : 0;
    }

    /**
     * 最大最小平均
     */
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        // Runs three separate aggregate queries and pairs them by position with the codes that
        // exist for the device type; the loop stops at the shortest list.
        List<DeviceFactorStatisticsData> statisticsData = new ArrayList<>(factorCodes.size());
        // Throws for an unknown device. Each commonAggregate call below repeats the same
        // filtering, so for codes [a, b, c] with b unknown, existFactorCodes is [a, c] and each
        // aggregate list holds the values for a and c in that order.
        List<String> existFactorCodes = filterFactorCodes(getDeviceType(deviceId), factorCodes);
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> mins = commonAggregate(deviceId, factorCodes, startTime, endTime, "Min", extractor, false);
        List<Double> maxs = commonAggregate(deviceId, factorCodes, startTime, endTime, "Max", extractor, false);
        List<Double> avgs = commonAggregate(deviceId, factorCodes, startTime, endTime, "Avg", extractor, false);

        for (int i = 0; i < existFactorCodes.size() && i < mins.size() && i < maxs.size() && i < avgs.size(); i++) {
            DeviceFactorStatisticsData deviceFactorStatisticsData = new DeviceFactorStatisticsData();
            deviceFactorStatisticsData.setAvgValue(avgs.get(i));
            deviceFactorStatisticsData.setFactorCode(existFactorCodes.get(i));
            deviceFactorStatisticsData.setMaxValue(maxs.get(i));
            deviceFactorStatisticsData.setMinValue(mins.get(i));
            statisticsData.add(deviceFactorStatisticsData);
        }
        return statisticsData;
    }

    /**
     * With isRaw true every field is RAW. Otherwise a code gets the FILTERED field when a filter
     * config exists for the device and code, or else when the cached DeviceFactor has a non-blank
     * formula; failing both it stays RAW.
     */
    private List<String> commonFieldsResolve(String deviceId,
                                             String deviceType,
                                             List<String> factorCodes,
                                             final boolean isRaw) {
        try {
            List<String> fields = Lists.newArrayListWithCapacity(factorCodes.size());
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodes) {
                String tsdbOriginField = factorMap.get(factorCode);

                boolean useFixed = !isRaw;
                if (useFixed) {
                    useFixed = deviceFilteringConfigService.getFilter(deviceId, factorCode) != null;
                }

                if (!isRaw && !useFixed) {
                    DeviceFactor deviceFactor = deviceFactorService.getCachedDeviceFactor(factorCode, deviceType);
                    if (deviceFactor != null) {
                        useFixed = StringUtils.hasText(deviceFactor.getFormula());
                    }
                }

                FieldType fieldType = useFixed ? FieldType.FILTERED : FieldType.RAW;
                String fieldName = fieldType.fieldName(tsdbOriginField);
                fields.add(fieldName);
            }
            return fields;
        } catch (ExecutionException e) {
            logger.error("获取factor codes异常", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Every field defaults to NUMERIC; FILTERED is used only when filtered is true and the device
     * has a filter config for that code.
     */
    private List<String> aggregateFieldsResolve(String deviceId, String deviceType, List<String> factorCodes, boolean filtered) {
        try {
            List<String> fields = Lists.newArrayListWithCapacity(factorCodes.size());
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodes) {
                String tsdbOriginField = factorMap.get(factorCode);
                FieldType fieldType = FieldType.NUMERIC;
                if (filtered) {
                    FieldType eval = deviceFilteringConfigService.getFilter(deviceId, factorCode) != null ?
                            FieldType.FILTERED : FieldType.NUMERIC;
                    fieldType = eval;
                }
                String fieldName = fieldType.fieldName(tsdbOriginField);
                fields.add(fieldName);
            }
            return fields;
        } catch (ExecutionException e) {
            logger.error("获取factor codes异常", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Emits two fields per code, a value field followed by its filtered field; queryDataValue
     * steps through values by two because of this pairing. For codes [a, b] the order is value(a),
     * filtered(a), value(b), filtered(b).
     */
    private List<String> getFields(String deviceType, List<String> factorCodes, boolean nonNumeric){
        try {
            List<String > fields = Lists.newLinkedList();
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodes) {
                String originalFactorCode = factorMap.get(factorCode);
                // The Count aggregator reads the raw string field, so non-numeric values are
                // counted as well; other aggregators read the base numeric field.
                String code = nonNumeric ? TsdbNameUtil.getRawFiled(originalFactorCode) : originalFactorCode;
                fields.add(code);
                String filteredField = TsdbNameUtil.getFilteredField(originalFactorCode);
                fields.add(filteredField);
            }
            return fields;
        } catch (ExecutionException e) {
            logger.error("获取factor codes异常", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the base field, or its raw-string variant when isRaw is true; when the cached map
     * lacks the code, the factor is looked up directly but the cache entry is left as it is.
     */
    private String getField(String deviceType, String factorCode,  boolean isRaw){
        try {
            Map<String, String> factorMap = cache.get(deviceType);
            String field = factorMap.get(factorCode);
            if(field == null){
                // 缓存失效了，重新查找
                DeviceFactorModel model = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
                field = TsdbNameUtil.getFiled(model.getId());
            }
            return isRaw ? TsdbNameUtil.getRawFiled(field) : field;
        } catch (ExecutionException e) {
            logger.error("获取factor codes异常", e);
            throw new RuntimeException(e);
        }
    }
    /**
     * Like getField, but it always returns the filtered variant and invalidates the device type's
     * cache entry on a miss, so the next cache.get reloads the full map.
     */
    private String getFilteredField(String deviceType, String factorCode){
        try {
            Map<String, String> factorMap = cache.get(deviceType);
            String field = factorMap.get(factorCode);
            if(field == null){
                cache.invalidate(deviceType);
                // 缓存失效了，重新查找
                DeviceFactorModel model = deviceFactorRepository.findByFactorCode(factorCode, deviceType, false);
                field = TsdbNameUtil.getFiled(model.getId());
            }
            return TsdbNameUtil.getFilteredField(field);
        } catch (ExecutionException e) {
            logger.error("获取factor codes异常", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Created in init and shared by all lookups; it maps device type to a map from factorCode to
     * field name.
     */
    private LoadingCache<String, Map<String , String>> cache;
    private DeviceFactorServiceImpl deviceFactorService;

    /**
     * Count pairs raw-string fields with filtered fields and returns the plain values; other
     * aggregators pair numeric fields with filtered fields and prefer the filtered results through
     * queryDataValue.
     */
    private <T> List<T> aggregate(String deviceId, final List<String> inputFactorCodes, long startTime, long endTime,
                                  boolean isRaw, String aggregatorName, Class<T> t) {
        String deviceType = getDeviceType(deviceId);
        List<String> factorCodes = filterFactorCodes(deviceType, inputFactorCodes);
        boolean notNumeric = Objects.equals(aggregatorName, "Count");
        final List<String> codes = getFields(deviceType, factorCodes, notNumeric);
        Query query = new Query().withMetric(TsdbNameUtil.getMetric(deviceType));
        // When no codes survive filtering, no fields are set and the query names only the metric.
        if (codes != null && codes.size() > 0) {
            query.withFields(codes);
        }
        // The end time is moved back one millisecond through getEndTimeForTimeRangeQuery, the same
        // as in every range query here.
        query.withFilters(new Filters().addTag(TAG_DEVICE_ID, deviceId)
                .withAbsoluteStart(startTime)
                .withAbsoluteEnd(getEndTimeForTimeRangeQuery(startTime, endTime))).addAggregator(new Aggregator().withName(aggregatorName));

        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Lists.newArrayList(query));
        return queryDataValue(response, t, !notNumeric);
    }

    /**
     * Unlike aggregate, this resolves one field per code through aggregateFieldsResolve and maps
     * each cell with the given extractor, so result positions follow the filtered code order.
     */
    private <T> List<T> commonAggregate(String deviceId,
                                  final List<String> inputFactorCodes,
                                  long startTime,
                                  long endTime,
                                  String aggregatorName,
                                  TimeAndValueExtractor<T> valueExtractor,
                                  boolean filtered) {
        String deviceType = getDeviceType(deviceId);
        List<String> factorCodes = filterFactorCodes(deviceType, inputFactorCodes);

        final List<String> codes = aggregateFieldsResolve(deviceId, deviceType, factorCodes, filtered);
        Query query = new Query().withMetric(TsdbNameUtil.getMetric(deviceType));
        if (codes != null && codes.size() > 0) {
            query.withFields(codes);
        }
        query.withFilters(new Filters().addTag(TAG_DEVICE_ID, deviceId)
                .withAbsoluteStart(startTime)
                .withAbsoluteEnd(getEndTimeForTimeRangeQuery(startTime, endTime))).addAggregator(new Aggregator().withName(aggregatorName));

        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Collections.singletonList(query));
        ListResponseExtractor<T> responseExtractor = new ListResponseExtractor<>(codes.size());
        return responseExtractor.apply(response, valueExtractor);
    }

    /**
     * Each row is walked in steps of two: an even index is the value field and the following odd
     * index is its filtered field. For Double, the row [5.0, null, 7.0, 6.5] gives values [5.0,
     * 7.0] and corrected [5.0, 6.5]; for Long and String only the even cells are read.
     */
    private <T> List<T> queryDataValue(QueryDatapointsResponse response, Class<T> t, boolean corrected) {
        List<T> values = Lists.newArrayList();
        List<T> correctedValues = Lists.newArrayList();
        for (Result result : response.getResults()) {
            for (Group group : result.getGroups()) {
                try {
                    List<Group.TimeAndValue> timeAndValues = group.getTimeAndValueList();
                    if (CollectionUtils.isEmpty(timeAndValues)) {
                        continue;
                    }
                    for (Group.TimeAndValue timeAndValue : timeAndValues) {
                        int size = timeAndValue.getValueLength();
                        // The step of 2 matches the value/filtered pairs produced by getFields.
                        Integer addNum = 2;
                        for (int i = 0; i < size; i = i + addNum) {
                            int correctedIndex = i + 1;
                            if(t.equals(Long.class)){
                                Long value = timeAndValue.getLongValue(i);
                                values.add((T) value);
                            }else if(t.equals(Double.class)){
                                Double value = timeAndValue.getDoubleValue(i);
                                values.add((T) value);

                                // A null filtered cell falls back to the unfiltered value at the
                                // same position, so both lists grow together.
                                boolean correctValueNulls = timeAndValue.isNull(correctedIndex);
                                if(!correctValueNulls){
                                    Double correctValue = timeAndValue.getDoubleValue(correctedIndex);
                                    correctedValues.add((T) correctValue);
                                }else{
                                    correctedValues.add((T) value);
                                }
                            }else if(t.equals(String.class)){
                                String value = timeAndValue.getStringValue(i);
                                values.add((T) value);
                            }else {
                                values.add((T)getValue(timeAndValue, i));
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("查询TSDB出现错误", e);
                    throw new RuntimeException(e);
                }
            }
        }

        // When any filtered value was found, only the filtered list is returned. An absent filtered
        // value is taken from the original, so its positions line up with the factor codes.
        if(corrected && correctedValues.size() != 0) {
            return correctedValues;
        }
        return values;
    }

    /**
     * Collects one timestamp per row, in the order the response returns them, from every result
     * and group.
     */
    private List<Long> queryTimeValue(QueryDatapointsResponse response) {
        List<Long> values = Lists.newArrayList();
        for (Result result : response.getResults()) {
            for (Group group : result.getGroups()) {
                try {
                    List<Group.TimeAndValue> timeAndValues = group.getTimeAndValueList();
                    if (CollectionUtils.isEmpty(timeAndValues)) {
                        continue;
                    }
                    for (Group.TimeAndValue timeAndValue : timeAndValues) {
                        values.add(timeAndValue.getTime());
                    }
                } catch (Exception e) {
                    logger.error("查询TSDB出现错误", e);
                    throw new RuntimeException(e);
                }
            }
        }

        return values;
    }

    /**
     * Upper bound on page size in the paged queryHistory.
     */
    private static final int MAX_LIMIT = 999999;

    /**
     * Takes the largest per-field count, not the sum, skipping nulls. For counts [120, 0, 80, 80]
     * across two code pairs the result is 120, and an empty or null list gives 0.
     */
    private long getCountValue(List<Long> values) {
        if (values == null || values.size() == 0)
            return 0;
        long count = 0;
        for (Long value : values) {
            if (value == null)
                continue;
            count = count > value ? count : value;
        }
        return count;
    }

    /**
     * 统计个数
     */
    public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        List<Long> values = aggregate(deviceId, Lists.newArrayList(factorCode), startTime, endTime, true, "Count", Long.class);
        return getCountValue(values);
    }

    /**
     * 查询最小值
     */
    public double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        List<Double> values = aggregate(deviceId, Lists.newArrayList(factorCode), startTime, endTime, false, "Min", Double.class);
        return values.size() > 0 ? values.get(0) : 0;
    }

    /**
     * 查询最大值
     */
    public double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        List<Double> values = aggregate(deviceId, Lists.newArrayList(factorCode), startTime, endTime, false, "Max", Double.class);
        return values.size() > 0 ? values.get(0) : 0;
    }

    /**
     * Writes stamped before this many epoch milliseconds are logged and dropped in both save
     * paths.
     */
    private static final long MIN_MILLIS = 1420041600000L;

    /**
     *
     * 分页查询历史数据的时间
     *
     * @param deviceId 设备ID
     * @param factorCodes 因子Code
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public QueryResult<Long> queryHistoryTime(String deviceId, List<String> factorCodes,
                                              long startTime, long endTime, boolean isRaw, Integer pageNo,
                                              Integer pageSize, final String sort) {
        // A null pageNo or pageSize throws on unboxing; pageSize is not capped at MAX_LIMIT here.
        Assert.isTrue(pageNo >= 1, "PageNo should be start with 1");
        String deviceType = getDeviceType(deviceId);
        List<String> existFactorCodes = filterFactorCodes(deviceType, factorCodes);
        String order = TsdbConstant.Sort.getOrder(sort);
        // With pageNo 3 and pageSize 50, skip is 100; if the count is 100 or less, an empty page
        // comes back with the count, and no marker walk runs.
        int skip = (pageNo - 1) * pageSize;
        Long count = countHistory(deviceId, existFactorCodes, startTime, endTime, isRaw);
        if (skip >= count)
            return new QueryResult(new ArrayList<>(), count);

        // Two separate queries are built because queryMaker overwrites marker, limit and order on
        // the query it is given.
        final Query markerQuery = buildBaseQuery(deviceId, startTime, endTime, deviceType, existFactorCodes, isRaw);

        String marker = queryMaker(markerQuery, skip, order);
        final Query query = buildBaseQuery(deviceId, startTime, endTime, deviceType, existFactorCodes, isRaw);
        query.withLimit(pageSize);
        query.withMarker(marker);
        query.setOrder(order);

        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Lists.newArrayList(query));
        return new QueryResult<>(queryTimeValue(response), count);
    }

    /**
     * 分页查询历史数据，并在结果中按页码截取
     */
    public QueryResult<DeviceFactorData> deformQueryHistory(String deviceId, List<String> factorCodes,
                                                            long startTime, long endTime, boolean isRaw, int pageNo,
                                                            int pageSize, String sort) {
        // Fetches the first pageNo * pageSize rows as one page and slices them here. For pageNo 3
        // and pageSize 20, 60 rows are requested and [40, 60) is returned; if only 45 come back
        // the slice is [40, 45), and fewer than 40 give an empty list.
        QueryResult<DeviceFactorData> queryResult = queryHistory(deviceId, factorCodes, startTime, endTime,
                isRaw, 1, pageNo * pageSize, sort);
        List<DeviceFactorData> values = queryResult.getItems() == null ? new ArrayList<>() : queryResult.getItems();
        int startIndex = (pageNo - 1) * pageSize  > values.size() ? values.size() : (pageNo - 1) * pageSize;
        int endIndex = pageNo * pageSize  > values.size() ? values.size() : pageNo * pageSize;
        return new QueryResult<DeviceFactorData>(values.subList(startIndex,endIndex),queryResult.getRowCount());
    }

    /**
     *
     * 全量查询历史数据
     *
     * @param deviceId 设备ID
     * @param factorCodes 因子Code
     * @param startTime 开始时间
     * @param endTime 结束时间
     */
    public QueryResult<DeviceFactorData> queryHistory(String deviceId, List<String> factorCodes,
                                                      long startTime, long endTime, boolean isRaw, final String inputSort) {
        String deviceType = getDeviceType(deviceId);
        List<String> existsFactorCodes = filterFactorCodes(deviceType, factorCodes);
        String sort = TsdbConstant.Sort.getOrder(inputSort);

        final Query query = buildBaseQuery(deviceId, startTime, endTime, deviceType, existsFactorCodes, isRaw);
        query.setOrder(sort);
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Lists.newArrayList(query));
        List<DeviceFactorData> factorDataList = parseFactorData(deviceId, existsFactorCodes, deviceType, response);
        return new QueryResult<>(factorDataList, (long)factorDataList.size());
    }

    /**
     * Cell i is labelled with factorCodes.get(i), so the response columns must follow the filtered
     * code order; a null cell is stored as a null value.
     */
    private List<DeviceFactorData> parseFactorData(String deviceId, List<String> factorCodes, String deviceType, QueryDatapointsResponse response) {
        ListResponseExtractor<DeviceFactorData> responseExtractor = new ListResponseExtractor<>(factorCodes.size());

        TimeAndValueExtractor<DeviceFactorData> valueExtractor = (tav, i) -> {
            Object value = getValue(tav, i);
            String factorCode = factorCodes.get(i);
            DeviceFactorData model = new DeviceFactorData();
            model.setDeviceType(deviceType);
            model.setDeviceId(deviceId);
            model.setDeviceFactorCode(factorCode);
            model.setAcquisitionDatetime(tav.getTime());
            model.setDeviceFactorValue(value);
            return model;
        };
        return responseExtractor.apply(response, valueExtractor);
    }

    /**
     * Returns the cell as a double when present; otherwise it parses defaultValue's text through
     * NumberUtil, and returns null when neither gives a number.
     */
    private Double correctValue(Group.TimeAndValue timeAndValue, int index, Object defaultValue) {
        boolean nullable = timeAndValue.isNull(index);
        if(!nullable) {
            return timeAndValue.getDoubleValue(index);
        }else if (defaultValue != null){
            Double original = NumberUtil.convertDouble(defaultValue.toString());
            if(original != null){
                return original;
            }
        }
        return null;
    }


    /**
     *
     * 分页查询历史数据
     *
     */
    public QueryResult<DeviceFactorData> queryHistory(String deviceId,
                                                      final List<String> inputFactorCodes, long startTime, long endTime,
                                                      boolean isRaw, int pageNo,
                                                      final int inputPageSize, final String iSort) {
        // An empty or inverted range returns no rows and a count of 0 before any lookup, so an
        // unknown device does not throw in that case.
        if (startTime >= endTime) {
            return new QueryResult<>(Collections.<DeviceFactorData>emptyList(), 0L);
        }

        if (pageNo < 1) {
            throw new DeviceFactorDataException("分页页码起始从1开始");
        }

        // Page sizes above MAX_LIMIT are cut to it, which also limits how many rows
        // deformQueryHistory can slice from.
        int pageSize = inputPageSize;
        if (pageSize > MAX_LIMIT) {
            pageSize = MAX_LIMIT;
        }

        String deviceType = getDeviceType(deviceId);
        List<String> factorCodes = filterFactorCodes(deviceType, inputFactorCodes);
        String sort = TsdbConstant.Sort.getOrder(iSort);

        // The skip is reached through the marker walk in queryMaker, so a deep page costs one
        // extra request for every 20000 skipped rows.
        int skip = (pageNo - 1) * pageSize;
        Long count = countHistory(deviceId, factorCodes, startTime, endTime, isRaw);
        if (skip >= count) {
            return new QueryResult<>(new ArrayList<>(), count);
        }

        final Query markerQuery = buildBaseQuery(deviceId, startTime, endTime, deviceType, factorCodes, isRaw);

        String marker = queryMaker(markerQuery, skip, sort);
        final Query query = buildBaseQuery(deviceId, startTime, endTime, deviceType, factorCodes, isRaw);
        query.withLimit(pageSize);
        query.withMarker(marker);
        query.setOrder(sort);

        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Lists.newArrayList(query));
        return new QueryResult<>(parseFactorData(deviceId, factorCodes, deviceType, response), count);
    }

    /**
     * Builds the range query for one device with fields from commonFieldsResolve; callers add
     * limit, marker and order on top.
     */
    private Query buildBaseQuery(String deviceId,
                                 long startTime,
                                 long endTime,
                                 String deviceType,
                                 List<String> factorCodes,
                                 boolean isRaw) {
        Query query = new Query().withMetric(TsdbNameUtil.getMetric(deviceType));
        final List<String> codes = commonFieldsResolve(deviceId, deviceType, factorCodes, isRaw);
        if (codes != null && codes.size() > 0) {
            query.withFields(codes);
        }

        //返回结果 只会有一个group, 即指定的deviceId
        query.withFilters(new Filters().addTag(TAG_DEVICE_ID, deviceId)
                .withAbsoluteStart(startTime)
                .withAbsoluteEnd(getEndTimeForTimeRangeQuery(startTime, endTime)));
        return query;
    }

    /**
     * Moves the end back one millisecond, so 2000 becomes 1999 and a point stamped at exactly
     * endTime is left out; an end of 0 or below is passed through unchanged.
     */
    private long getEndTimeForTimeRangeQuery(long startTime, long endTime) {
        return endTime > 0 ? endTime - 1 : endTime;
    }

    /**
     * The most rows walked by one marker request during a skip.
     */
    private static final int SKIP_STEP = 20000;
    /**
     * Walks the skip in chunks of SKIP_STEP and keeps only each response's next marker. A skip of
     * 45000 gives remaining 5000 and three steps of 20000, 20000 and 5000; a skip of 40000 gives
     * two steps of 20000; a skip of 0 returns null so the page starts at the first row.
     */
    private String queryMaker(Query query, int skip, String order) {
        if (skip == 0)
            return null;
        int remaining = skip % SKIP_STEP;
        int count = remaining == 0 ? skip / SKIP_STEP : skip / SKIP_STEP + 1;
        String marker = null;
        for (int i = 0; i < count; i++) {
            if (i == count - 1 && remaining != 0) {
                marker = queryMaker(query, marker, remaining, order);
            } else {
                marker = queryMaker(query, marker, SKIP_STEP, order);
            }
        }
        return marker;
    }

    /**
     * Mutates the shared query, which is why callers hand it a query built only for the marker
     * walk.
     */
    private String queryMaker(Query query, String marker, int limit, String order) {
        query.setMarker(marker);
        query.setLimit(limit);
        query.setOrder(order);
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Arrays.asList(query));
        return getMarker(response);
    }

    /**
     * Only the first result is read, and null comes back when there are none.
     */
    private String getMarker(QueryDatapointsResponse response) {
        for (Result result : response.getResults()) {
            return result.getNextMarker();
        }
        return null;
    }
    /**
     * 查询条数
     */
    public Long countHistory(String deviceId, List<String> factorCodes, long startTime, long endTime, boolean isRaw) {
        List<Long> values = aggregate(deviceId, factorCodes, startTime, endTime, isRaw, "Count", Long.class);
        return getCountValue(values);
    }

    /**
     * Returns the raw counts, two per code in value/filtered order, without reducing them.
     */
    public List<Long> countEachHistory(String deviceId, List<String> factorCodes, long startTime, long endTime, boolean isRaw) {
        return aggregate(deviceId, factorCodes, startTime, endTime, isRaw, "Count", Long.class);
    }

    public Long countHistoryByGroup(String deviceId, List<String> factorCodes, long startTime, long endTime, boolean isRaw) {
        return countHistory(deviceId, factorCodes, startTime, endTime, isRaw);
    }

    public Long countHistoryNew(String deviceId, List<String> factorCodes, long startTime, long endTime, boolean isRaw){
        return countHistory(deviceId, factorCodes, startTime, endTime, isRaw);
    }

    /**
     * Applies the same time and null checks as toDataPoints, but writes only the filtered field
     * with the corrected value; no retry is tried and no saved event is published.
     */
    public void saveFilteredFactorData(List<DeviceFactorData> data) {
        if(data.size() == 0) {
            return;
        }
        final List<Datapoint> datapoints = Lists.newArrayListWithCapacity(data.size());
        for (DeviceFactorData model : data) {
            final Long time = model.getAcquisitionDatetime();
            if(time == null || time < 0) {
                logger.warn("Illegal time value {} for data: {}", time, JSON.toJSONString(model));
                continue;
            }
            if (time < MIN_MILLIS) {
                logger.warn("[Ignore] datetime {} too early for data: {}", DateFormatUtils.ISO_DATETIME_FORMAT.format(time),
                        JSON.toJSONString(model));
                continue;
            }
            if (time > currentMillisSupplier.get() + MAX_FUTURE_EXCEED_MS) {
                logger.warn("[Ignore] datetime {} too future for data: {}", DateFormatUtils.ISO_DATETIME_FORMAT.format(time),
                        JSON.toJSONString(model));
                continue;
            }

            Object value = model.getDeviceFactorValue();
            if (value == null) {
                logger.warn("Nullable value for data: {}", JSON.toJSONString(model, true));
                continue;
            }
            String metric = TsdbNameUtil.getMetric(model.getDeviceType());
            // A code missing from the cache invalidates the device type's entry before the direct
            // lookup in getFilteredField.
            String filteredField = getFilteredField(model.getDeviceType(), model.getDeviceFactorCode());
            Datapoint datapoint = new Datapoint();
            datapoint.setMetric(metric);
            datapoint.setField(filteredField);
            datapoint.addTag("deviceId", model.getDeviceId());
            datapoint.addDoubleValue(time, model.getCorrectedFactorValue());
            datapoints.add(datapoint);
        }

        if(datapoints.size() > 0){
            doRateLimitWriteDatapoints(datapoints);
        }
    }

    /**
     * On success a TsdbFactorDataSavedEvent is published with the full input. On failure the write
     * is retried up to the policy's maximum; the original exception is rethrown when retries run
     * out or are refused.
     */
    public void saveDataFactorData(List<DeviceFactorData> data) {

        final List<Datapoint> datapoints = Lists.newLinkedList();
        try {
            for (DeviceFactorData model : data) {
                toDataPoints(datapoints, model);
            }
            int size = datapoints.size();
            // When every record is rejected, nothing is written and no event is published.
            if(size == 0){
                logger.warn("Empty datapoints");
                return;
            }

            doRateLimitWriteDatapoints(datapoints);
        } catch (Exception e) {
            logger.error("Saving datapoints error", e);

            // Hands the exception, the input and the built datapoints to
            // TsdbUtils.exceptionAnalyze before any retry.
            TsdbUtils.exceptionAnalyze(e, data, datapoints);

            // retryIfNecessary returns 0 on success, 1 for a failure worth another try, and 2 to
            // give up. Each retry resends the whole datapoint list, including batches already
            // written before the failure.
            for (int i = 1; i <= retryPolicy.getMaxErrorRetry(); i++) {
                logger.info("Try to retry, current retry times {}", i);
                int indicate = retryIfNecessary(e, datapoints, i);
                if (indicate == 0) {
                    logger.debug("Retry successfully, retried times {}", i);
                    eventPublisher.publishEvent(new TsdbFactorDataSavedEvent(data));
                    return;
                } else if (indicate == 1) {
                    logger.debug("Error happens again, retry again, retried times {}", i);
                    continue;
                }else{
                    logger.debug("Exception will throw anyway, retried times {}", i);
                    throw e;
                }
            }
            throw e;
        }
        eventPublisher.publishEvent(new TsdbFactorDataSavedEvent(data));
    }

    /**
     * Only BceClientException is retried. The delay is always computed from the first exception,
     * and a non-positive delay means the policy declines another try.
     */
    private int retryIfNecessary(Exception e, List<Datapoint> datapoints, final int retried){
        if(e instanceof BceClientException){
            BceClientException bce = (BceClientException)e;
            long nextRetryInMillis = retryPolicy.getDelayBeforeNextRetryInMillis(bce, retried);
            if (nextRetryInMillis <= 0) {
                return 2;
            }

            try {
                TimeUnit.MILLISECONDS.sleep(nextRetryInMillis);
            } catch (InterruptedException e1) {
                // An interrupted sleep is turned into a BceClientException, which leaves the retry
                // loop.
                throw new BceClientException("Delay retry interrupted");
            }

            try {
                doRateLimitWriteDatapoints(datapoints);
                return 0;
            } catch (Exception ae) {
                logger.info("fail to retry {} times, caused by {}", retried, ae.getMessage());
                boolean shouldRetry = shouldRetry(ae);
                if(shouldRetry){
                    return 1;
                }
                return 2;
            }
        }
        return 2;
    }

    /**
     * Retries on an IOException cause, on HTTP 500, 502 or 503, and on the request-expired error
     * code; anything else stops the retries.
     */
    private boolean shouldRetry(Exception exception) {
        if (exception.getCause() instanceof IOException) {
            logger.debug("Retry for IOException.");
            return true;
        }

        if (exception instanceof BceServiceException) {
            BceServiceException e = (BceServiceException) exception;
            if (e.getStatusCode() == 500) {
                logger.debug("Retry for internal server error.");
                return true;
            }
            if (e.getStatusCode() == 502) {
                logger.debug("Retry for bad gateway.");
                return true;
            }
            if (e.getStatusCode() == 503) {
                logger.debug("Retry for service unavailable.");
                return true;
            }

            String errorCode = e.getErrorCode();
            if (ErrorCode.REQUEST_EXPIRED.equals(errorCode)) {
                logger.debug("Retry for request expired.");
                return true;
            }
        }

        return false;
    }

    /**
     * Each write call first takes one permit per datapoint and bumps the stopwatch only after the
     * call returns. A list of 25000 is sent as 10000, 10000 and 5000, and a failure in a later
     * batch leaves the earlier batches written.
     */
    private void doRateLimitWriteDatapoints(final List<Datapoint> datapoints){
        int totalSize = datapoints.size();
        if(totalSize <= TSDB_MAX_DATAPOINT_COUNT_PER_REQUEST){

            rateLimiter.acquire(totalSize);
            tsdbClient.writeDatapoints(datapoints);
            countStopwatch.increment(totalSize);
        }else{
            List<List<Datapoint>> partitions = Lists.partition(datapoints, TSDB_MAX_DATAPOINT_COUNT_PER_REQUEST);
            for (List<Datapoint> partition : partitions) {
                int batchSize = partition.size();
                rateLimiter.acquire(batchSize);
                tsdbClient.writeDatapoints(partition);
                countStopwatch.increment(batchSize);
            }
        }
    }

    /**
     * Timestamps more than four days ahead of the current clock are rejected on write.
     */
    private static final long MAX_FUTURE_EXCEED_MS = TimeUnit.DAYS.toMillis(4);
    /**
     * Read on every time check, so replacing it moves the future limit.
     */
    private Supplier<Long> currentMillisSupplier = System::currentTimeMillis;
    /**
     * Rejects records with a missing, negative, too early or too far future time, or a null value.
     * A valid record then yields a numeric point when the value converts to double, a filtered
     * point when a corrected value is present, and a raw string point, added in that order.
     */
    private void toDataPoints(List<Datapoint> datapoints, DeviceFactorData model) {
        final Long time = model.getAcquisitionDatetime();
        if(time == null || time < 0) {
            logger.warn("Illegal time value {} for data: {}", time, JSON.toJSONString(model));
            return;
        }

        if (time < MIN_MILLIS) {
            logger.warn("[Ignore] datetime {} too early for data: {}", DateFormatUtils.ISO_DATETIME_FORMAT.format(time),
                    JSON.toJSONString(model));
            return;
        }

        if (time > currentMillisSupplier.get() + MAX_FUTURE_EXCEED_MS) {
            logger.warn("[Ignore] datetime {} too future for data: {}", DateFormatUtils.ISO_DATETIME_FORMAT.format(time),
                    JSON.toJSONString(model));
            return;
        }

        Object value = model.getDeviceFactorValue();
        if (value == null) {
            logger.warn("Nullable value for data: {}", JSON.toJSONString(model, true));
            return;
        }
        String metric = TsdbNameUtil.getMetric(model.getDeviceType());
        // getField falls back to a direct repository lookup when the cache has no field for the
        // code.
        String field = getField(model.getDeviceType(), model.getDeviceFactorCode(), false);

        Datapoint datapoint = new Datapoint();
        datapoint.setMetric(metric);
        datapoint.setField(field);
        datapoint.addTag("deviceId", model.getDeviceId());
        boolean appended = appendDoubleToDatapoint(datapoint, model);
        if(appended){
            datapoints.add(datapoint);
        }

        // An empty string stops here, so neither the filtered nor the raw point is written even
        // when a corrected value exists.
        if(Objects.equals("", model.getDeviceFactorValue())){
            logger.debug("Empty string value, cannot append to TSDB");
            return;
        }
        Datapoint rawDataPoint = new Datapoint();
        rawDataPoint.setMetric(metric);
        rawDataPoint.setField(TsdbNameUtil.getRawFiled(field));
        rawDataPoint.addTag("deviceId", model.getDeviceId());
        // The raw point keeps the original text, so a value like "abc" that cannot become a double
        // is still stored.
        rawDataPoint.addStringValue(time, String.valueOf(value));

        if(model.getCorrectedFactorValue() != null){
            Datapoint correctedDatapoint = new Datapoint();
            correctedDatapoint.setMetric(metric);
            correctedDatapoint.setField(TsdbNameUtil.getFilteredField(field));
            correctedDatapoint.addTag("deviceId", model.getDeviceId());
            correctedDatapoint.addDoubleValue(time, model.getCorrectedFactorValue());
            datapoints.add(correctedDatapoint);
        }

        datapoints.add(rawDataPoint);
    }

    /**
     * Protected so subclasses can change how a value becomes a number. It returns false for a null
     * value, an empty string or the text "NaN", and true only after a double is added at the
     * acquisition time.
     */
    protected boolean appendDoubleToDatapoint(Datapoint datapoint, DeviceFactorData model){
        String deviceId = model.getDeviceId();
        String deviceType = model.getDeviceType();
        String factorCode = model.getDeviceFactorCode();
        Object value = model.getDeviceFactorValue();
        Long time = model.getAcquisitionDatetime();
        if(value == null){
            logger.debug("Nullable value: {}", JSON.toJSONString(model));
            return false;
        }

        if(Objects.equals("", value)){
            logger.debug("Empty string value: {}", JSON.toJSONString(model));
            return false;
        }

        String nan = "NaN";
        String alt = "ALXTT";
        if(Objects.equals(nan, value)){
            logger.warn("NaN value: {}", JSON.toJSONString(model));
            return false;
        }

        // For this device type, anything from "//" on is removed before conversion.
        if(Objects.equals(alt, deviceType)){
            value = removeDoubleSplashComments(value);
        }

        // Conversion is left to TsdbUtils.tryConvertToDouble; a null result means the value is not
        // written as a number.
        Double convertedDouble = TsdbUtils.tryConvertToDouble(factorCode, value);

        if(convertedDouble != null) {
            datapoint.addDoubleValue(time, convertedDouble);
            return true;
        }
        return false;
    }

    /**
     * Writes the value's String.valueOf text at the acquisition time.
     */
    private void addStringValue(Datapoint datapoint, DeviceFactorData model) {
        Object value = model.getDeviceFactorValue();
        Long time = model.getAcquisitionDatetime();
        datapoint.addStringValue(time, String.valueOf(value));
    }

    /**
     * Only strings are changed: "12.5 // note" becomes "12.5" and "//x" becomes "", which then
     * fails conversion; other types and strings without "//" are returned as they are.
     */
    static Object removeDoubleSplashComments(Object value){
        if(value instanceof String) {
            String valStr = (String) value;
            int indexOfDoubleSplash = valStr.indexOf("//");
            if (indexOfDoubleSplash >= 0) {
                String trim = valStr.substring(0, indexOfDoubleSplash).trim();
                logger.info("value of {} contains //, result as {}", valStr, trim);
                return trim;
            }
        }
        return value;
    }

    /**
     * Called by Spring because the class implements ApplicationEventPublisherAware;
     * saveDataFactorData needs this publisher to be set before it publishes.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.eventPublisher = applicationEventPublisher;
    }
}
