/*
 * Provides the shared read logic for device datapoints in Baidu TSDB. A device id resolves to a
 * device type through the factor repository, and the type keys a Guava cache that maps each factor
 * code to its stored field name. aggregate builds a Query on the type's metric, limited to the
 * device tag and a time range with an exclusive end, runs one aggregator, logs costly responses
 * and flattens the returned values. countBySql instead counts matching rows with an SQL string.
 * init must run, via @PostConstruct, before any lookup, because cache is null until then.
 */
package com.valdanix.sds.tsdb.dao;

import com.alibaba.fastjson.JSON;
import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Aggregator;
import com.baidubce.services.tsdb.model.Filters;
import com.baidubce.services.tsdb.model.GetRowsWithSqlResponse;
import com.baidubce.services.tsdb.model.Group;
import com.baidubce.services.tsdb.model.Query;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.services.tsdb.model.Result;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.tsdb.FieldType;
import com.valdanix.sds.tsdb.config.TsdbSdsReadCfg;
import com.valdanix.sds.tsdb.util.TsdbNameUtil;

import javax.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.validation.constraints.NotNull;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * TSDB 基础查询库，提供TSDB场景的基础查询方法，比如
 * <p>
 * 1 支持各种条件（指定时间范围、过滤规则等）的聚合查询
 * 2 支持通过特殊SQL的查询
 **/
public abstract class BaseTsdbReadRepository {

    /**
     * getClass() gives the logger the concrete subclass name rather than this base class.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected TsdbClient tsdbClient;

    protected IDeviceFactorRepository deviceFactorRepository;

    protected IDeviceFilteringConfigService deviceFilteringConfigService;

    protected DeviceFactorServiceImpl deviceFactorService;

    protected TsdbSdsReadCfg readCfg;

    protected final static String TAG_DEVICE_ID = "deviceId";

    /**
     * Maps device type to a map from factor code to TSDB field name; it is built in init.
     */
    protected LoadingCache<String, Map<String, String>> cache;

    public BaseTsdbReadRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository,
                                  IDeviceFilteringConfigService deviceFilteringConfigService,
                                  DeviceFactorServiceImpl deviceFactorService, TsdbSdsReadCfg readCfg) {
        this.tsdbClient = tsdbClient;
        this.deviceFactorRepository = deviceFactorRepository;
        this.deviceFilteringConfigService = deviceFilteringConfigService;
        this.deviceFactorService = deviceFactorService;
        this.readCfg = readCfg;
    }

    @PostConstruct
    public void init() {
        // Entries expire 300 seconds after loading, and at most 100000 device types are held.
        cache = CacheBuilder.newBuilder()
                .expireAfterWrite(300, TimeUnit.SECONDS)
                .concurrencyLevel(16)
                .maximumSize(100000l)
                .build(new CacheLoader<String, Map<String, String>>() {
                    @Override
                    public Map<String, String> load(String key) throws Exception {
                        List<DeviceFactorModel> models = deviceFactorRepository.findByDeviceType(key);
                        Map<String, String> map = Maps.newHashMap();
                        for (DeviceFactorModel deviceFactorModel : models) {
                            // A factor code that appears twice within one type keeps the last
                            // model's field name; a type with no models caches an empty map.
                            map.put(deviceFactorModel.getFactorCode(), TsdbNameUtil.getFactorCode(deviceFactorModel.getId()));
                        }
                        return map;
                    }
                });
    }

    /**
     * Keeps, in input order, the codes whose mapped field name is non-empty; duplicates in
     * codeList are kept too. Example: codes [a, b, c] with only a and c mapped return [a, c] and
     * log the warning. A cache load failure is logged and yields an empty list.
     */
    protected List<String> getExistedCodeList(String deviceType, List<String> codeList) {
        List<String> existedList = new ArrayList<>();
        try {
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : codeList) {
                if (!StringUtils.isEmpty(factorMap.get(factorCode))) {
                    existedList.add(factorCode);
                }
            }
        } catch (ExecutionException e) {
            logger.error("从缓存获取设备类型：" + deviceType + "的因子信息失败", e);
        }
        if (existedList.size() < codeList.size()) {
            logger.warn("some factors not existed. deviceType:{} factorCodes:{}",
                    deviceType, JSON.toJSONString(codeList));
        }
        return existedList;
    }

    @NotNull
    protected String getDeviceType(String deviceId) {
        // A null result becomes an IllegalArgumentException, so callers can rely on a non-null
        // type before building any query.
        String deviceType = deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
        if (deviceType == null) {
            throw new IllegalArgumentException("无相关的Device ID：" + deviceId);
        }
        return deviceType;
    }

    /**
     * 获取时间范围查询时的结束值，用于开闭区间处理
     *
     * @param startTime 起始值
     * @param endTime   结束值
     * @return 如果结束值大于0，左闭右开，所以endTime需要减一
     */
    protected long getEndTimeForTimeRangeQuery(long startTime, long endTime) {
        // Example: start 1000 and end 2000 give an absolute end of 1999, so the inclusive end
        // filter yields [1000, 2000); an end of 0 or below passes through unchanged.
        return endTime > 0 ? endTime - 1 : endTime;
    }

    /**
     * 获取value数据
     * 字符串就获取StringValue，浮点数获取DoubleValue
     */
    protected Object getValue(Group.TimeAndValue timeAndValue, int i) {
        // The checks run in order null, double, long, and anything else is read as a string.
        if (timeAndValue.isNull(i)) {
            return null;
        }
        // 浮点数
        if (timeAndValue.isDouble(i)) {
            return timeAndValue.getDoubleValue(i);
        }
        if (timeAndValue.isLong(i)) {
            return timeAndValue.getLongValue(i);
        }
        // 字符串
        return timeAndValue.getStringValue(i);
    }

    /**
     * 获取因子对应的字段名，每个因子同时附带其修正值字段名。
     *
     * @param nonNumeric 即非数字字段
     * @return 当 nonNumeric = true 时候，则返回原始字段名
     */
    private List<String> getFactorCodeFieldList(String deviceType, List<String> factorCodeList,
                                                boolean nonNumeric) {

        // Returns two names per factor, the value field (raw form when nonNumeric) followed by its
        // correction field, so n factors give 2n names; queryDataValue relies on this pairing when
        // it steps by two. A cache failure is wrapped in a RuntimeException.
        try {
            List<String> fieldNameList = Lists.newLinkedList();
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodeList) {
                String originalCode = factorMap.get(factorCode);
                String fieldName = nonNumeric ? TsdbNameUtil.getRawFactorCode(originalCode) : originalCode;
                fieldNameList.add(fieldName);

                String correctFieldName = TsdbNameUtil.getCorrectFactorCode(originalCode);
                fieldNameList.add(correctFieldName);
            }
            return fieldNameList;
        } catch (ExecutionException e) {
            logger.error("getFactorCodeFieldList - Exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取聚合查询的字段名数据集合
     * 支持根据该设备因子的过滤状态选择字段。
     *
     * @param filtered 即是否使用过滤字段
     * @return 当 filtered = true 时候，则检查此deviceId-因子code是否有过滤，有则返回过滤字段名；
     */
    protected List<String> getFactorCodeFieldListOfAggregate(String deviceId, String deviceType, List<String> factorCodeList,
                                                            boolean filtered) {
        // Returns one name per factor: FILTERED when filtered is true and a filter config exists
        // for this device and factor, otherwise NUMERIC. The filter service is only called when
        // filtered is true.
        try {
            List<String> fieldNameList = Lists.newArrayListWithCapacity(factorCodeList.size());
            Map<String, String> factorMap = cache.get(deviceType);

            for (String factorCode : factorCodeList) {
                String originalCode = factorMap.get(factorCode);

                boolean codeFiltered = filtered && deviceFilteringConfigService.getFilter(deviceId, factorCode) != null;
                FieldType fieldType = codeFiltered ? FieldType.FILTERED : FieldType.NUMERIC;

                String fieldName = fieldType.fieldName(originalCode);
                fieldNameList.add(fieldName);
            }
            return fieldNameList;
        } catch (ExecutionException e) {
            logger.error("getFactorCodeFieldListOfAggregate - Exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据字段类型拼接因子字段名
     */
    protected List<String> getFieldName(String deviceType, List<String> factorCodeList,
                                        boolean isRaw) {
        // Returns one name per factor, RAW or FILTERED by isRaw; any exception is logged and
        // rethrown wrapped.
        try {
            List<String> returnCodeList = Lists.newLinkedList();
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodeList) {
                String originalCode = factorMap.get(factorCode);
                FieldType fieldType = isRaw ? FieldType.RAW : FieldType.FILTERED;
                returnCodeList.add(fieldType.fieldName(originalCode));
            }
            return returnCodeList;
        } catch (Exception e) {
            logger.error("getFieldNameList - Exception", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 聚合查询
     */
    protected <T> List<T> aggregate(String deviceId, final List<String> inputCodeList,
                                    long startTime, long endTime, boolean isRaw,
                                    String aggregatorName, Class<T> t) {
        // An unknown device throws here, before any query is sent.
        String deviceType = getDeviceType(deviceId);
        List<String> existedCodeList = getExistedCodeList(deviceType, inputCodeList);
        // 由于存全部因子项后，大量不存在的因子会引起点数的消耗。所以此处支持字段名的判别，过滤不存在的因子
        boolean notNumeric = Objects.equals(aggregatorName, "Count");
        List<String> codeFieldList = getFactorCodeFieldList(deviceType, existedCodeList, notNumeric);
        Query query = new Query().withMetric(TsdbNameUtil.getMetric(deviceType));
        // When no requested factor exists, no field list is set on the query.
        if (CollectionUtils.isNotEmpty(codeFieldList)) {
            query.withFields(codeFieldList);
        }

        Filters filters = new Filters()
                .addTag(TAG_DEVICE_ID, deviceId)
                .withAbsoluteStart(startTime)
                .withAbsoluteEnd(getEndTimeForTimeRangeQuery(startTime, endTime));

        query.withFilters(filters).addAggregator(new Aggregator().withName(aggregatorName));

        // One query is sent per call.
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Collections.singletonList(query));

        logResponse(query, response);

        return queryDataValue(response, t, !notNumeric);
    }

    /**
     * 查询数据的值
     * 当 corrected = true 且存在修正值时，返回修正值，否则返回原值。
     */
    private <T> List<T> queryDataValue(QueryDatapointsResponse response, Class<T> t, boolean corrected) {
        // values collects the even positions of each row for any requested class, while
        // correctedValues is filled only when Double is requested.
        List<T> values = Lists.newArrayList();
        List<T> correctedValues = Lists.newArrayList();
        for (Result result : response.getResults()) {
            for (Group group : result.getGroups()) {
                try {
                    // 每个Group（如果没有指定时间列表）只有一个TimeAndValue，指定时间列表时为多个
                    List<Group.TimeAndValue> timeAndValues = group.getTimeAndValueList();
                    if (CollectionUtils.isEmpty(timeAndValues)) {
                        continue;
                    }
                    for (Group.TimeAndValue timeAndValue : timeAndValues) {
                        int size = timeAndValue.getValueLength();
                        int addNum = 2;
                        // Example: two factors give a value length of 4, so i takes 0 and 2, and
                        // the correction fields are read at 1 and 3.
                        for (int i = 0; i < size; i = i + addNum) {
                            int correctedIndex = i + 1;
                            // Long, Double and String are read directly by index; any other class
                            // falls back to getValue, which picks the reader from the stored type.
                            if (t.equals(Long.class)) {
                                Long value = timeAndValue.getLongValue(i);
                                values.add((T) value);
                            } else if (t.equals(Double.class)) {
                                Double value = timeAndValue.getDoubleValue(i);
                                values.add((T) value);
                                // When a corrected value is absent, the original value takes its
                                // place, so correctedValues stays the same length as values and
                                // lines up with the factors by position.
                                boolean correctValueNulls = timeAndValue.isNull(correctedIndex);
                                if (!correctValueNulls) {
                                    Double correctValue = timeAndValue.getDoubleValue(correctedIndex);
                                    correctedValues.add((T) correctValue);
                                } else {
                                    correctedValues.add((T) value);
                                }
                            } else if (t.equals(String.class)) {
                                String value = timeAndValue.getStringValue(i);
                                values.add((T) value);
                            } else {
                                values.add((T) getValue(timeAndValue, i));
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any read error is logged and rethrown, discarding the partly built lists.
                    logger.error("查询TSDB出现错误", e);
                    throw new RuntimeException(e);
                }
            }
        }
        // Example: for Double with value 3.2 and correction 3.0 the result is 3.0, and with a null
        // correction it is 3.2; Long and String requests always return the plain values.
        if (corrected && correctedValues.size() != 0) {
            return correctedValues;
        }
        return values;
    }

    /**
     * 统计最大的总条数
     */
    protected long maxCount(List<Long> countList) {
        // Null or empty input gives 0, and null entries are skipped; since max starts at 0, a list
        // holding only negative counts also gives 0.
        if (countList == null || countList.size() == 0) {
            return 0L;
        }
        long max = 0L;
        for (Long count : countList) {
            if (count == null) {
                continue;
            }
            max = max > count ? max : count;
        }
        return max;
    }

    /**
     * 统计总条数
     */
    protected long sumCount(List<Long> countList) {
        // Null entries are dropped, and a list that is empty or all null gives an absent Optional
        // and so 0; a null list itself throws when stream() is called.
        Optional<Long> result = countList.stream().filter(Objects::nonNull).reduce((sum, value) -> sum + value);
        if (!result.isPresent() || result.get() == null) {
            return 0L;
        }

        return result.get();
    }

    /**
     * 统计存在的条数
     */
    protected long countBySql(String deviceId, List<String> factorCodeList,
                              boolean isRaw, long startTime, long endTime) {
        isRaw = true;
        String deviceType = getDeviceType(deviceId);
        List<String> fieldNameList = getFieldName(deviceType, factorCodeList, isRaw);
        // An empty factor list returns 0 without sending any SQL.
        if (CollectionUtils.isEmpty(fieldNameList)) {
            return 0L;
        }

        String metric = TsdbNameUtil.getMetric(deviceType);
        // Both time bounds are inclusive here, unlike aggregate, which subtracts one from the end.
        String sql = "SELECT COUNT(1) AS totalCount FROM %s WHERE deviceId = '%s' " +
                " AND timestamp >= %s AND timestamp <= %s ";
        // 转义单引号，防止SQL注入
        String escapedDeviceId = deviceId == null ? null : deviceId.replace("'", "''");
        sql = String.format(sql, metric, escapedDeviceId, startTime, endTime);
        List<String> nonEmptyList = Lists.newArrayList();
        for (String factorCodeName : fieldNameList) {
            // A row counts when any listed field has a non-empty value. Example: fields f1 and f2
            // add AND (LENGTH(f1) > 0 OR LENGTH(f2) > 0).
            nonEmptyList.add("LENGTH(" + factorCodeName + ") > 0");
        }
        sql = sql + " AND (" + Joiner.on(" OR ").join(nonEmptyList) + ")";
        GetRowsWithSqlResponse resp = tsdbClient.getRowsWithSql(sql);
        // No rows, an empty first row, or a first column that is not a Number all give 0.
        if (CollectionUtils.isEmpty(resp.getRows())) {
            return 0L;
        }
        List<Object> valList = resp.getRows().get(0);
        if (CollectionUtils.isEmpty(valList)) {
            return 0L;
        }

        Object val = valList.get(0);
        if (!(val instanceof Number)) {
            return 0L;
        }

        return ((Number) val).longValue();
    }

    /**
     * 消耗点数达到配置阈值时，以debug级别打印响应统计及查询内容
     */
    protected void logResponse(Query query, QueryDatapointsResponse response) {
        // Nothing is logged when the response or its results are missing.
        if (response == null || CollectionUtils.isEmpty(response.getResults())) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        for (Result result : response.getResults()) {
            // A null threshold turns logging off; only results whose consumed count reaches it are
            // appended, and the line is written at debug level.
            if (readCfg.getMinConsumedCount() != null &&
                    result.getConsumedCount() >= readCfg.getMinConsumedCount()) {
                sb.append("consumedCount:").append(result.getConsumedCount()).append(" ")
                        .append("rawCount:").append(result.getRawCount()).append(",");
            }
        }

        if (sb.length() <= 0) {
            return;
        }

        logger.debug("sds tsdb response:{} query:{}", sb, serialize(query));
    }

    /**
     * One mapper is shared, while serialize builds a fresh printer per call with four-space
     * indentation and LF line breaks.
     */
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * 序列化
     */
    private String serialize(Object obj) {
        DefaultPrettyPrinter.Indenter indenter = new DefaultIndenter("    ",
                DefaultIndenter.SYS_LF);
        DefaultPrettyPrinter printer = new DefaultPrettyPrinter();
        printer.indentObjectsWith(indenter);
        printer.indentArraysWith(indenter);
        try {
            return mapper.writer(printer).writeValueAsString(obj);
        } catch (Exception e) {
            // On failure the error is logged and null is returned, so the debug line shows null
            // for the query.
            logger.error(e.toString(), e);
        }
        return null;
    }
}
