/*
 * Serves device factor readings from a time-series store when the sds.db property equals tsdb,
 * handing storage and aggregation to TsdbDeviceFactorDataRepository. Queries that cover every
 * factor of a device go through executeQueryAllFactors. It looks up the device type, lists that
 * type's factor models and calls an IExecuteQuery callback once per batch of at most 100 factor
 * codes, then joins the results. History methods either turn repository rows into maps or re-sort
 * the merged batches, and the aggregate methods check their arguments before delegating.
 * Multi-device and by-value queries throw UnsupportedOperationException.
 */
package com.valdanix.sds.service.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.dto.DeviceFactorsData;
import com.valdanix.sds.dao.tsdb.TsdbDeviceFactorDataRepository;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.UpdateCorrectValue;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.factor.model.DeviceFactorModel;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

/**
 * @Project: SDS
 * @Description: 基于TSDB的设备因子数据服务
 */
@Service
@ConditionalOnExpression("'${sds.db}'.equals('tsdb')")
public class TsdbDeviceFactorDataService extends AbstractDeviceFactorDataService {

    /**
     * Upper bound on factor codes per repository call in executeQueryAllFactors; a device type
     * with 250 factors is queried in three batches of 100, 100 and 50.
     */
    private static final int MAX_QUERY_FIELD_COUNT = 100;
    @Autowired
    private TsdbDeviceFactorDataRepository tsdbDeviceFactorDataRepository;

    /**
     * Writes the DTO's list of readings in a single repository call, with no checks made here.
     */
    @Override
    public void upsert(DeviceFactorsData deviceFactorsData) {
        tsdbDeviceFactorDataRepository.saveDataFactorData(deviceFactorsData.getDeviceFactorDataList());
    }

    /**
     * Latest reading per factor for every factor of the device's type, fetched batch by batch; the
     * time argument is null here, while findLatestByTime passes its own time.
     */
    @Override
    protected List<DeviceFactorData> getLastDeviceFactorDataFromDb(String deviceId) {
        return executeQueryAllFactors(deviceId, new IExecuteQuery<DeviceFactorData>() {
                    @Override
                    public List<DeviceFactorData> doQuery(String deviceId, List<String> factorCodes) {
                        return tsdbDeviceFactorDataRepository.getLastDeviceFactorData(deviceId, factorCodes, null);
                    }
                }
        );
    }

    /**
     * Runs the callback on consecutive slices of the device type's factor models and appends each
     * batch's results in turn, so the list is grouped by batch, not sorted. With no factor models
     * the loop never runs and an empty list comes back. With 150 models, i=0 gives subList(0,100);
     * i=1 gives end=200, clamped to 150, so subList(100,150); i=2 stops because 200 is not below
     * 150.
     */
    private <T> List<T> executeQueryAllFactors(String deviceId, IExecuteQuery<T> query) {
        String deviceType = deviceFactorService.getDeviceTypeByDeviceId(deviceId);
        List<DeviceFactorModel> factorModels = deviceFactorService.getByDeviceType(deviceType);
        List<T> data = new LinkedList<>();
        // 按每批最多 MAX_QUERY_FIELD_COUNT 个因子分批查询
        for (int i = 0; i * MAX_QUERY_FIELD_COUNT < factorModels.size(); i++) {
                int start = i * MAX_QUERY_FIELD_COUNT;
                int end = (i + 1) * MAX_QUERY_FIELD_COUNT;
                // Clamps the last batch to the list size; without it subList would throw
                // IndexOutOfBoundsException for a partial final batch.
                end = end > factorModels.size() ? factorModels.size() : end;
                List<String> factorCodes = factorModels.subList(start, end)
                        .stream()
                        .map(model -> model.getFactorCode())
                        .collect(Collectors.toList());
                List<T> counts = query.doQuery(deviceId, factorCodes);
                data.addAll(counts);
        }
        return data;
    }

    /**
     * One paged deformQueryHistory call for the given codes, with no batching; the row count is
     * taken from the repository result rather than from the converted list, and the flag passed on
     * is !isRaw, so it is true for non-raw queries.
     */
    @Override
    protected QueryResult<List<Map<String, Object>>> doGetHistoryData(String deviceCode, Long startTime, Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize, boolean isRaw, String sort) {
        QueryResult<DeviceFactorData> queryResult = tsdbDeviceFactorDataRepository.deformQueryHistory(deviceCode, factorCodes, startTime, endTime, isRaw, pageNo, pageSize, sort);
        return new QueryResult(dealResultData(queryResult.getItems(), !isRaw), queryResult.getRowCount());
    }

    /**
     * Unpaged non-raw history for all factors of the device, each batch queried newest first and
     * then merged; readings whose value is null or the literal string "null" are dropped.
     */
    @Override
    protected List<DeviceFactorData> getHistoryDeviceFactorData(String deviceCode, Long startTime, Long endTime) {
        List<DeviceFactorData> data = executeQueryAllFactors(deviceCode, new IExecuteQuery<DeviceFactorData>() {
            @Override
            public List<DeviceFactorData> doQuery(String deviceId, List<String> factorCodes) {
                QueryResult<DeviceFactorData> dataQueryResult = tsdbDeviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, false, "desc");
                return dataQueryResult.getItems()
                        .stream()
                        .filter(item -> item.getDeviceFactorValue() != null && !"null".equals(item.getDeviceFactorValue()))
                        .collect(Collectors.toList());
            }
        });
        // Each batch is ordered only within itself, so the merged list is re-sorted newest first,
        // then by factor code ascending for equal times. E.g. (200,"b"), (100,"a"), (200,"a") ends
        // as (200,"a"), (200,"b"), (100,"a").
        data.sort(new Comparator<DeviceFactorData>() {
            @Override
            public int compare(DeviceFactorData o1, DeviceFactorData o2) {
                // The times are objects, so equals compares their values, not their references.
                if (!o1.getAcquisitionDatetime().equals(o2.getAcquisitionDatetime())) {
                    return -Long.compare(o1.getAcquisitionDatetime(), o2.getAcquisitionDatetime());
                  }
                  return o1.getDeviceFactorCode().compareTo(o2.getDeviceFactorCode());
            }
        });
        return data;
    }

    /**
     * Same batching and filtering as the overload above, except each batch is queried with the
     * caller's sort string.
     */
    @Override
    public List<DeviceFactorData> getHistoryDeviceFactorData(String deviceCode, Long startTime, Long endTime, String sort) {
        List<DeviceFactorData> data = executeQueryAllFactors(deviceCode, new IExecuteQuery<DeviceFactorData>() {
            @Override
            public List<DeviceFactorData> doQuery(String deviceId, List<String> factorCodes) {
                QueryResult<DeviceFactorData> dataQueryResult = tsdbDeviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, false, sort);
                return dataQueryResult.getItems()
                        .stream()
                        .filter(item -> item.getDeviceFactorValue() != null && !"null".equals(item.getDeviceFactorValue()))
                        .collect(Collectors.toList());
            }
        });
        // The merged batches are re-sorted here by time in the requested order (newest first unless
        // sort is "asc") and ties ordered by factor code, so the result ends in that order.
        data.sort(new Comparator<DeviceFactorData>() {
            @Override
            public int compare(DeviceFactorData o1, DeviceFactorData o2) {
                // Any sort other than "asc" in any letter case, null included, gives descending
                // order, because "asc".equalsIgnoreCase(null) is false.
                if (!o1.getAcquisitionDatetime().equals(o2.getAcquisitionDatetime())) {
                    int byTime = Long.compare(o1.getAcquisitionDatetime(), o2.getAcquisitionDatetime());
                    return "asc".equalsIgnoreCase(sort) ? byTime : -byTime;
                }
                return o1.getDeviceFactorCode().compareTo(o2.getDeviceFactorCode());
            }
        });
        return data;
    }

    /**
     * The device and factor code are checked first, then the range with checkTimeRangeDay, and
     * only then is the average left to the repository, so a bad argument fails before any query
     * runs.
     */
    @Override
    public Double avgOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceCode, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return tsdbDeviceFactorDataRepository.avgOfRaw(deviceCode, factorCode, startTime, endTime);
    }

    /**
     * Same check order as avgOfRaw; only the repository aggregate differs.
     */
    @Override
    public Double maxOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceCode, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return tsdbDeviceFactorDataRepository.maxOfRaw(deviceCode, factorCode, startTime, endTime);
    }

    @Override
    public Double minOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceCode, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return tsdbDeviceFactorDataRepository.minOfRaw(deviceCode, factorCode, startTime, endTime);
    }

    @Override
    public Double sumOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceCode, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return tsdbDeviceFactorDataRepository.sumOfRaw(deviceCode, factorCode, startTime, endTime);
    }

    /**
     * Total raw count across all factors of the device's type: each batch's countEachHistory list
     * is appended and sumCount adds the lot. Unlike the per-factor aggregates, no device or factor
     * check is made before the factor lookup.
     */
    @Override
    public long countOfRaw(String deviceId, Long startTime, Long endTime) {
        checkTimeRangeDay(startTime, endTime);
        List<Long> counts = executeQueryAllFactors(deviceId, new IExecuteQuery<Long>() {
            @Override
            public List<Long> doQuery(String deviceId, List<String> factorCodes) {
                return tsdbDeviceFactorDataRepository.countEachHistory(deviceId, factorCodes, startTime, endTime, true);
            }
        });
        return sumCount(counts);
    }

    /**
     * Adds the counts while skipping null entries; an empty or all-null list gives 0. E.g. [3,
     * null, 5] reduces to 8.
     */
    private long sumCount(List<Long> counts) {
        Optional<Long> result = counts.stream().filter(Objects::nonNull).reduce((sum, value) -> sum + value);
        if (result.isPresent() && result.get() != null) {
            return result.get().longValue();
        } else {
            return 0L;
        }
    }

    /**
     * Per-factor count: only the time range is checked before the repository call.
     */
    @Override
    public long countOfRaw(String deviceCode, String factorCode, Long startTime, Long endTime) {
        checkTimeRangeDay(startTime, endTime);
        return tsdbDeviceFactorDataRepository.countOfRaw(deviceCode, factorCode, startTime, endTime);
    }

    /**
     * Floors time to the start of its day in the JVM default time zone, which DateTime(long) uses,
     * and passes that start and the start of the next day. A reading at 15:30 gives 00:00 that day
     * and 00:00 the day after. plusDays keeps calendar days, so across a daylight-saving change
     * the span can be 23 or 25 hours.
     */
    @Override
    public Double maxOfDay(String deviceCode, String factorCode, long time) {
        long startDatetime = new DateTime(time).dayOfYear().roundFloorCopy().getMillis();
        long endDatetime = new DateTime(startDatetime).plusDays(1).getMillis();
        return tsdbDeviceFactorDataRepository.maxOfDay(deviceCode, factorCode, startDatetime, endDatetime);
    }

    /**
     * Same day window as maxOfDay, with the minimum taken instead.
     */
    @Override
    public Double minOfDay(String deviceCode, String factorCode, long time) {
        long startDatetime = new DateTime(time).dayOfYear().roundFloorCopy().getMillis();
        long endDatetime = new DateTime(startDatetime).plusDays(1).getMillis();
        return tsdbDeviceFactorDataRepository.minOfDay(deviceCode, factorCode, startDatetime, endDatetime);
    }

    /**
     * Paged non-raw history, always newest first, in one repository call over the given codes with
     * no batching.
     */
    @Override
    public QueryResult<List<Map<String, Object>>> getHistoryDataPage(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageIndex, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageIndex, pageSize, deviceId, factorCodes);
        checkPage(pageIndex, pageSize);
        boolean isRaw = false;
        QueryResult<DeviceFactorData> queryResult = tsdbDeviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, isRaw, pageIndex, pageSize, "desc");
        return new QueryResult(dealResultData(queryResult.getItems(), !isRaw), queryResult.getRowCount());
    }

    /**
     * Raw variant of the page query; its rows go through dealResult rather than dealResultData.
     */
    @Override
    public QueryResult<List<Map<String, Object>>> getHistoryDataRawPage(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageIndex, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageIndex, pageSize, deviceId, factorCodes);
        checkPage(pageIndex, pageSize);
        QueryResult<DeviceFactorData> queryResult = tsdbDeviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, true, pageIndex, pageSize, "desc");
        return new QueryResult(dealResult(queryResult.getItems()), queryResult.getRowCount());
    }

    /**
     * Uses checkTimeRange instead of the checkTimeRangeDay call made by the raw aggregates.
     */
    @Override
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodes, Long startTime, Long endTime) {
        checkTimeRange(startTime, endTime);
        checkDeviceIdAndFactorCodes(deviceId, factorCodes);
        return tsdbDeviceFactorDataRepository.dataOfRaw(deviceId, factorCodes, startTime, endTime);
    }

    /**
     * Wraps the single latest-value list in an outer list, so callers always receive exactly one
     * inner list.
     */
    @Override
    public List<List<DeviceFactorData>> getFactorLatestStatData(String deviceId, List<String> factorCodes) {
        checkDeviceIdAndFactorCodes(deviceId, factorCodes);
        List<DeviceFactorData> deviceFactorData = tsdbDeviceFactorDataRepository.getLastDeviceFactorData(deviceId, factorCodes, null);
        List<List<DeviceFactorData>> lists = Lists.newArrayList();
        lists.add(deviceFactorData);
        return lists;
    }

    /**
     * Differs from the public findHistoryData only in passing isRaw as true.
     */
    @Override
    public QueryResult<Map<String, Object>> findHistoryDataRaw(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageIndex, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageIndex, pageSize, deviceId, factorCodes);
        return findHistoryData(deviceId, startTime, endTime, factorCodes, pageIndex, pageSize, true);
    }

    /**
     * Makes two repository calls: countEachHistory for the summed total and a paged, newest-first
     * queryHistory for the items. The rows become time/code/value maps and are cut to pageSize, so
     * a page never holds more than pageSize items. With pageSize 20 and 23 rows returned, the
     * first 20 are kept while the count stays the full total.
     */
    private QueryResult<Map<String, Object>> findHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageIndex, Integer pageSize, boolean isRaw) {
        List<Long> counts = tsdbDeviceFactorDataRepository.countEachHistory(deviceId, factorCodes, startTime, endTime, isRaw);
        Long count = sumCount(counts);
        QueryResult<DeviceFactorData> result = tsdbDeviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, isRaw, pageIndex, pageSize, "desc");
        List<Map<String, Object>> mapItems = toMapList(result.getItems(), !isRaw);
        if (mapItems.size() > pageSize) {
            mapItems = mapItems.subList(0, pageSize);
        }
        return new QueryResult(mapItems, count);
    }

    /**
     * Each map has keys time, code and value. When corrected is set and a corrected value exists,
     * value is that Double's string form; otherwise it is the stored value. E.g. stored "12.3"
     * with correction 12.0 gives "12.0".
     */
    private List<Map<String, Object>> toMapList(List<DeviceFactorData> items, boolean corrected) {
        return items.stream().map(deviceFactorData -> {
            Map<String, Object> map = Maps.newHashMap();
            map.put("time", deviceFactorData.getAcquisitionDatetime());
            map.put("code", deviceFactorData.getDeviceFactorCode());
            if (corrected && deviceFactorData.getCorrectedFactorValue() != null) {
                map.put("value", deviceFactorData.getCorrectedFactorValue().toString());
            } else {
                map.put("value", deviceFactorData.getDeviceFactorValue());
            }
            return map;
        }).collect(Collectors.toList());
    }

    /**
     * Same map shape, but value is always the stored reading.
     */
    private List<Map<String, Object>> toMapList(List<DeviceFactorData> items) {
        return items.stream().map(deviceFactorData -> {
            Map<String, Object> map = Maps.newHashMap();
            map.put("time", deviceFactorData.getAcquisitionDatetime());
            map.put("code", deviceFactorData.getDeviceFactorCode());
            map.put("value", deviceFactorData.getDeviceFactorValue());
            return map;
        }).collect(Collectors.toList());
    }


    /**
     * Validates, then runs one paged query with the caller's raw flag and sort; queryHistoryData
     * calls it with isRaw false.
     */
    @Override
    protected QueryResult<List<Map<String, Object>>> doFindHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize, boolean isRaw, String sort) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodes);
        checkPage(pageNo, pageSize);
        QueryResult<DeviceFactorData> queryResult = tsdbDeviceFactorDataRepository.queryHistory(deviceId, factorCodes, startTime, endTime, isRaw, pageNo, pageSize, sort);
        return new QueryResult(dealResultData(queryResult.getItems(), !isRaw), queryResult.getRowCount());
    }

    @Override
    public QueryResult<Map<String, Object>> findHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageIndex, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageIndex, pageSize, deviceId, factorCodes);
        return findHistoryData(deviceId, startTime, endTime, factorCodes, pageIndex, pageSize, false);
    }

    /**
     * Checks run in the order time, device id, factor codes, so the first failure decides the
     * message; a time of 0 or less is rejected.
     */
    @Override
    public List<DeviceFactorData> findLatestByTime(Long time, String deviceId, List<String> factorCodes) {
        if (time == null || time <= 0) {
            throw new DeviceFactorDataException("时间参数不合法");
        } else if (Strings.isNullOrEmpty(deviceId)) {
            throw new DeviceFactorDataException("无效的设备id");
        } else if (factorCodes == null || factorCodes.isEmpty()) {
            throw new DeviceFactorDataException("无效的因子编码");
        }
        return tsdbDeviceFactorDataRepository.getLastDeviceFactorData(deviceId, factorCodes, time);
    }

    @Override
    public int updateValue(UpdateCorrectValue updateCorrectValue) {
        // The corrected value is written to the filtered field at the given time. The method
        // always returns 1.
        DeviceFactorData deviceFactorData = new DeviceFactorData();
        deviceFactorData.setDeviceType(updateCorrectValue.getDeviceType());
        deviceFactorData.setDeviceId(updateCorrectValue.getDeviceId());
        deviceFactorData.setDeviceFactorCode(updateCorrectValue.getFactorCode());
        deviceFactorData.setAcquisitionDatetime(updateCorrectValue.getTime());
        deviceFactorData.setDeviceFactorValue(updateCorrectValue.getCorrectValue());
        // Double.valueOf throws NumberFormatException for a non-numeric correction before anything
        // is saved; the same string is also stored as the device value.
        deviceFactorData.setCorrectedFactorValue(Double.valueOf(updateCorrectValue.getCorrectValue()));
        tsdbDeviceFactorDataRepository.saveFilteredFactorData(Lists.newArrayList(deviceFactorData));
        return 1;
    }

    /**
     * Paging across several devices is not offered by this backend, so every call fails with
     * UnsupportedOperationException.
     */
    @Override
    public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceIds, List<String> factorCodes, long startTime, long endTime, int pageNo, int pageSize) {
        throw new UnsupportedOperationException("tsdb 不支持该查询");
    }

    @Override
    public QueryResult<DeviceFactorData> getDataByDayValue(String factorCode, List<String> values, Long time, Integer pageNo, Integer pageSize) {
        // Selecting rows by value is not offered by the TSDB backend either.
        throw new UnsupportedOperationException("tsdb 不支持该查询");
    }

    @Override
    public AsResult<List<Map<String, Object>>> queryHistoryData(String deviceId, Long startTime, Long endTime, List<String> factorCodes, Integer pageNo, Integer pageSize, String sort) {
        // Non-raw history, sorted in the requested order.
        QueryResult<List<Map<String, Object>>> queryResult = doFindHistoryData(deviceId, startTime, endTime, factorCodes, pageNo, pageSize, false, sort);
        // The page number and size are passed again alongside the result to build the AsResult
        // wrapper.
        return convertToAsAResult(queryResult, pageNo, pageSize);
    }
    /**
     * Callback that executeQueryAllFactors calls once per batch of factor codes; it must return a
     * non-null list, because the result is passed straight to addAll.
     */
    interface IExecuteQuery<T> {
        List<T> doQuery(String deviceId, List<String> factorCodes);
    }
}
