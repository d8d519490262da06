/*
 * Runs one summary job taken from a delay queue and, if it succeeds, schedules the job for the
 * next interval in the configured chain. The unit's time is widened to the full window of its
 * interval, and ISummaryService.summary aggregates that window. On success the follow-on unit goes
 * into the queue that DelayQueueManager holds for its interval, with the delay from
 * getDelaySecond.
 */
package com.valdanix.sds.statistics;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.service.ISummaryService;
import com.valdanix.tool.redis.queue.IDelayTask;
import com.valdanix.tool.redis.queue.RedisDelayQueue;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatisticsDelayTask implements IDelayTask<DeviceSummaryUnit> {

    private static final Logger log = LoggerFactory.getLogger(StatisticsDelayTask.class);

    @Autowired
    private ISummaryService summaryService;

    @Autowired
    private DelayQueueManager queueManager;

    @Autowired
    private IntervalChain intervalChain;

    @Override
    public void doTask(DeviceSummaryUnit unit) {
        // Any exception is logged as text only and is not rethrown, so the caller never sees the
        // failure.
        try {
            doTask0(unit);
        } catch (Exception e) {
            log.error("the Method StatisticsDelayTask doTask error! : {}", e.toString());
        }
    }

    private void doTask0(DeviceSummaryUnit unit) {
        String unitJson = JSON.toJSONString(unit);
        log.info("doTask0 - {}", unitJson);
        // 获取设备id
        String deviceId = unit.getDeviceId();
        // 获取因子编码
        String factorCode = unit.getFactorCode();
        if (StringUtils.isBlank(factorCode)) {
            log.warn("doTask0 - code is blank. {}", unitJson);
            return;
        }
        // 获取时间间隔类型
        TimeIntervalType interval = TimeIntervalType.getType(unit.getTimeInterval());
        if (interval == null) {
            log.warn("doTask0 - interval is null. {}", unitJson);
            return;
        }
        // 获取汇总范围开始时间和结束时间
        Long startTime = interval.getStartTime(unit.getTime());
        // The end is derived from the computed start, not from the unit's raw time.
        Long endTime = interval.getEndTime(startTime);

        boolean result = summaryService.summary(unit, startTime, endTime);
        // A false result stops the chain here, and no next-interval job is queued for this device
        // and factor.
        if (!result) {
            return;
        }
        // 处理成功，创建下一个任务
        DeviceSummaryUnit nextUnit = unit.nextIntervalUnit(intervalChain.getNextIntervalType(unit.getTimeInterval()));
        if (nextUnit == null) {
            log.debug("doTask0 - no next. deviceId:{} factorCode:{} interval:{}", deviceId, factorCode, interval.getValue());
            return;
        }
        RedisDelayQueue<DeviceSummaryUnit> queue = queueManager.getQueue(nextUnit.getTimeInterval());
        // When no queue is registered for the next interval, the unit is dropped without a log
        // line.
        if (queue != null) {
            queue.add(nextUnit, nextUnit.getDelaySecond(), TimeUnit.SECONDS);
            log.info("doTask0 - next added to queue. deviceId:{} factorCode:{} timeInterval:{} unit:{}",
                    deviceId, factorCode, nextUnit.getTimeInterval(), nextUnit);
        }
    }
}
