package com.valdanix.sds.statistics.day;

import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.sds.statistics.TimeIntervalRedisDelayQueue;

import org.springframework.stereotype.Component;

/**
 * The Redis key and lock key must differ from other interval queues; DAY is how DelayQueueManager
 * maps this queue.
 */
@Component
public class DayDelayQueue extends TimeIntervalRedisDelayQueue {

    /**
     * 日汇总队列 redis 队列 key
     */
    private static final String key = "sds:delay:queue:day";
    /**
     * 日汇总队列 redis 锁 key
     */
    private static final String lockKey = "sds:delay:queue:day-lock";

    public DayDelayQueue() {
        super(key, lockKey);
    }

    @Override
    public TimeIntervalType getTimeIntervalType() {
        return TimeIntervalType.DAY;
    }
}
