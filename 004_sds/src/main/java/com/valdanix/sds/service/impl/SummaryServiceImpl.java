/*
 * Builds one summary record for a device factor over a time interval and saves it at that
 * interval's level. The input comes from the saved summaries of the level that intervalChain
 * places before this one. When the chain places none, the input is raw history turned into
 * one-sample summaries instead. Either list is folded pairwise through the DataAggregator, stamped
 * with the interval's start time and written through SummaryRepository. summary returns false and
 * saves nothing when there is no input.
 */
package com.valdanix.sds.service.impl;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.valdanix.dto.QueryResult;
import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.dao.SummaryRepository;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;
import com.valdanix.sds.dto.FactorSummaryData;
import com.valdanix.sds.service.IDeviceFactorDataReadProxy;
import com.valdanix.sds.service.ISummaryService;
import com.valdanix.sds.statistics.DeviceSummaryUnit;
import com.valdanix.sds.statistics.IntervalChain;
import com.valdanix.sds.stream.DataAggregator;
import com.valdanix.util.number.NumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SummaryServiceImpl implements ISummaryService {
    private final Logger logger = LoggerFactory.getLogger(SummaryServiceImpl.class);

    @Autowired
    private IDeviceFactorDataReadProxy service;
    @Autowired
    private SummaryRepository repository;
    @Autowired
    private DataAggregator aggregator;
    @Autowired
    private IntervalChain intervalChain;

    @Override
    public boolean summary(DeviceSummaryUnit unit, Long startTime, Long endTime) {
        String deviceId = unit.getDeviceId();
        String factorCode = unit.getFactorCode();
        // The interval both selects the preceding level to read and is the level the result is
        // saved under.
        Integer interval = unit.getTimeInterval();
        String unitJson = JSON.toJSONString(unit);
        logger.info("summary - deviceId:{} factorCode:{} startTime:{} endTime:{} unit:{}",
                deviceId, factorCode, startTime, endTime, unitJson);
        List<FactorSummaryData> dataList = getSummaryDataList(deviceId, factorCode, interval, startTime, endTime);
        if (CollectionUtils.isEmpty(dataList)) {
            logger.warn("summary - dataList is empty. deviceId:{} factorCode:{} startTime:{} endTime:{} unit:{}",
                    deviceId, factorCode, startTime, endTime, unitJson);
            return false;
        }
        // With a non-empty list the Optional is present, and a single-item list yields that item
        // unchanged, so it is saved as is.
        Optional<FactorSummaryData> result = dataList.stream().reduce((aggretor, value) -> aggregator.aggregate(value, aggretor));
        FactorSummaryData data = result.get();
        // The saved record is dated at the interval start, whatever datetime the fold left on it.
        data.setDatetime(startTime);
        repository.save(data, interval);
        return true;
    }

    /**
     * Returns the value of the type intervalChain places before timeInterval, or null when it
     * gives none, which sends getSummaryDataList to raw history.
     */
    protected Integer getPreInterval(Integer timeInterval) {
        TimeIntervalType type = intervalChain.getPreIntervalType(timeInterval);
        return type == null ? null : type.getValue();
    }

    protected List<FactorSummaryData> getSummaryDataList(String deviceId, String factorCode, Integer timeInterval, Long startTime, Long endTime) {
        Integer preInterval = getPreInterval(timeInterval);
        // The stored summaries of the preceding level over the same range are used directly, with
        // no further filtering.
        if (preInterval != null) {
            return repository.find(deviceId, factorCode, preInterval, startTime, endTime);
        }
        List<DeviceFactorValueTimeDto> dataList = Lists.newArrayList();
        // Raw history is requested in ascending time order, and the reduce folds in list order.
        // endTime is the interval's last millisecond and the stores read up to an excluded end, so
        // the read ends one millisecond later.
        QueryResult<DeviceFactorValueTimeDto> result = service.getHistoryDataByDeviceCode(deviceId, startTime, endTime + 1, "asc");
        if (result == null || CollectionUtils.isEmpty(result.getItems())) {
            // A null result or one with no items gives an empty list, which summary treats as
            // nothing to save.
            return Lists.newArrayList();
        }
        dataList.addAll(result.getItems());
        List<FactorSummaryData> summaryList = new ArrayList<>();
        for (DeviceFactorValueTimeDto data : dataList) {
            try {
                Double value = NumberUtil.doubleConvert(data.getCode(), data.getValue());
                // Samples of the device's other factors, after the interval, or whose value does
                // not convert, are skipped. A failure on one sample is logged and skips only that
                // sample.
                if (value == null || !factorCode.equals(data.getCode()) || data.getTime() > endTime) {
                    continue;
                }
                FactorSummaryData fsd = new FactorSummaryData();
                fsd.setDeviceId(data.getDeviceId());
                fsd.setFactorCode(factorCode);
                fsd.setDatetime(data.getTime());
                // Each kept sample becomes a summary of count 1 whose sum, max, min, first and
                // last are all the sample value, so raw samples fold through the aggregator the
                // same way stored summaries do.
                fsd.setCount(1L);
                fsd.setSum(value);
                fsd.setMax(value);
                fsd.setMin(value);
                fsd.setFirst(value);
                fsd.setLast(value);
                summaryList.add(fsd);
            } catch (Exception e) {
                logger.warn("getSummaryDataList.accept - exception. deviceId:{} code:{} datetime:{} value:{}",
                        deviceId, data.getCode(), data.getTime(), data.getValue(), e);
            }
        }
        return summaryList;
    }

}
