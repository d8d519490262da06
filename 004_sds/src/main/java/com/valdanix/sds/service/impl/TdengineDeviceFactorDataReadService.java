package com.valdanix.sds.service.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.dto.AsResult;
import com.valdanix.sds.dto.DeviceFactorGroupData;
import com.valdanix.sds.dto.DeviceFactorStatisticsData;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.DownSamplingFactorStatistics;
import com.valdanix.sds.dto.FactorStatistics;
import com.valdanix.sds.dto.FactorValueTimeDto;
import com.valdanix.sds.exception.DeviceFactorDataException;
import com.valdanix.sds.factor.model.DeviceFactorModel;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataReadRepository;
import com.valdanix.sds.tdengine.dao.TdengineFactorDataStatisticsReadRepository;
import com.valdanix.sds.tdengine.model.FactorDataModel;
import com.valdanix.sds.tdengine.util.TdengineUtils;
import com.valdanix.sds.util.DeviceFactorDataUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

/**
 * Read service backed by the TDengine repositories, registered on the same settings as they are
 * (hot or cold database tdengine). Pages are 1-based here and 0-based in the repositories.
 * Aggregates are over the original values, as the statistics repository computes them.
 */
@Service
@ConditionalOnExpression("'${sds.read.storage.cold.database}'.equals('tdengine') " +
        "or '${sds.read.storage.hot.database}'.equals('tdengine')")
public class TdengineDeviceFactorDataReadService extends AbstractDeviceFactorDataReadService {

    @Autowired
    private TdengineFactorDataStatisticsReadRepository statisticsReadRepository;

    @Autowired
    private TdengineFactorDataReadRepository repository;

    @Override
    public Double maxOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statistics(deviceId, factorCode, startTime, endTime).getMaxValue();
    }

    @Override
    public Double minOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statistics(deviceId, factorCode, startTime, endTime).getMinValue();
    }

    @Override
    public Double sumOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statistics(deviceId, factorCode, startTime, endTime).getSumValue();
    }

    @Override
    public Double avgOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkDeviceIdAndFactorCode(deviceId, factorCode);
        checkTimeRangeDay(startTime, endTime);
        return statistics(deviceId, factorCode, startTime, endTime).getAvgValue();
    }

    @Override
    public List<DeviceFactorStatisticsData> dataOfRaw(String deviceId, List<String> factorCodeList, Long startTime, Long endTime) {
        checkTimeRange(startTime, endTime);
        checkDeviceIdAndFactorCodes(deviceId, factorCodeList);
        // One aggregation per factor; factor code, max, min and avg are copied over.
        return factorCodeList.stream().map(factorCode -> {
            DeviceFactorStatisticsData data = new DeviceFactorStatisticsData();
            BeanUtils.copyProperties(statistics(deviceId, factorCode, startTime, endTime), data);
            return data;
        }).collect(Collectors.toList());
    }

    /**
     * The day statistics pass their arguments on without these checks, as the other stores do.
     */
    @Override
    public Double maxOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
        return statistics(deviceId, factorCode, startTime, endTime).getMaxValue();
    }

    @Override
    public Double minOfDay(String deviceId, String factorCode, Long startTime, Long endTime) {
        return statistics(deviceId, factorCode, startTime, endTime).getMinValue();
    }

    /**
     * Folds the windows of one aggregation over [startTime, endTime) into one. The windows are cut
     * at multiples of the interval, so a range of one interval can still give two. With no numeric
     * value in the range, max, min and avg are null, sum 0 and count 0.
     */
    private FactorStatistics statistics(String deviceId, String factorCode, long startTime, long endTime) {
        int intervalMs = (int) Math.min(endTime - startTime, Integer.MAX_VALUE);
        List<DownSamplingFactorStatistics> windowList = statisticsReadRepository.aggregation(deviceId, factorCode,
                startTime, endTime, null, null, intervalMs);
        FactorStatistics result = new FactorStatistics();
        result.setFactorCode(factorCode);
        double sum = 0;
        int count = 0;
        for (DownSamplingFactorStatistics window : windowList) {
            if (window.getCountValue() == null || window.getCountValue() == 0) {
                continue;
            }
            sum += window.getSumValue();
            count += window.getCountValue();
            result.setMaxValue(result.getMaxValue() == null ? window.getMaxValue() : Math.max(result.getMaxValue(), window.getMaxValue()));
            result.setMinValue(result.getMinValue() == null ? window.getMinValue() : Math.min(result.getMinValue(), window.getMinValue()));
        }
        result.setSumValue(sum);
        result.setCountValue(count);
        result.setAvgValue(count == 0 ? null : sum / count);
        return result;
    }

    /**
     * Counts the rows of every factor of the device's type; the repository pages rows, and only
     * the total of its first page is used.
     */
    @Override
    public long countOfRaw(String deviceId, Long startTime, Long endTime) {
        checkTimeRangeDay(startTime, endTime);
        String deviceType = deviceFactorService.getDeviceTypeByDeviceId(deviceId);
        List<String> factorCodeList = deviceFactorService.getByDeviceType(deviceType).stream()
                .map(DeviceFactorModel::getFactorCode)
                .collect(Collectors.toList());
        if (factorCodeList.isEmpty()) {
            return 0;
        }
        QueryResult<FactorDataModel> qr = repository.doFindHistoryData(deviceId, factorCodeList, startTime, endTime,
                Sort.Direction.ASC.name(), 0, 1);
        // Null when the factor's sub table does not exist.
        return qr == null ? 0 : qr.getRowCount();
    }

    @Override
    public long countOfRaw(String deviceId, String factorCode, Long startTime, Long endTime) {
        checkTimeRangeDay(startTime, endTime);
        return statistics(deviceId, factorCode, startTime, endTime).getCountValue();
    }

    /**
     * The latest value of each factor, wrapped as the only element of the outer list.
     */
    @Override
    public List<List<DeviceFactorValueTimeDto>> getFactorLatestStatData(String deviceId, List<String> factorCodeList) {
        checkDeviceIdAndFactorCodes(deviceId, factorCodeList);
        List<List<DeviceFactorValueTimeDto>> lists = Lists.newArrayList();
        lists.add(findLatest(deviceId, factorCodeList, null));
        return lists;
    }

    @Override
    public List<DeviceFactorValueTimeDto> findLatestByTime(String deviceId, List<String> factorCodeList, Long time) {
        // Time is checked first, then the device id, then the factor list. The first failure
        // throws.
        if (time == null || time <= 0) {
            throw new DeviceFactorDataException("时间参数不合法");
        }
        if (Strings.isNullOrEmpty(deviceId)) {
            throw new DeviceFactorDataException("无效的设备id");
        }
        if (factorCodeList == null || factorCodeList.isEmpty()) {
            throw new DeviceFactorDataException("无效的因子编码");
        }
        // A value at the time itself counts as latest.
        return findLatest(deviceId, factorCodeList, time + 1);
    }

    /**
     * The newest row of each factor before endTime (no bound when null), newest first, corrected
     * values. A factor without data or without a sub table gives nothing.
     */
    private List<DeviceFactorValueTimeDto> findLatest(String deviceId, List<String> factorCodeList, Long endTime) {
        List<DeviceFactorValueTimeDto> list = Lists.newArrayList();
        for (String factorCode : factorCodeList) {
            QueryResult<FactorDataModel> qr = repository.doFindHistoryData(deviceId, Collections.singletonList(factorCode),
                    null, endTime, Sort.Direction.DESC.name(), 0, 1);
            itemsOf(qr).forEach(model -> list.add(model2Dto(model, false)));
        }
        list.sort(Comparator.comparing(DeviceFactorValueTimeDto::getTime).reversed());
        return list;
    }

    /**
     * A page of times with all their values; the total counts distinct times.
     */
    @Override
    protected QueryResult<List<DeviceFactorValueTimeDto>> doGetHistoryData(String deviceId, Long startTime, Long endTime,
                                                                           List<String> factorCodeList, Integer pageNo,
                                                                           Integer pageSize, boolean isRaw, String sort) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        checkPage(pageNo, pageSize);
        String direction = getDirection(sort).name();
        QueryResult<FactorDataModel> qr = repository.doFindHistoryDataByGroup(deviceId, factorCodeList, startTime, endTime,
                direction, pageNo - 1, pageSize);
        return new QueryResult<>(groupByTime(sortByTime(itemsOf(qr), direction), isRaw), rowCountOf(qr));
    }

    /**
     * deviceIds is a comma-separated list. Each device is counted and paged on its own with the
     * same pageNo and pageSize, and the totals are added up.
     */
    @Override
    protected QueryResult<List<DeviceFactorValueTimeDto>> doFindHistoryData(String deviceIds, Long startTime, Long endTime,
                                                                            List<String> factorCodeList, Integer pageNo,
                                                                            Integer pageSize, boolean isRaw, String sort) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceIds, factorCodeList);
        checkPage(pageNo, pageSize);
        String direction = getDirection(sort).name();
        List<FactorDataModel> modelList = Lists.newArrayList();
        long totalElements = 0;
        for (String deviceId : deviceIds.split(",")) {
            QueryResult<FactorDataModel> qr = repository.doFindHistoryDataByGroup(deviceId, factorCodeList, startTime, endTime,
                    direction, pageNo - 1, pageSize);
            totalElements += rowCountOf(qr);
            modelList.addAll(sortByTime(itemsOf(qr), direction));
        }
        return new QueryResult<>(groupByTime(modelList, isRaw), totalElements);
    }

    /**
     * All values of every factor of the device in the range, unpaged, corrected values.
     */
    @Override
    public List<DeviceFactorValueTimeDto> getHistoryDeviceFactorData(String deviceId, Long startTime, Long endTime, String sort) {
        String direction = getDirection(sort).name();
        QueryResult<FactorDataModel> qr = repository.doFindHistoryDataByGroupByStable(deviceId, null, startTime, endTime,
                direction, 0, Integer.MAX_VALUE);
        return sortByTime(itemsOf(qr), direction).stream()
                .map(model -> model2Dto(model, false))
                .collect(Collectors.toList());
    }

    /**
     * A page of times over every factor of the device, with all their values; the total counts
     * distinct times.
     */
    @Override
    public QueryResult<DeviceFactorValueTimeDto> getHistoryDeviceFactorDataPage(String deviceId, Long startTime, Long endTime,
                                                                               String sort, Integer pageNo, Integer pageSize) {
        checkPage(pageNo, pageSize);
        String direction = getDirection(sort).name();
        QueryResult<FactorDataModel> qr = repository.doFindHistoryDataByGroupByStable(deviceId, null, startTime, endTime,
                direction, pageNo - 1, pageSize);
        List<DeviceFactorValueTimeDto> dtoList = sortByTime(itemsOf(qr), direction).stream()
                .map(model -> model2Dto(model, false))
                .collect(Collectors.toList());
        return new QueryResult<>(dtoList, rowCountOf(qr));
    }

    /**
     * A page of values (not of times), grouped by time; the total counts values.
     */
    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataPage(String deviceId, List<String> factorCodeList, Long startTime,
                                                                          Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        checkPage(pageNo, pageSize);
        QueryResult<FactorDataModel> qr = repository.doFindHistoryData(deviceId, factorCodeList, startTime, endTime,
                getDirection(sort).name(), pageNo - 1, pageSize);
        return new QueryResult<>(groupByTime(itemsOf(qr), false), rowCountOf(qr));
    }

    @Override
    public QueryResult<List<DeviceFactorValueTimeDto>> getHistoryDataRawPage(String deviceId, List<String> factorCodeList, Long startTime,
                                                                             Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        checkPage(pageNo, pageSize);
        QueryResult<FactorDataModel> qr = repository.doFindHistoryData(deviceId, factorCodeList, startTime, endTime,
                getDirection(sort).name(), pageNo - 1, pageSize);
        return new QueryResult<>(groupByTime(itemsOf(qr), true), rowCountOf(qr));
    }

    @Override
    public QueryResult<FactorValueTimeDto> findHistoryDataRaw(String deviceId, List<String> factorCodeList, Long startTime,
                                                              Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        return findHistoryData(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize, true);
    }

    @Override
    public QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, List<String> factorCodeList, Long startTime,
                                                           Long endTime, String sort, Integer pageNo, Integer pageSize) {
        checkHistoryParam(startTime, endTime, pageNo, pageSize, deviceId, factorCodeList);
        return findHistoryData(deviceId, factorCodeList, startTime, endTime, sort, pageNo, pageSize, false);
    }

    /**
     * A page of values, one dto per value; the total counts values.
     */
    private QueryResult<FactorValueTimeDto> findHistoryData(String deviceId, List<String> factorCodeList, Long startTime,
                                                            Long endTime, String sort, Integer pageNo, Integer pageSize,
                                                            boolean isRaw) {
        QueryResult<FactorDataModel> qr = repository.doFindHistoryData(deviceId, factorCodeList, startTime, endTime,
                getDirection(sort).name(), pageNo - 1, pageSize);
        List<FactorValueTimeDto> dtoList = itemsOf(qr).stream()
                .map(model -> {
                    FactorValueTimeDto dto = new FactorValueTimeDto(model.getTime(), model.getCode(), null, valueOf(model, isRaw));
                    dto.setOccurTime(model.getOccurTime());
                    dto.setCreateTime(model.getCreateTime());
                    dto.setUpdateTime(model.getUpdateTime());
                    return dto;
                })
                .collect(Collectors.toList());
        return new QueryResult<>(dtoList, rowCountOf(qr));
    }

    @Override
    public QueryResult<DeviceFactorGroupData> queryMultiDeviceData(List<String> deviceIdList, List<String> factorCodeList,
                                                                   long startTime, long endTime, String sort,
                                                                   int pageNo, int pageSize) {
        // The repositories read one device at a time and cannot page across devices.
        throw new UnsupportedOperationException("tdengine 不支持该查询");
    }

    @Override
    public AsResult<List<DeviceFactorValueTimeDto>> queryHistoryData(String deviceId, List<String> factorCodeList,
                                                                     Long startTime, Long endTime, String sort,
                                                                     Integer pageNo, Integer pageSize) {
        QueryResult<List<DeviceFactorValueTimeDto>> qr = doGetHistoryData(deviceId, startTime, endTime, factorCodeList,
                pageNo, pageSize, false, sort);
        return convertToAsAResult(qr, pageNo, pageSize);
    }

    /**
     * The repository answers null when a single factor's sub table does not exist, and a null
     * list for an empty page: both give no items.
     */
    private List<FactorDataModel> itemsOf(QueryResult<FactorDataModel> qr) {
        return qr == null || qr.getItems() == null ? Lists.newArrayList() : qr.getItems();
    }

    private long rowCountOf(QueryResult<FactorDataModel> qr) {
        return qr == null ? 0 : qr.getRowCount();
    }

    /**
     * The repository loads the values of a page of times in ascending time order; this puts them
     * in the page's order (stable, so values of one time keep theirs).
     */
    private List<FactorDataModel> sortByTime(List<FactorDataModel> modelList, String direction) {
        List<FactorDataModel> list = Lists.newArrayList(modelList);
        Comparator<FactorDataModel> byTime = Comparator.comparing(FactorDataModel::getTime);
        list.sort(Sort.Direction.ASC.name().equals(direction) ? byTime : byTime.reversed());
        return list;
    }

    /**
     * Numeric text comes back as a number, other text as it is.
     */
    private Object valueOf(FactorDataModel model, boolean isRaw) {
        return TdengineUtils.getValueObject(isRaw ? model.getOriginalValueStr() : model.getCorrectValueStr());
    }

    private DeviceFactorValueTimeDto model2Dto(FactorDataModel model, boolean isRaw) {
        DeviceFactorValueTimeDto dto = new DeviceFactorValueTimeDto(model.getDeviceId(), model.getTime(),
                model.getCode(), null, valueOf(model, isRaw));
        dto.setOccurTime(model.getOccurTime());
        dto.setCreateTime(model.getCreateTime());
        dto.setUpdateTime(model.getUpdateTime());
        return dto;
    }

    private List<List<DeviceFactorValueTimeDto>> groupByTime(List<FactorDataModel> modelList, boolean isRaw) {
        return DeviceFactorDataUtil.groupByTime(modelList, FactorDataModel::getTime, model -> model2Dto(model, isRaw));
    }
}
