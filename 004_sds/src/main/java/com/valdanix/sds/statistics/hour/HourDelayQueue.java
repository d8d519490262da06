/*
 * Redis-backed delay queue for hour-interval summary jobs, stored under its own queue key and lock
 * key.
 */
package com.valdanix.sds.statistics.hour;

import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.statistics.TimeIntervalRedisDelayQueue;

import org.springframework.stereotype.Component;

@Component
public class HourDelayQueue extends TimeIntervalRedisDelayQueue {

    /**
     * 小时汇总队列 redis 队列 key
     */
    private static final String key = "sds:delay:queue:hour";
    /**
     * 小时汇总队列 redis 锁 key
     */
    private static final String lockKey = "sds:delay:queue:hour-lock";

    public HourDelayQueue() {
        super(key, lockKey);
    }

    @Override
    public TimeIntervalType getTimeIntervalType() {
        // DelayQueueManager files this queue under HOUR's value, so units whose interval is HOUR
        // are added here.
        return TimeIntervalType.HOUR;
    }
}
