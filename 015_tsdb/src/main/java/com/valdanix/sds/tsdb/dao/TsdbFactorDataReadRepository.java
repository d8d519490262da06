/*
 * Reads a device's factor readings from a time-series store through a TsdbClient and turns them
 * into DeviceFactorValueTimeDto lists, optionally with a total count. Every read resolves the
 * device type, keeps the requested factor codes that getExistedCodeList returns, and maps each
 * code to a raw or filtered field name in the same order. It then sends a query tagged with the
 * deviceId and a time range, and converts each column index back to the code at that index. Paging
 * has no offset, so the code walks next-markers forward in steps of at most SKIP_STEP rows and
 * then fetches one page of pageSize from the last marker. Totals come from sumCount or countBySql,
 * both run before the page is fetched.
 */
package com.valdanix.sds.tsdb.dao;

import com.alibaba.fastjson.JSON;
import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Filters;
import com.baidubce.services.tsdb.model.Query;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.services.tsdb.model.Result;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactor;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.factor.dao.IDeviceFactorRepository;
import com.valdanix.sds.factor.service.IDeviceFilteringConfigService;
import com.valdanix.sds.factor.service.impl.DeviceFactorServiceImpl;
import com.valdanix.sds.tsdb.FieldType;
import com.valdanix.sds.tsdb.ListResponseExtractor;
import com.valdanix.sds.tsdb.TimeAndValueExtractor;
import com.valdanix.sds.tsdb.config.TsdbSdsReadCfg;
import com.valdanix.sds.tsdb.constant.TsdbConstant;
import com.valdanix.sds.tsdb.util.TsdbNameUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName TsdbFactorDataReadRepository
 * @Description tsdb中获取数据 只用于获取设备数据
 */
public class TsdbFactorDataReadRepository extends BaseTsdbReadRepository {
    private static final Logger logger = LoggerFactory.getLogger(TsdbFactorDataReadRepository.class);

    /**
     * 跳步 上限
     **/
    private final static int SKIP_STEP = 20000;
    /**
     * 查询limit 上限
     **/
    private final static int MAX_LIMIT = 999999;

    /**
     * Hands every collaborator to the base class; the methods below use tsdbClient,
     * deviceFactorRepository, deviceFilteringConfigService, deviceFactorService and cache from it.
     */
    public TsdbFactorDataReadRepository(TsdbClient tsdbClient, IDeviceFactorRepository deviceFactorRepository, IDeviceFilteringConfigService deviceFilteringConfigService, DeviceFactorServiceImpl deviceFactorService, TsdbSdsReadCfg readCfg) {
        super(tsdbClient, deviceFactorRepository, deviceFilteringConfigService, deviceFactorService, readCfg);
    }

    /**
     * Returns the newest datapoint row of the device at or before endTime, using non-raw field
     * names, so a code with a filter or formula reads its filtered field.
     */
    public List<DeviceFactorValueTimeDto> getLastDeviceFactorData(String deviceId, final List<String> inputCodeList, Long endTime) {
        String deviceType = deviceFactorRepository.findDeviceTypeByDeviceId(deviceId);
        // An unknown device type returns an empty list before any TSDB call is made.
        if (deviceType == null) {
            return Collections.emptyList();
        }

        List<String> existedCodeList = getExistedCodeList(deviceType, inputCodeList);
        // fields is index-aligned with existedCodeList, and the extractor below relies on the same
        // index for both lists.
        List<String> fields = getFieldName(deviceId, deviceType, existedCodeList, false);

        // The start is 0 so the search covers all history; when endTime is null no absolute end is
        // set.
        Filters filters = new Filters().withAbsoluteStart(0L).addTag("deviceId", deviceId);
        if (endTime != null) {
            filters.withAbsoluteEnd(endTime);
        }

        Query query = new Query();
        // Limit 1 with Desc order makes the store return only the most recent row.
        query.withMetric(TsdbNameUtil.getMetric(deviceType))
                .withFields(fields)
                .withTags(Collections.singletonList("deviceId"))
                .withFilters(filters)
                .withLimit(1)
                .withOrder("Desc");

        long time = System.currentTimeMillis();
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Collections.singletonList(query));
        logger.info("getLastDeviceFactorData - sds tsdb cost:{}", System.currentTimeMillis() - time);
        logResponse(query, response);

        // Sized by the number of requested fields, one per factor code.
        ListResponseExtractor<DeviceFactorValueTimeDto> responseExtractor = new ListResponseExtractor<>(fields.size());
        // Maps column idx of a row to a DTO (the fourth constructor argument is always null here)
        // and yields null instead for an index past the code list, a null field or code, or a null
        // value.
        TimeAndValueExtractor<DeviceFactorValueTimeDto> valueExtractor = (tav, idx) -> {
            // 如果返回的结果大于类型的因子列表 直接返回null
            if (existedCodeList.size() <= idx) {
                return null;
            }
            String factorCode = existedCodeList.get(idx);
            String field = fields.get(idx);
            if (field == null) {
                return null;
            }
            if (factorCode == null) {
                return null;
            }
            Object value = getValue(tav, idx);
            if (value == null) {
                return null;
            }
            return new DeviceFactorValueTimeDto(deviceId, tav.getTime(), factorCode, null, value);
        };
        return responseExtractor.apply(response, valueExtractor);
    }

    /**
     * 获取实际的field name
     *
     * @param deviceId
     * @param deviceType
     * @param factorCodeList
     * @param isRaw
     * @return
     */
    private List<String> getFieldName(String deviceId, String deviceType, List<String> factorCodeList, final boolean isRaw) {
        // Builds one field name per input code, in input order. When isRaw is true every field is
        // RAW. Otherwise a code becomes FILTERED if a filter config exists for this device and
        // code, or else if its cached DeviceFactor has a non-blank formula. Example: isRaw false,
        // no filter, formula present gives FILTERED; no filter and no formula gives RAW.
        try {
            List<String> fields = Lists.newArrayListWithCapacity(factorCodeList.size());
            // Per-device-type map from factor code to the original code that the field name is
            // built from; cache.get can throw ExecutionException.
            Map<String, String> factorMap = cache.get(deviceType);
            for (String factorCode : factorCodeList) {
                String originalCode = factorMap.get(factorCode);
                //判断是否存在过滤字段
                boolean useFixed = !isRaw;
                //判断是否存在过滤
                if (useFixed) {
                    // The filter lookup only runs for non-raw reads.
                    useFixed = deviceFilteringConfigService.getFilter(deviceId, factorCode) != null;
                }
                //判断是否存在因子公式
                if (!isRaw && !useFixed) {
                    // The formula is checked only when no filter was found, so a filter alone
                    // decides FILTERED.
                    DeviceFactor deviceFactor = deviceFactorService.getCachedDeviceFactor(deviceType, factorCode);
                    if (deviceFactor != null) {
                        useFixed = StringUtils.isNotBlank(deviceFactor.getFormula());
                    }
                }
                FieldType fieldType = useFixed ? FieldType.FILTERED : FieldType.RAW;
                String fieldName = fieldType.fieldName(originalCode);
                fields.add(fieldName);
            }
            return fields;
        } catch (ExecutionException e) {
            logger.error("获取factor codes异常", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * 全部查询
     *
     * @param deviceId
     * @param inputCodeList
     * @param isRaw
     * @param startTime
     * @param endTime
     * @param sort
     * @return
     */
    public QueryResult<DeviceFactorValueTimeDto> findAll(String deviceId, List<String> inputCodeList, boolean isRaw, long startTime, long endTime, final String sort) {
        // Runs one query over the whole range with no limit or marker, so every matching row comes
        // back in a single response.
        String deviceType = getDeviceType(deviceId);
        List<String> existedCodeList = getExistedCodeList(deviceType, inputCodeList);
        // Turns the caller's sort string into the store's order value.
        String order = TsdbConstant.Sort.getOrder(sort);
        Query query = buildBaseQuery(deviceType, deviceId, existedCodeList, isRaw, startTime, endTime);
        query.setOrder(order);

        long time = System.currentTimeMillis();
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Lists.newArrayList(query));
        logger.info("queryHistory - sds no page tsdb cost:{}", System.currentTimeMillis() - time);

        logResponse(query, response);

        List<DeviceFactorValueTimeDto> dtoList = parseFactorData(deviceId, existedCodeList, response);
        // The total is simply the number of DTOs built, not a separate count query.
        return new QueryResult<>(dtoList, dtoList.size());
    }


    /**
     * @Description 仅分页数据及nextMarker查询
     */
    public List<DeviceFactorValueTimeDto> findPageList(String deviceId, List<String> inputCodeList, boolean isRaw, long startTime, long endTime, String sort, int pageNo, int pageSize) {
        //参数验证
        Preconditions.checkArgument(startTime < endTime, "startTime must be lt endTime for tsdb");
        // Violations throw IllegalArgumentException; startTime must be strictly below endTime and
        // pageNo is 1-based.
        Preconditions.checkArgument(pageNo >= 1, "pageNo min value is 1");
        Preconditions.checkArgument(pageSize <= MAX_LIMIT, "pageSize max value is 999999");

        String deviceType = getDeviceType(deviceId);
        List<String> existedCodeList = getExistedCodeList(deviceType, inputCodeList);
        // Serialized only for the log lines below.
        String existedCodeJson = JSON.toJSONString(existedCodeList);
        String order = TsdbConstant.Sort.getOrder(sort);
        //构建base query
        Query markerQuery = buildBaseQuery(deviceType, deviceId, existedCodeList, isRaw, startTime, endTime);

        //构建query marker
        String marker = queryMaker(markerQuery, order, pageNo, pageSize);
        // A blank marker for a page after the first means skipping ran past the data, so an empty
        // page is returned without a data query; for page 1 the marker is null and the page starts
        // at the range start.
        if (StringUtils.isBlank(marker) && pageNo > 1) {
            logger.warn("doFindHistoryDataPageList - no next page. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{} pageNo:{} pageSize:{}", deviceId, existedCodeJson, isRaw, startTime, endTime, pageNo, pageSize);
            return new ArrayList<>();
        }
        //查询
        QueryDatapointsResponse response = getResponse(deviceId, isRaw, startTime, endTime, pageSize, deviceType, existedCodeList, existedCodeJson, order, marker);
        // Returns rows only, with no total count.
        return parseFactorData(deviceId, existedCodeList, response);
    }

    /**
     * 分页查询 总数取各因子数量或按sql统计
     *
     * @param deviceId
     * @param inputCodeList
     * @param isRaw
     * @param startTime
     * @param endTime
     * @param sort
     * @param pageNo
     * @param pageSize
     * @return
     */
    public QueryResult<DeviceFactorValueTimeDto> findPageQrByGroup(String deviceId, List<String> inputCodeList, boolean isRaw, long startTime, long endTime, String sort, int pageNo, int pageSize) {
        //参数验证
        Preconditions.checkArgument(startTime < endTime, "startTime must be lt endTime for tsdb");
        Preconditions.checkArgument(pageNo >= 1, "pageNo min value is 1");
        Preconditions.checkArgument(pageSize <= MAX_LIMIT, "pageSize max value is 999999");

        String deviceType = getDeviceType(deviceId);
        List<String> existedCodeList = getExistedCodeList(deviceType, inputCodeList);
        // Start time of the counting step, used for the elapsed time in getMaxCount's log.
        long lastCurrTime = System.currentTimeMillis();
        String existedCodeJson = JSON.toJSONString(existedCodeList);
        //计算最大数量
        long totalCount = getMaxCount(deviceId, isRaw, startTime, endTime, existedCodeList, lastCurrTime, existedCodeJson);
        // No data in the range ends the call with an empty page and total 0, skipping the marker
        // walk.
        if (totalCount <= 0l) {
            logger.warn("queryHistoryByTimeGroup - no data in tsdb. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{}", deviceId, existedCodeJson, isRaw, startTime, endTime);
            return new QueryResult<>(new ArrayList<>(), 0l);
        }

        String order = TsdbConstant.Sort.getOrder(sort);
        //构建base query
        Query markerQuery = buildBaseQuery(deviceType, deviceId, existedCodeList, isRaw, startTime, endTime);

        //构建query marker
        String marker = queryMaker(markerQuery, order, pageNo, pageSize);
        // Past the last page the result is empty but still carries the total, so a client can see
        // how many rows exist.
        if (StringUtils.isBlank(marker) && pageNo > 1) {
            logger.warn("queryHistoryByTimeGroup - no next page. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{} pageNo:{} pageSize:{}", deviceId, existedCodeJson, isRaw, startTime, endTime, pageNo, pageSize);
            return new QueryResult<>(new ArrayList<>(), totalCount);
        }

        //查询
        QueryDatapointsResponse response = getResponse(deviceId, isRaw, startTime, endTime, pageSize, deviceType, existedCodeList, existedCodeJson, order, marker);
        // The page rows are paired with the total computed before paging.
        return new QueryResult<>(parseFactorData(deviceId, existedCodeList, response), totalCount);
    }


    /**
     * 分页查询 总数取各因子数量之和
     *
     * @param deviceId
     * @param inputCodeList
     * @param isRaw
     * @param startTime
     * @param endTime
     * @param sort
     * @param pageNo
     * @param pageSize
     * @return
     */
    public QueryResult<DeviceFactorValueTimeDto> findPageQr(String deviceId, List<String> inputCodeList, boolean isRaw, long startTime, long endTime, String sort, int pageNo, int pageSize) {
        //参数验证
        Preconditions.checkArgument(startTime < endTime, "startTime must be lt endTime for tsdb");
        Preconditions.checkArgument(pageNo >= 1, "pageNo min value is 1");
        Preconditions.checkArgument(pageSize <= MAX_LIMIT, "pageSize max value is 999999");

        // Same flow as findPageQrByGroup except the total always comes from getTotalCount, the sum
        // of per-factor counts.
        String deviceType = getDeviceType(deviceId);
        List<String> existedCodeList = getExistedCodeList(deviceType, inputCodeList);
        long lastCurrTime = System.currentTimeMillis();
        String existedCodeJson = JSON.toJSONString(existedCodeList);
        //计算总数
        long totalCount = getTotalCount(deviceId, isRaw, startTime, endTime, existedCodeList, lastCurrTime, existedCodeJson);
        // A zero or negative sum ends the call before any marker or data query.
        if (totalCount <= 0l) {
            logger.warn("queryHistory - no data in tsdb. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{}", deviceId, existedCodeJson, isRaw, startTime, endTime);
            return new QueryResult<>(new ArrayList<>(), 0l);
        }

        String order = TsdbConstant.Sort.getOrder(sort);
        //构建base query
        Query markerQuery = buildBaseQuery(deviceType, deviceId, existedCodeList, isRaw, startTime, endTime);

        //构建query marker
        String marker = queryMaker(markerQuery, order, pageNo, pageSize);
        if (StringUtils.isBlank(marker) && pageNo > 1) {
            logger.warn("queryHistory - no next page. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{} pageNo:{} pageSize:{}", deviceId, existedCodeJson, isRaw, startTime, endTime, pageNo, pageSize);
            // Past the last page the result is empty but keeps the total.
            return new QueryResult<>(new ArrayList<>(), totalCount);
        }

        //查询
        QueryDatapointsResponse response = getResponse(deviceId, isRaw, startTime, endTime, pageSize, deviceType, existedCodeList, existedCodeJson, order, marker);
        return new QueryResult<>(parseFactorData(deviceId, existedCodeList, response), totalCount);
    }

    /**
     * 获取数据请求
     */
    private QueryDatapointsResponse getResponse(String deviceId, boolean isRaw, long startTime, long endTime, int pageSize, String deviceType, List<String> existedCodeList, String existedCodeJson, String order, String marker) {
        // Builds a fresh query because queryMaker has already changed the marker, limit and order
        // of the query it walked.
        Query query = buildBaseQuery(deviceType, deviceId, existedCodeList, isRaw, startTime, endTime);
        // The page size becomes the row limit, and the marker (null on page 1) sets where the page
        // starts.
        query.withLimit(pageSize);
        query.withMarker(marker);
        query.setOrder(order);

        long time = System.currentTimeMillis();
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Lists.newArrayList(query));
        logger.info("queryHistory - queryDatapoints cost:{}. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{}", System.currentTimeMillis() - time, deviceId, existedCodeJson, isRaw, startTime, endTime);

        logResponse(query, response);
        return response;
    }

    /**
     * 最大数量查询 单个因子取数量之和 多个因子按sql统计
     */
    private long getMaxCount(String deviceId, boolean isRaw, long startTime, long endTime, List<String> existedCodeList, long lastCurrTime, String existedCodeJson) {
        long totalCount = 0l;
        // Zero or one code uses sumCount; two or more codes use countBySql.
        if (existedCodeList.size() <= 1) {
            totalCount = sumCount(deviceId, existedCodeList, isRaw, startTime, endTime);
            // Elapsed time is measured from lastCurrTime, which the caller sets before the count.
            logger.info("getMaxCount - sumCount cost:{}. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{}", System.currentTimeMillis() - lastCurrTime, deviceId, existedCodeJson, isRaw, startTime, endTime);
        } else {
            totalCount = countBySql(deviceId, existedCodeList, isRaw, startTime, endTime);
            logger.info("getMaxCount - countBySql cost:{}. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{}", System.currentTimeMillis() - lastCurrTime, deviceId, existedCodeJson, isRaw, startTime, endTime);
        }
        return totalCount;
    }

    /**
     * 总数查询
     */
    private long getTotalCount(String deviceId, boolean isRaw, long startTime, long endTime, List<String> existedCodeList, long lastCurrTime, String existedCodeJson) {
        // Sums the per-code counts from countByCode over the range.
        long totalCount = sumCount(deviceId, existedCodeList, isRaw, startTime, endTime);
        logger.info("getTotalCount - sumCount cost:{}. deviceId:{} existedCodeList:{} isRaw:{} startTime:{} endTime:{}", System.currentTimeMillis() - lastCurrTime, deviceId, existedCodeJson, isRaw, startTime, endTime);
        return totalCount;
    }

    /**
     * Shared query shape: device-type metric, deviceId tag and absolute range. It sets no limit,
     * order or marker, and an empty field list leaves fields unset.
     */
    private Query buildBaseQuery(String deviceType, String deviceId, List<String> factorCodes, boolean isRaw, long startTime, long endTime) {
        Query query = new Query().withMetric(TsdbNameUtil.getMetric(deviceType));
        List<String> codes = getFieldName(deviceId, deviceType, factorCodes, isRaw);
        if (CollectionUtils.isNotEmpty(codes)) {
            query.withFields(codes);
        }
        //构建基础filter
        query.withFilters(new Filters().addTag("deviceId", deviceId)
                .withAbsoluteStart(startTime).withAbsoluteEnd(getEndTimeForTimeRangeQuery(startTime, endTime)));
        return query;
    }

    /**
     * query marker结构 并返回nextMarker
     *
     * @param query
     * @param order
     * @param pageNo
     * @param pageSize
     * @return
     */
    private String queryMaker(Query query, String order, int pageNo, int pageSize) {
        //pageNo=1时skip为0，无需计算
        if (pageNo == 1) {
            // Page 1 needs no skip, so there is no marker to find.
            return null;
        }

        // Rows to skip before the page. Example: pageNo 3, pageSize 15000 gives skip 30000,
        // remaining 10000 and count 2, so one step of 20000 and one of 10000. The result is the
        // marker after row 30000.
        int skip = (pageNo - 1) * pageSize;
        int remaining = skip % SKIP_STEP;
        // count is the ceiling of skip / SKIP_STEP. Example: pageNo 5, pageSize 10000 gives skip
        // 40000, remaining 0 and count 2, so two full steps of 20000.
        int count = remaining == 0 ? skip / SKIP_STEP : skip / SKIP_STEP + 1;

        String marker = null;
        // Each step passes the previous marker, so the steps chain forward through the data.
        for (int i = 0; i < count; i++) {
            //最后如果存在多余给最后算
            if (i == count - 1 && remaining != 0) {
                marker = queryMaker(query, marker, remaining, order);
            } else {
                //否则都按照跳步上限去算
                marker = queryMaker(query, marker, SKIP_STEP, order);
                // A blank marker after a full step means the data ended, so the walk stops early
                // and returns it.
                if (StringUtils.isBlank(marker)) {
                    return marker;
                }
            }
        }
        return marker;
    }

    /**
     * Changes the given query's marker, limit and order in place, runs it, and returns the next
     * marker from the response.
     */
    private String queryMaker(Query query, String marker, int limit, String order) {
        query.setMarker(marker);
        query.setLimit(limit);
        query.setOrder(order);
        long time = System.currentTimeMillis();
        QueryDatapointsResponse response = tsdbClient.queryDatapoints(Arrays.asList(query));
        logger.info("queryMaker - sds tsdb cost:{}", System.currentTimeMillis() - time);
        logResponse(query, response);
        return getMarker(response);
    }

    /**
     * Takes the next marker of the first result only; an empty result list gives null.
     */
    private String getMarker(QueryDatapointsResponse response) {
        for (Result result : response.getResults()) {
            return result.getNextMarker();
        }
        return null;
    }

    /**
     * 解析结果
     *
     * @param deviceId
     * @param factorCodes
     * @param response
     * @return
     */
    private List<DeviceFactorValueTimeDto> parseFactorData(String deviceId, List<String> factorCodes, QueryDatapointsResponse response) {
        // Column i is paired with factorCodes.get(i), so the codes must be in the same order as
        // the query fields. Unlike getLastDeviceFactorData there are no null checks, so a null
        // value still yields a DTO.
        ListResponseExtractor<DeviceFactorValueTimeDto> responseExtractor = new ListResponseExtractor<>(factorCodes.size());

        TimeAndValueExtractor<DeviceFactorValueTimeDto> valueExtractor = (tav, i) -> {
            Object value = getValue(tav, i);
            String factorCode = factorCodes.get(i);
            return new DeviceFactorValueTimeDto(deviceId, tav.getTime(), factorCode, null, value);
        };
        return responseExtractor.apply(response, valueExtractor);
    }


    /**
     * 获取因子原始数量
     *
     * @param deviceId
     * @param factorCode
     * @param startTime
     * @param endTime
     * @return
     */
    public long countOfRaw(String deviceId, String factorCode, long startTime, long endTime) {
        // Counts rows of the raw field for one code, always through countBySql with isRaw true.
        String deviceType = getDeviceType(deviceId);
        List<String> existedCodeList = getExistedCodeList(deviceType, Lists.newArrayList(factorCode));
        return countBySql(deviceId, existedCodeList, true, startTime, endTime);
    }


    /**
     * 总数相加
     **/
    private Long sumCount(String deviceId, List<String> factorCodeList, boolean isRaw, long startTime, long endTime) {
        // Gets the per-code counts, then adds them with the inherited list overload of sumCount.
        List<Long> countList = countByCode(deviceId, factorCodeList, startTime, endTime, isRaw);
        return sumCount(countList);
    }

    /**
     * 因子数量
     **/
    public List<Long> countByCode(String deviceId, List<String> factorCodes, long startTime, long endTime, boolean isRaw) {
        // Asks aggregate for the "Count" aggregator with Long results over the given codes and
        // range.
        return aggregate(deviceId, factorCodes, startTime, endTime, isRaw, "Count", Long.class);
    }

}
