/*
 * Answers device factor data reads from the TSDB repositories, after the argument checks inherited
 * from the abstract read service. Aggregate queries go to the statistics repository, and point and
 * history queries go to the read repository. Paged reads ask the repository for page 1 holding
 * pageNo * pageSize entries and keep only the last page with cutPage, so deeper pages fetch more
 * rows. Reads over every factor of a device look up the device type's factor list and query it in
 * chunks of at most MAX_QUERY_FIELD_COUNT codes through executeQueryAllFactors, concatenating the
 * chunk results. Multi-device history splits a comma-separated id string and adds up the
 * per-device results.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataReadRepository;
import com.valdanix.sds.tsdb.dao.TsdbFactorDataStatisticsReadRepository;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Read service backed by the TSDB repositories. It is registered when TsdbDaoConfig makes them:
 * TSDB is the hot or cold store.
 */
@Service
@ConditionalOnExpression("'${sds.read.storage.cold.database}'.equals('tsdb')"
        + " or '${sds.read.storage.hot.database}'.equals('tsdb')")
public class TsdbDeviceFactorDataReadService extends AbstractDeviceFactorDataReadService {
    private Logger logger = LoggerFactory.getLogger(TsdbDeviceFactorDataReadService.class);
    /**
     * 单次查询的最大因子数，设备因子数超过该值时分页查询。
     */
    private static final int MAX_QUERY_FIELD_COUNT = 100;

    @Autowired
    private TsdbFactorDataStatisticsReadRepository statisticsReadRepository;

    @Autowired
    private TsdbFactorDataReadRepository repository;

    @Override
    public Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        // Each raw aggregate checks the ids and runs the inherited day-range check on the times
        // before its one repository call.
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statisticsReadRepository.maxOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statisticsReadRepository.minOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statisticsReadRepository.sumOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statisticsReadRepository.avgOfRaw(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime) {
        checkTimeRange(startTime, endTime);
        checkDeviceIdAndFactorCodes(deviceId, factorCodeList);
        // The repository gives FactorStatistics; factor code, max, min and avg are copied over.
        return statisticsReadRepository.dataOfRaw(deviceId, factorCodeList, startTime, endTime).stream().map(statistics -> {
            DeviceFactorStatisticsData data = new DeviceFactorStatisticsData();
            BeanUtils.copyProperties(statistics, data);
            return data;
        }).collect(Collectors.toList());
    }

    @Override
    public Double maxOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
        // The day aggregates pass their arguments to the repository as given, without the checks
        // the raw aggregates run.
        return statisticsReadRepository.maxOfDay(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public Double minOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
        return statisticsReadRepository.minOfDay(deviceId, factorCode, startTime, endTime);
    }

    @Override
    public long countOfRaw(String deviceId, Long startTime, Long endTime) {
        // Counts raw values of all the device type's factors with one countByCode call per chunk
        // of codes, and all the counts that come back are summed.
        checkTimeRangeDay(startTime, endTime);
        List<Long> countList = executeQueryAllFactors(deviceId, new IExecuteQuery<Long>() {
            @Override
            public List<Long> doQuery(String deviceId, List<String> factorCodes) {
                return repository.countByCode(deviceId, factorCodes, startTime, endTime, true);
            }
        });
        return sumCount(countList);
    }

    private long sumCount(List<Long> countList) {
        // Null counts are dropped before adding, and an empty or all-null list gives 0; for
        // example [3, null, 4] gives 7.
        Optional<Long> result = countList.stream()
                .filter(Objects::nonNull)
                .reduce((sum, value) -> sum + value);
        return result.isPresent() && result.get() != null ? result.get() : 0;
    }

    @Override
    public long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkTimeRangeDay(startTime, endTime);
        // The repository's SQL count includes its end time, so endTime - 1 keeps the range
        // [startTime, endTime) of every other read.
        return repository.countOfRaw(deviceId, factorCode, startTime, endTime - 1);
    }

    @Override
    public List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodeList) {
        checkDeviceIdAndFactorCodes(deviceId, factorCodeList);
        // A null time is passed to the repository, and the single list it returns is wrapped as
        // the one element of the outer list.
        List<DeviceFactorValueTimeDto> list = repository.getLastDeviceFactorData(deviceId, factorCodeList, null);
        List<List<DeviceFactorValueTimeDto>> lists = Lists.newArrayList();
        lists.add(list);
        return lists;
    }

    @Override
    public List<DeviceFactorValueTimeDto> findLatestByTime(String deviceId, List<String> factorCodeList, Long time) {
        // Rejects a null or non-positive time, an empty device id and a null or empty factor list
        // with DeviceFactorDataException before any query runs.
        if (time == null || time <= 0) {
            throw new DeviceFactorDataException("时间参数不合法");
        }
        if (Strings.isNullOrEmpty(deviceId)) {
            throw new DeviceFactorDataException("无效的设备id");
        }
        if (factorCodeList == null || factorCodeList.isEmpty()) {
            throw new DeviceFactorDataException("无效的因子编码");
        }
        // One query per factor, since one query for all factors gives only the factors present in
        // the device's latest point. The results are ordered newest first.
        List<DeviceFactorValueTimeDto> list = Lists.newArrayList();
        for (String factorCode : factorCodeList) {
            list.addAll(repository.getLastDeviceFactorData(deviceId, Collections.singletonList(factorCode), time));
        }
        // Sorting needs a non-null time on every returned item; equal times keep their per-factor
        // query order, since List.sort is stable.
        list.sort(Comparator.comparing(DeviceFactorValueTimeDto::getTime).reversed());
        return list;
    }

    /**
     * Calls query once per chunk of up to MAX_QUERY_FIELD_COUNT factor codes, in the device type's
     * factor order, and appends each chunk's results. With 250 factors the loop runs for i = 0, 1
     * and 2 over codes 0-99, 100-199 and 200-249. It stops at i = 3, since 300 is not below 250.
     * An empty factor list runs no query and gives an empty list.
     */
    private <T> List<T> executeQueryAllFactors(String deviceId, IExecuteQuery<T> query) {
        String deviceType = deviceFactorService.getDeviceTypeByDeviceId(deviceId);
        List<DeviceFactorModel> allFactorList = deviceFactorService.getByDeviceType(deviceType);
        List<T> allList = new LinkedList<>();
        for (int i = 0; (i * MAX_QUERY_FIELD_COUNT) < allFactorList.size(); i++) {
            int start = i * MAX_QUERY_FIELD_COUNT;
            int end = (i + 1) * MAX_QUERY_FIELD_COUNT;
            // The last chunk is clipped to the list size so subList stays in bounds.
            end = end > allFactorList.size() ? allFactorList.size() : end;
            List<String> pageFactorList = allFactorList.subList(start, end)
                    .stream()
                    .map(model -> model.getFactorCode())
                    .collect(Collectors.toList());
            List<T> pageList = query.doQuery(deviceId, pageFactorList);
            allList.addAll(pageList);
        }
        return allList;
    }

    @Override
    protected QueryResult<List<DeviceFactorValueTimeDto>> doGetHistoryData(
            String deviceId, Long startTime, Long endTime,
            List<String> factorCodes,
            Integer pageNo, Integer pageSize, boolean isRaw, String sort) {

        // The first pageNo * pageSize times hold at least pageNo * pageSize values, so the page of
        // values is cut from them, as the Mongo read service pages values. Items are grouped by
        // time; the row count (all values in the range) is passed through from the repository.
        QueryResult<DeviceFactorValueTimeDto> qr = repository.findPageQr(deviceId, factorCodes, isRaw, startTime, endTime, sort, 1, pageNo * pageSize);
        // For example, pageNo 3 and pageSize 20 fetch the first 60 times, whose values number at
        // least 60, and keep values 40 to 59. Cutting comes before grouping, so the values of one
        // time can fall on two adjacent pages.
        return new QueryResult<>(DeviceFactorDataUtil.groupByTime(cutPage(qr.getItems(), pageNo, pageSize)), qr.getRowCount());
    }

    @Override
    public List<DeviceFactorValueTimeDto> getHistoryDeviceFactorData(String deviceId, Long startTime, Long endTime, String sort) {
        // Reads corrected values (isRaw false) of every factor of the device type. Items whose
        // value is null or the string "null" are dropped within each chunk.
        List<DeviceFactorValueTimeDto> list = executeQueryAllFactors(deviceId, new IExecuteQuery<DeviceFactorValueTimeDto>() {
            @Override
            public List<DeviceFactorValueTimeDto> doQuery(String deviceId, List<String> factorCodes) {
                QueryResult<DeviceFactorValueTimeDto> qr = repository.findAll(deviceId, factorCodes, false, startTime, endTime, sort);
                return (List<DeviceFactorValueTimeDto>) qr.getItems()
                        .stream()
                        .filter(item -> item.getValue() != null && !"null".equals(item.getValue()))
                        .collect(Collectors.toList());
            }
        });
        // Pages are queried separately, so the merged list is re-sorted by time in the requested
        // order (newest first unless sort is asc), ties by factor code ascending. Time and code
        // must be non-null for every item.
        list.sort(new Comparator<DeviceFactorValueTimeDto>() {
            @Override
            public int compare(DeviceFactorValueTimeDto o1, DeviceFactorValueTimeDto o2) {
                // Times are compared with equals on the boxed values, so only equal timestamps
                // fall through to the code comparison.
                if (!o1.getTime().equals(o2.getTime())) {
                    return Sort.Direction.ASC == getDirection(sort) ? Long.compare(o1.getTime(), o2.getTime()) : -Long.compare(o1.getTime(), o2.getTime());
                }
                return o1.getCode().compareTo(o2.getCode());
            }
        });
        return list;
    }

    @Override
    public QueryResult<DeviceFactorValueTimeDto> getHistoryDeviceFactorDataPage(
            String deviceId, Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        // The codes are the device type's full factor list, built before the checks, so
        // checkHistoryParam sees these codes rather than caller-given ones.
        String deviceType = deviceFactorService.getDeviceTypeByDeviceId(deviceId);
        List<DeviceFactorModel> factorModels = deviceFactorService.getByDeviceType(deviceType);
        List<String> factorCodeList = factorModels.stream()
                .map(model -> model.getFactorCode())
                .collect(Collectors.toList());

        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        checkPage(pageNo, pageSize);

        // Corrected values, paged as getHistoryDataPage pages them.
        QueryResult<DeviceFactorValueTimeDto> qr = repository.findPageQr(deviceId, factorCodeList, false, startTime, endTime, sort, 1, pageNo * pageSize);
        // Unlike getHistoryDataPage, the cut page stays a flat list of values, not grouped by
        // time; the row count comes from the repository unchanged.
        return new QueryResult<>(cutPage(qr.getItems(), pageNo, pageSize), qr.getRowCount());
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataPage(String deviceId, List<String> factorCodeList, Long startTime,
                                                                          Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        checkPage(pageNo, pageSize);

        // Corrected values; getHistoryDataRawPage is the same read with isRaw true.
        boolean isRaw = false;
        // The first pageNo * pageSize times hold at least pageNo * pageSize values, so the page of
        // values is cut from them, as the Mongo read service pages values.
        QueryResult<DeviceFactorValueTimeDto> qr = repository.findPageQr(deviceId, factorCodeList, isRaw, startTime, endTime, sort, 1, pageNo * pageSize);
        return new QueryResult<>(DeviceFactorDataUtil.groupByTime(cutPage(qr.getItems(), pageNo, pageSize)), qr.getRowCount());
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRawPage(
            String deviceId, List<String> factorCodeList,
            Long startTime, Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        checkPage(pageNo, pageSize);

        // Raw values, paged and grouped by time the same way as getHistoryDataPage.
        QueryResult<DeviceFactorValueTimeDto> qr = repository.findPageQr(deviceId, factorCodeList, true, startTime, endTime, sort, 1, pageNo * pageSize);
        return new QueryResult<>(DeviceFactorDataUtil.groupByTime(cutPage(qr.getItems(), pageNo, pageSize)), qr.getRowCount());
    }

    @Override
    public QueryResult<FactorValueTimeDto> findHistoryDataRaw(String deviceId,
                                                              List<String> factorCodeList, Long startTime,
                                                              Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        // Raw values; the public findHistoryData makes the same call with isRaw false.
        return findHistoryData(deviceId, startTime, endTime, factorCodeList, sort, pageNo, pageSize, true);
    }

    private QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, Long startTime, Long endTime,
                                                            List<String> factorCodes, String sort, Integer pageNo, Integer pageSize, boolean isRaw) {
        // The total is the sum of per-code value counts over the range, so it counts values, not
        // times, and comes from a query separate from the page items.
        List<Long> countList = repository.countByCode(deviceId, factorCodes, startTime, endTime, isRaw);
        long count = sumCount(countList);

        // The first pageNo * pageSize times hold at least pageNo * pageSize values, so the page of
        // values is cut from them. This unboxes pageNo and pageSize.
        List<DeviceFactorValueTimeDto> items = repository.findPageList(deviceId, factorCodes, isRaw, startTime, endTime, sort, 1, pageNo * pageSize);
        // Unlike the grouped pages, these items are not grouped by time but mapped one to one into
        // FactorValueTimeDto.
        List<FactorValueTimeDto> mapItems = toDtoList(cutPage(items, pageNo, pageSize));
        return new QueryResult<FactorValueTimeDto>(mapItems, count);
    }

    private List<FactorValueTimeDto> toDtoList(List<DeviceFactorValueTimeDto> itemList) {
        return itemList.stream()
                .map(item -> {
                    // The third constructor argument is left null; time, code and value come from
                    // the item, and the occur, create and update times are copied after.
                    FactorValueTimeDto dto = new FactorValueTimeDto(item.getTime(), item.getCode(), null, item.getValue());
                    dto.setOccurTime(item.getOccurTime());
                    dto.setCreateTime(item.getCreateTime());
                    dto.setUpdateTime(item.getUpdateTime());
                    return dto;
                })
                .collect(Collectors.toList());
    }

    /**
     * Keeps the pageNo-th run of pageSize items. For example, pageNo 2 and pageSize 10 keep items
     * 10 to 19; fewer items give a shorter or empty page.
     */
    private List<DeviceFactorValueTimeDto> cutPage(List<DeviceFactorValueTimeDto> items, int pageNo, int pageSize) {
        int end = Math.min(pageNo * pageSize, items.size());
        // Clamping the start to end keeps subList valid past the data: 15 items with pageNo 3 and
        // pageSize 10 give end 15 and start 15, an empty page. pageNo must be at least 1, since
        // pageNo 0 makes the start negative and subList throws.
        return items.subList(Math.min((pageNo - 1) * pageSize, end), end);
    }

    /**
     * deviceIds is a comma-separated list. Each device is queried with the same pageNo and
     * pageSize, and the items and totals are added up. For example, 3 devices with pageSize 20 can
     * give up to 60 times before grouping.
     */
    @Override
    protected QueryResult<List<DeviceFactorValueTimeDto>> doFindHistoryData(String deviceIds, Long startTime, Long endTime,
                                                                            List<String> factorCodes, Integer pageNo,
                                                                            Integer pageSize, boolean isRaw, String sort) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceIds, factorCodes);
        checkPage(pageNo, pageSize);

        logger.debug("Method[doFindHistoryData] deviceIds[{}] startTime[{}] endTime[{}] factorCodes[{}] pageNo[{}] pageSize[{}] isRaw[{}] sort[{}]"
                , deviceIds, startTime, endTime, factorCodes, pageNo, pageSize, isRaw, sort);
        // Ids are split on commas without trimming, so any spaces stay part of an id.
        List<String> deviceIdList = Lists.newArrayList(deviceIds.split(","));
        List<DeviceFactorValueTimeDto> deviceFactorDataList = Lists.newArrayList();
        long totalElements = 0;
        for (String deviceId : deviceIdList) {
            // A page of times with all their values; the total counts distinct times.
            QueryResult<DeviceFactorValueTimeDto> qr = repository.findPageQrByGroup(deviceId, factorCodes, isRaw, startTime, endTime, sort, pageNo, pageSize);
            // Totals and items of every device are added together, and grouping by time then runs
            // over the merged list.
            totalElements += qr.getRowCount();
            deviceFactorDataList.addAll(qr.getItems());
            logger.debug("tsdbDeviceFactorDataRepository queryHistory deviceId:{}, result: {}", deviceId, JSON.toJSONString(qr));
        }
        return new QueryResult<>(DeviceFactorDataUtil.groupByTime(deviceFactorDataList), totalElements);
    }

    @Override
    public QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, List<String> factorCodeList,
                                                           Long startTime, Long endTime, String sort, Integer pageNo,
                                                           Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        return findHistoryData(deviceId, startTime, endTime, factorCodeList, sort, pageNo, pageSize, false);
    }

    @Override
    public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(
            List<String> deviceIdList, List<String> factorCodeList,
            long startTime, long endTime, String sort,
            int pageNo, int pageSize) {
        // Every call throws, whatever the arguments.
        throw new UnsupportedOperationException("tsdb 不支持该查询");
    }

    @Override
    public AsResult<List<DeviceFactorValueTimeDto>> queryHistoryData(
            String deviceId, List<String> factorCodeList,
            Long startTime, Long endTime, String sort,
            Integer pageNo, Integer pageSize) {
        // deviceId goes to doFindHistoryData as its comma-separated id string, so one id or
        // several work. Values are corrected (isRaw false), and the page numbers are handed on for
        // the AsResult conversion.
        QueryResult<List<DeviceFactorValueTimeDto>> qr = doFindHistoryData(deviceId, startTime, endTime, factorCodeList, pageNo, pageSize, false, sort);
        return convertToAsAResult(qr, pageNo, pageSize);
    }

    /**
     * Callback for one chunk of factor codes in executeQueryAllFactors; each call returns that
     * chunk's results, which are appended in chunk order.
     */
    interface IExecuteQuery<T> {
        List<T> doQuery(String deviceId, List<String> factorCodes);
    }
}
