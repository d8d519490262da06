/*
 * Listens asynchronously for the same factor data events as the storage listener and schedules
 * statistics work for them. For each factor that the cache marks for statistics, it builds a
 * summary unit from the device, factor code, reading time and the chain's first interval. It then
 * adds that unit to the delay queue kept for that interval.
 */
package com.valdanix.sds.listener;

import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.cache.FactorsStatisticsCache;
import com.valdanix.sds.dto.DeviceFactorDatasDto;
import com.valdanix.sds.dto.FactorValueDto;
import com.valdanix.sds.statistics.DelayQueueManager;
import com.valdanix.sds.statistics.DeviceSummaryUnit;
import com.valdanix.sds.statistics.IntervalChain;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class FactorDataStatisticsListener {
    /**
     * All three durations are in seconds, matching the TimeUnit.SECONDS used when adding to the
     * delay queue.
     */
    private final static int ONE_DAY = 24 * 60 * 60;
    private final static int ONE_MIN = 60;
    private final static int TEN_SEC = 10;

    @Autowired
    private FactorsStatisticsCache cache;

    @Autowired
    private IntervalChain intervalChain;

    @Autowired
    private DelayQueueManager delayQueueManager;

    @EventListener(DeviceFactorDatasDtoEvent.class)
    @Async
    public void factorDataStatistics(DeviceFactorDatasDtoEvent event){
        DeviceFactorDatasDto dto = event.getSource();
        String deviceId = dto.getDeviceId();
        Long time = dto.getTime();

        List<FactorValueDto> factorValueDtos = dto.getDataList();

        // Every factor in the event is scheduled under this first interval only.
        TimeIntervalType intervalType = intervalChain.getFirstIntervalType();

        for (FactorValueDto factorValueDto : factorValueDtos) {
            Boolean statisticsOr = cache.get(deviceId, factorValueDto.getCode());

            if (statisticsOr){
                handleStatistics(deviceId, factorValueDto, intervalType, time);
            }
        }
    }

    private void handleStatistics(String deviceId, FactorValueDto factorValueDto,
                                  TimeIntervalType intervalType, Long time){
        //将时间放进去延迟队列
        DeviceSummaryUnit unit = new DeviceSummaryUnit(deviceId, factorValueDto.getCode(),
                time, intervalType.getValue());
        int delayTimeSec = getDelayTime(time, intervalType);

        delayQueueManager.getQueue(intervalType.getValue()).add(unit, delayTimeSec, TimeUnit.SECONDS);
    }

    private int getDelayTime(Long startTime, TimeIntervalType intervalType){
        int delayTime;
        // Gets the seconds from now until the interval containing startTime ends. A window that
        // ended more than a day ago waits 60 s and anything else waits 10 s. For example, an end
        // two days back gives diff -172800, beyond 86400, so 60. An end one hour back gives -3600,
        // so 10, and a future end is positive, so also 10.
        Long endTime = intervalType.getEndTime(startTime);
        long diff = (endTime - System.currentTimeMillis()) / 1000;
        if (diff < 0 && Math.abs(diff) > ONE_DAY){
            delayTime = ONE_MIN;
        }else {
            delayTime = TEN_SEC;
        }

        return delayTime;
    }
}
