/*
 * Reads aggregate statistics for device factors from a Baidu TSDB metric chosen by device type,
 * filtered by a deviceId tag and an absolute time range. The single-value raw queries and
 * dataOfRaw go through commonAggregate. commonAggregate maps the factor codes that exist for the
 * device type to field names, sends one query with one aggregator and extracts one value per
 * field. aggregation instead sends seven down-sampled queries over one field, one per aggregator,
 * merges the results bucket by bucket into maps, and fills DownSamplingFactorStatistics beans from
 * them. Device type, existing codes and field names all come from the inherited base repository.
 */
package com.valdanix.sds.tsdb.dao;

import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Aggregator;
import com.baidubce.services.tsdb.model.FieldFilter;
import com.baidubce.services.tsdb.model.Filters;
import com.baidubce.services.tsdb.model.Group;
import com.baidubce.services.tsdb.model.Query;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.services.tsdb.model.ValueFilter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.sds.dto.DownSamplingFactorStatistics;
import com.valdanix.sds.dto.FactorStatistics;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.tsdb.ListResponseExtractor;
import com.valdanix.sds.tsdb.ResultResponseExtractor;
import com.valdanix.sds.tsdb.TimeAndValueExtractor;
import com.valdanix.sds.tsdb.config.TsdbSdsReadCfg;
import com.valdanix.sds.tsdb.util.TsdbNameUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TSDB设备因子数据统计
 */
public class TsdbFactorDataStatisticsReadRepository extends BaseTsdbReadRepository {

    private final static Logger logger = LoggerFactory.getLogger(TsdbFactorDataStatisticsReadRepository.class);

    /**
     * Aggregator names sent by aggregation; index i here, in FIELD_NAME_ARR and in the response
     * groups must all describe the same statistic, so the order of the three must stay in step.
     */
    private static final String[] AGGREGATOR_ARR = {
            "First", "Last", "Max", "Min", "Sum", "Count", "Avg"};

    /**
     * Bean property that receives the result of AGGREGATOR_ARR at the same index, e.g. index 2
     * maps Max to maxValue.
     */
    private static final String[] FIELD_NAME_ARR = {"firstValue", "lastValue", "maxValue", "minValue", "sumValue", "countValue", "avgValue"};

    /**
     * Each unit carries a leading space, so a count and a unit concatenate into strings such as "5
     * minutes".
     */
    private static final String SAMPLING_UNIT_YEAR = " years";
    private static final String SAMPLING_UNIT_MONTH = " months";
    private static final String SAMPLING_UNIT_WEEK = " weeks";
    private static final String SAMPLING_UNIT_DAY = " days";
    private static final String SAMPLING_UNIT_HOUR = " hours";
    private static final String SAMPLING_UNIT_MINUTE = " minutes";
    private static final String SAMPLING_UNIT_SECOND = " seconds";
    private static final String SAMPLING_UNIT_MILLISECOND = " milliseconds";

    /**
     * Picks the largest unit that gives at least one whole unit and drops the remainder, e.g.
     * 90000 ms is 0 days and 0 hours but 1 minute, giving "1 minutes", and 36 hours gives "1
     * days"; an interval of zero or less matches no unit and throws IllegalArgumentException.
     */
    private String getSampling(int intervalMs) {
        Duration duration = Duration.ofMillis(intervalMs);

        long days = duration.toDays();
        if (days >= 1) {
            return days + SAMPLING_UNIT_DAY;
        }
        long hours = duration.toHours();
        if (hours >= 1) {
            return hours + SAMPLING_UNIT_HOUR;
        }
        long minutes = duration.toMinutes();
        if (minutes >= 1) {
            return minutes + SAMPLING_UNIT_MINUTE;
        }
        long seconds = duration.toSeconds();
        if (seconds >= 1) {
            return seconds + SAMPLING_UNIT_SECOND;
        }
        long millis = duration.toMillis();
        if (millis >= 1) {
            return millis + SAMPLING_UNIT_MILLISECOND;
        }

        throw new IllegalArgumentException("intervalMs is " + intervalMs);
    }

    public TsdbFactorDataStatisticsReadRepository(TsdbClient tsdbClient,
                                                  IDeviceFactorRepository deviceFactorRepository,
                                                  IDeviceFilteringConfigService deviceFilteringConfigService,
                                                  DeviceFactorServiceImpl deviceFactorService,
                                                  TsdbSdsReadCfg readCfg) {
        super(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, readCfg);
    }

    /**
     * 查询原始数据最大值
     */
    public double maxOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // Sends one Max query over the whole range for the single code and returns the first
        // extracted value, or 0 when the extracted list is empty.
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = this.commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Max", extractor, false);
        return values.size() > 0 ? values.get(0) : 0D;
    }

    /**
     * 查询原始数据最小值
     */
    public double minOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // Same pattern as maxOfRaw with the Min aggregator.
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = this.commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Min", extractor, false);
        return values.size() > 0 ? values.get(0) : 0D;
    }

    /**
     * 查询原始数据总和
     */
    public double sumOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // Same pattern as maxOfRaw with the Sum aggregator.
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = this.commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Sum", extractor, false);
        return values.size() > 0 ? values.get(0) : 0D;
    }

    /**
     * 查询原始数据平均值
     */
    public double avgOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // Same pattern as maxOfRaw with the Avg aggregator.
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;
        List<Double> values = this.commonAggregate(deviceId, Collections.singletonList(factorCode), startTime, endTime, "Avg", extractor, false);
        return values.size() > 0 ? values.get(0) : 0D;
    }

    /**
     * Runs three separate queries and pairs them by position with the codes that exist for the
     * device type; the loop stops at the shortest list.
     */
    public List<FactorStatistics> dataOfRaw(String deviceId, List<String> factorCodes, long startTime, long endTime) {
        List<FactorStatistics> resultList = new ArrayList<>(factorCodes.size());
        // Built from the same device type and codes that commonAggregate uses internally; each
        // output row takes its factor code from this list by position.
        List<String> existedCodeList = this.getExistedCodeList(this.getDeviceType(deviceId), factorCodes);
        TimeAndValueExtractor<Double> extractor = Group.TimeAndValue::getDoubleValue;

        // Each call is a separate TSDB request over the same range, device and codes.
        List<Double> maxs = this.commonAggregate(deviceId, factorCodes, startTime, endTime, "Max", extractor, false);
        List<Double> mins = this.commonAggregate(deviceId, factorCodes, startTime, endTime, "Min", extractor, false);
        List<Double> avgs = this.commonAggregate(deviceId, factorCodes, startTime, endTime, "Avg", extractor, false);

        for (int i = 0; i < existedCodeList.size() && i < maxs.size() && i < mins.size() && i < avgs.size(); i++) {
            FactorStatistics data = new FactorStatistics();
            data.setFactorCode(existedCodeList.get(i));
            data.setMaxValue(maxs.get(i));
            data.setMinValue(mins.get(i));
            data.setAvgValue(avgs.get(i));
            resultList.add(data);
        }
        return resultList;
    }

    /**
     * 查询分天数据最大值
     */
    public double maxOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        // Goes through the inherited aggregate method with Double results rather than
        // commonAggregate; it returns the first value, or 0 when none comes back.
        List<Double> values = this.aggregate(deviceId, Lists.newArrayList(factorCode), startTime, endTime, false, "Max", Double.class);
        return values.size() > 0 ? values.get(0) : 0D;
    }

    /**
     * 查询分天数据最小值
     */
    public double minOfDay(String deviceId, String factorCode, long startTime, long endTime) {
        // Same as maxOfDay with the Min aggregator.
        List<Double> values = this.aggregate(deviceId, Lists.newArrayList(factorCode), startTime, endTime, false, "Min", Double.class);
        return values.size() > 0 ? values.get(0) : 0D;
    }

    /**
     * 聚合查询方法
     */
    private <T> List<T> commonAggregate(String deviceId, final List<String> inputCodeList, long startTime, long endTime,
                                        String aggregatorName, TimeAndValueExtractor<T> valueExtractor,
                                        boolean filtered) {
        // Only codes that exist for the device type are turned into fields, and the filtered flag
        // is passed on to that field lookup.
        final String deviceType = this.getDeviceType(deviceId);

        final List<String> existedCodeList = this.getExistedCodeList(deviceType, inputCodeList);
        List<String> codeFieldList = this.getFactorCodeFieldListOfAggregate(deviceId, deviceType, existedCodeList, filtered);

        Query query = new Query().withMetric(TsdbNameUtil.getMetric(deviceType));
        // When no field resolves, the query is sent with no field list, and the extractor below is
        // then sized for zero fields.
        if (CollectionUtils.isNotEmpty(codeFieldList)) {
            query.withFields(codeFieldList);
        }

        // The deviceId tag limits the metric to this device; the end bound comes from
        // getEndTimeForTimeRangeQuery, not from endTime directly.
        Filters filters = new Filters()
                .addTag("deviceId", deviceId)
                .withAbsoluteStart(startTime)
                .withAbsoluteEnd(this.getEndTimeForTimeRangeQuery(startTime, endTime));

        // The aggregator has no sampling, unlike the ones in aggregation.
        query.withFilters(filters)
                .addAggregator(new Aggregator().withName(aggregatorName));

        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Collections.singletonList(query));
        logResponse(query, response);

        // The extractor is given the number of requested fields, and valueExtractor turns each
        // returned point into a T.
        ListResponseExtractor<T> responseExtractor = new ListResponseExtractor<>(codeFieldList.size());
        return responseExtractor.apply(response, valueExtractor);
    }

    /**
     * 分区间聚合
     *
     * @param deviceId    设备id
     * @param factorCode  因子
     * @param startTime   开始时间
     * @param endTime     结束时间
     * @param lowValue    最小值
     * @param highValue   最大值
     * @param intervalMs  时间间隔(毫秒)
     * @return 统计对象集合
     */
    public List<DownSamplingFactorStatistics> aggregation(String deviceId, String factorCode, long startTime, long endTime,
                                                          Double lowValue, Double highValue, int intervalMs) {
        List<String> inputCodeList = Collections.singletonList(factorCode);
        String deviceType = this.getDeviceType(deviceId);
        final List<String> existedCodeList = this.getExistedCodeList(deviceType, inputCodeList);
        List<String> codeFieldList = this.getFactorCodeFieldListOfAggregate(deviceId, deviceType, existedCodeList, false);

        // A code with no field leaves nothing to query, so an empty list is returned without
        // calling TSDB.
        if (CollectionUtils.isEmpty(codeFieldList)) {
            return Collections.emptyList();
        }

        // Only the first field is used, since a single code was passed in.
        String field = codeFieldList.get(0);
        String metric = TsdbNameUtil.getMetric(deviceType);
        Filters filters = new Filters()
                .addTag("deviceId", deviceId)
                .withAbsoluteStart(startTime)
                .withAbsoluteEnd(this.getEndTimeForTimeRangeQuery(startTime, endTime));
        // The value range applies only when both bounds are given; the bounds keep points with
        // lowValue <= value < highValue, so bounds 10 and 20 keep 10 and 19.9 but drop 20.
        if (lowValue != null && highValue != null) {
            FieldFilter fieldFilter1 = new FieldFilter(field, ValueFilter.createValueFilter(">=", lowValue));
            FieldFilter fieldFilter2 = new FieldFilter(field, ValueFilter.createValueFilter("<", highValue));
            filters.withFields(Lists.newArrayList(fieldFilter1, fieldFilter2));
        }

        List<Query> queryList = Lists.newLinkedList();
        // An interval that getSampling rejects throws here, before any request is sent.
        String sampling = this.getSampling(intervalMs);
        // All seven queries share one filters object, so every aggregator sees the same device,
        // range and value bounds.
        for (String aggregatorName : AGGREGATOR_ARR) {
            Aggregator aggregator = new Aggregator().withName(aggregatorName).withSampling(sampling);
            Query queryForAggregator = this.getQueryForAggregator(metric, field, filters, aggregator);
            queryList.add(queryForAggregator);
        }

        // The seven queries go to TSDB in a single request.
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(queryList);

        // A null point keeps its timestamp and gets a null value instead of being dropped at this
        // step.
        TimeAndValueExtractor<AggregatorResult> valueExtractor = (timeAndValue, ignored) -> {
            AggregatorResult result = new AggregatorResult();
            result.time = timeAndValue.getTime();
            if (timeAndValue.isNull()) {
                result.value = null;
            } else {
                result.value = timeAndValue.getDoubleValue();
            }

            return result;
        };

        ResultResponseExtractor<AggregatorResult> responseExtractor = new ResultResponseExtractor<>();
        List<List<AggregatorResult>> resultGroupList = responseExtractor.apply(response, valueExtractor);

        // The bucket count is taken from the first group, the one for First.
        int samplingCount = resultGroupList.get(0).size();

        // One map per bucket, filled by bucket index below.
        List<Map<String, Object>> beanMapList = Lists.newLinkedList();
        for (int i = 0; i < samplingCount; i++) {
            beanMapList.add(Maps.newHashMap());
        }

        for (int i = 0; i < AGGREGATOR_ARR.length; i++) {
            List<AggregatorResult> arList = resultGroupList.get(i);
            // A group whose length differs from the First group is skipped entirely, which leaves
            // that statistic unset in every bean; time is written by each accepted group, and the
            // last one wins.
            if (arList.size() == samplingCount) {
                for (int j = 0; j < arList.size(); j++) {
                    beanMapList.get(j).put(FIELD_NAME_ARR[i], arList.get(j).value);
                    beanMapList.get(j).put("time", arList.get(j).time);
                }
            }
        }

        List<DownSamplingFactorStatistics> statisticsList = Lists.newLinkedList();
        for (int i = 0; i < samplingCount; i++) {
            DownSamplingFactorStatistics statistics = new DownSamplingFactorStatistics();
            try {
                // A populate failure is only logged, and the bean is still added with whatever
                // properties were set before the failure.
                BeanUtils.populate(statistics, beanMapList.get(i));
            } catch (Exception e) {
                logger.error("populate exception:{}", e.getMessage());
            }

            // Rounds the bucket time down to a multiple of intervalMs, e.g. intervalMs 60000 and
            // time 125000 give 120000.
            long time = statistics.getTime() - (statistics.getTime() % intervalMs);
            statistics.setTime(time);

            statisticsList.add(statistics);
        }

        return statisticsList;
    }

    /**
     * Builds a single-field query for one aggregator, reusing the shared filters.
     */
    private Query getQueryForAggregator(String metric, String field, Filters filters, Aggregator aggregator) {
        Query query = new Query()
                .withMetric(metric)
                .withField(field)
                .withFilters(filters);
        query.addAggregator(aggregator);
        return query;
    }


    /**
     * One extracted point: its timestamp and its value, which is null for a null point.
     */
    static class AggregatorResult {
        private long time;
        private Double value;

    }
}
