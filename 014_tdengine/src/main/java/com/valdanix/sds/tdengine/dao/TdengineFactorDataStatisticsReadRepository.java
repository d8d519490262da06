/*
 * Runs windowed aggregation queries on the sub table of one device and factor code through the
 * mapper, with no caching. The table name is built by the same utility the writer uses, and the
 * window length is passed to the mapper as a millisecond interval string together with the time
 * and value bounds.
 */
package com.valdanix.sds.tdengine.dao;

import com.valdanix.sds.dto.DownSamplingFactorStatistics;
import com.valdanix.sds.tdengine.util.TdengineUtils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 支持聚合, 不做缓存
 */
public class TdengineFactorDataStatisticsReadRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(TdengineFactorDataStatisticsReadRepository.class);
    private TdengineFactorDataMapper mapper;

    private static final String SAMPLING_UNIT_YEAR = "y";//年
    private static final String SAMPLING_UNIT_MONTH = "n";//月
    private static final String SAMPLING_UNIT_WEEK = "w";//周
    private static final String SAMPLING_UNIT_DAY = "d";//日
    private static final String SAMPLING_UNIT_HOUR = "h";//时
    private static final String SAMPLING_UNIT_MINUTE = "m";//分
    private static final String SAMPLING_UNIT_SECOND = "s";//秒
    private static final String SAMPLING_UNIT_MILLISECOND = "a";//毫秒

    public TdengineFactorDataStatisticsReadRepository(TdengineFactorDataMapper mapper) {
        this.mapper = mapper;
    }

    private String getSampling(int intervalMs) {
        //最小单位ms
        return intervalMs + SAMPLING_UNIT_MILLISECOND;
    }

    public List<DownSamplingFactorStatistics> aggregation(String deviceId, String factorCode, long startTime, long endTime, Double lowValue, Double highValue, int intervalMs) {
        // The two-argument overload returns the backquoted form when escaping is needed, so names
        // with characters such as '-' can appear in the query.
        String tableName = TdengineUtils.getTableName(deviceId, factorCode);
        String intervalVal = getSampling(intervalMs);
        return mapper.aggregation(tableName, startTime, endTime, lowValue, highValue, intervalVal);
    }

}
