/*
 * Answers paged history queries for one device and a list of factor codes by calling the mapper in
 * a fixed order. It counts, returns an empty page if the requested page starts past the end,
 * fetches the page, and wraps it with the total in a QueryResult. Two public paths page by
 * distinct timestamp and then fetch all rows at the page's timestamps; the third pages raw rows.
 * The two sub-table paths hand a single code to a one-table path that counts and reads that table
 * alone. Empty pages carry a null list but still carry the total.
 */
package com.valdanix.sds.tdengine.dao;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.tdengine.constants.Constants;
import com.valdanix.sds.tdengine.model.FactorDataModel;
import com.valdanix.sds.tdengine.util.TdengineUtils;
import com.valdanix.sds.util.StopWatchUtils;

import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StopWatch;

public class TdengineFactorDataReadRepository {
    private static final Logger LOGGER = LoggerFactory.getLogger(TdengineFactorDataReadRepository.class);
    private TdengineFactorDataMapper mapper;

    public TdengineFactorDataReadRepository(TdengineFactorDataMapper mapper) {
        this.mapper = mapper;
    }

    /**
     * Pages timestamps through the super table; unlike the other public methods it checks no
     * arguments and does not special-case a single code, and a null pageIndex or pageSize throws
     * on unboxing.
     */
    public QueryResult<FactorDataModel> doFindHistoryDataByGroupByStable(String deviceId,
                                                                         List<String> factorCodeList,
                                                                         Long startTime,
                                                                         Long endTime,
                                                                         String sort,
                                                                         Integer pageIndex,
                                                                         Integer pageSize) {
        long totalCount = mapper.countDistinctTimeByStable(deviceId, startTime, endTime, factorCodeList);
        // Example: pageIndex 2 and pageSize 10 give skip 20; with totalCount 20, 20 - 20 = 0, so
        // an empty page returns without querying. Page 0 never takes this shortcut, even when the
        // count is 0.
        int skip = pageIndex * pageSize;
        if (pageIndex > 0 && (totalCount - skip) <= 0) {
            return getEmptyPage(totalCount);
        }

        List<Long> timeList = mapper.findPageOfTimeByStable(deviceId, startTime, endTime,
                factorCodeList, sort, skip, pageSize);
        if (CollectionUtils.isEmpty(timeList)) {
            return getEmptyPage(totalCount);
        }

        // Each timestamp in the page may contribute several models, so the returned list can be
        // longer than pageSize.
        List<FactorDataModel> modelList = mapper.findDataByStable(deviceId, factorCodeList, timeList);
        if (CollectionUtils.isEmpty(modelList)) {
            return getEmptyPage(totalCount);
        }

        return new QueryResult<>(modelList, totalCount);
    }

    /**
     * Same timestamp paging as the super-table method, but over the sub tables built for each
     * code; a blank deviceId or an empty code list first throws IllegalArgumentException from
     * Preconditions.
     */
    public QueryResult<FactorDataModel> doFindHistoryDataByGroup(String deviceId,
                                                                 List<String> factorCodeList,
                                                                 Long startTime,
                                                                 Long endTime,
                                                                 String sort,
                                                                 Integer pageIndex,
                                                                 Integer pageSize) {
        Preconditions.checkArgument(StringUtils.isNotBlank(deviceId), "deviceId cannot be blank");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(factorCodeList), "factorCodeList cannot be empty");

        // 单个参数，不需要使用分组功能
        if (factorCodeList.size() == 1) {
            // Delegates to the one-table path, which pages rows rather than timestamps; this
            // return can be null when that table is missing.
            return doFindHistoryDataForOneCode(deviceId, factorCodeList.get(0),
                    startTime, endTime, sort, pageIndex, pageSize);
        }

        // 获取表名称清单
        List<String> tableList = Lists.newArrayList();
        for (String code : factorCodeList) {
            // Names are built with the three-argument form and false, whereas the one-code path
            // uses the two-argument form.
            tableList.add(TdengineUtils.getTableName(deviceId, code, false));
        }

        // Each timed step must stop before the next starts, because Spring's StopWatch rejects
        // start while a task is running; timings are logged only when a non-empty page returns.
        StopWatch sw = new StopWatch("doFindHistoryDataByGroup");
        sw.start("countDistinctTimeByTable");
        long totalCount = mapper.countDistinctTimeByTable(startTime, endTime, tableList);
        sw.stop();

        int skip = pageIndex * pageSize;
        if (pageIndex > 0 && (totalCount - skip) <= 0) {
            return getEmptyPage(totalCount);
        }

        sw.start("findPageOfTimeByTable");
        List<Long> timeList = mapper.findPageOfTimeByTable(startTime, endTime, tableList, sort, skip, pageSize);
        sw.stop();
        if (CollectionUtils.isEmpty(timeList)) {
            return getEmptyPage(totalCount);
        }

        sw.start("findDataByTable");
        List<FactorDataModel> modelList = mapper.findDataByTable(tableList, timeList);
        sw.stop();

        if (CollectionUtils.isEmpty(modelList)) {
            return getEmptyPage(totalCount);
        }

        LOGGER.info(StopWatchUtils.prettyPrint(sw));
        return new QueryResult<>(modelList, totalCount);
    }

    /**
     * Counts and pages the rows of one sub table; a missing table is detected from the wrapped
     * SQLException and answered with null, not an empty page, so callers must handle null.
     */
    private QueryResult<FactorDataModel> doFindHistoryDataForOneCode(String deviceId,
                                                                     String code,
                                                                     Long startTime,
                                                                     Long endTime,
                                                                     String sort,
                                                                     Integer pageIndex,
                                                                     Integer pageSize) {
        String tableName = TdengineUtils.getTableName(deviceId, code);

        StopWatch sw = new StopWatch("doFindHistoryDataForOneCode");

        sw.start("countBySubTable");
        long totalCount = 0;
        try {
            totalCount = mapper.countBySubTable(tableName, startTime, endTime);
        } catch (Exception e) {
            // 如果子表名不存在，会出现sql异常，驱动把它作为cause包装后抛出
            Throwable cause = e.getCause();
            // Anything that does not wrap an SQLException, and any SQLException whose message
            // contains neither error-code tail from Constants, is rethrown unchanged.
            if (cause == null || !(cause instanceof SQLException)) {
                throw e;
            }
            SQLException sqlException = (SQLException) cause;
            String message = sqlException.getMessage();
            if (StringUtils.isNotBlank(message) &&
                    (message.contains(Constants.SQL_ERR_CODE_TABLE_NOT_EXIST_V321)
                            || message.contains(Constants.SQL_ERR_CODE_TABLE_NOT_EXIST_V335))) {
                LOGGER.warn("doFindHistoryDataForOneCode - countBySubTable - not existed tableName:{}", tableName);
                return null;
            }
            throw e;
        } finally {
            // Stops the count timer on every exit, including the null return and the rethrows, so
            // the watch is never left running.
            sw.stop();
        }

        int skip = pageIndex * pageSize;
        if (pageIndex > 0 && (totalCount - skip) <= 0) {
            return getEmptyPage(totalCount);
        }

        sw.start("findBySubTable");
        List<FactorDataModel> modelList = mapper.findBySubTable(tableName, startTime, endTime, sort, skip, pageSize);
        sw.stop();
        if (CollectionUtils.isEmpty(modelList)) {
            return getEmptyPage(totalCount);
        }

        LOGGER.info(StopWatchUtils.prettyPrint(sw));
        return new QueryResult<>(modelList, totalCount);
    }

    /**
     * The null list tells callers that no rows were fetched, while the total still reports the
     * match count; for example, a page past the end of 20 rows yields (null, 20).
     */
    private QueryResult<FactorDataModel> getEmptyPage(long totalCount) {
        return new QueryResult<>(null, totalCount);
    }

    /**
     * Pages rows instead of timestamps, so both the total and the page size count rows; pageIndex
     * is a primitive int here, while pageSize is still unboxed.
     */
    public QueryResult<FactorDataModel> doFindHistoryData(String deviceId,
                                                          List<String> factorCodeList,
                                                          Long startTime,
                                                          Long endTime,
                                                          String sort,
                                                          int pageIndex,
                                                          Integer pageSize) {
        Preconditions.checkArgument(StringUtils.isNotBlank(deviceId), "deviceId cannot be blank");
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(factorCodeList), "factorCodeList cannot be empty");

        // 单个参数，不需要使用分组功能
        if (factorCodeList.size() == 1) {
            return doFindHistoryDataForOneCode(deviceId, factorCodeList.get(0),
                    startTime, endTime, sort, pageIndex, pageSize);
        }

        // 获取表名称清单
        List<String> tableList = Lists.newArrayList();
        for (String code : factorCodeList) {
            tableList.add(TdengineUtils.getTableName(deviceId, code, false));
        }

        StopWatch sw = new StopWatch("doFindHistoryData");

        sw.start("countByTable");
        long totalCount = mapper.countByTable(startTime, endTime, tableList);
        sw.stop();

        int skip = pageIndex * pageSize;
        if (pageIndex > 0 && (totalCount - skip) <= 0) {
            return getEmptyPage(totalCount);
        }

        sw.start("findPageByTable");
        List<FactorDataModel> modelList = mapper.findPageByTable(startTime, endTime, tableList, sort, skip, pageSize);
        sw.stop();

        if (CollectionUtils.isEmpty(modelList)) {
            return getEmptyPage(totalCount);
        }

        LOGGER.info(StopWatchUtils.prettyPrint(sw));
        return new QueryResult<>(modelList, totalCount);
    }
}
