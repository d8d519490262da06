package com.valdanix.sds.statistics;

import com.valdanix.sds.api.constant.TimeIntervalType;
import com.valdanix.tool.redis.queue.RedisDelayQueue;

/**
 * Redis delay queue of the summary units of one time interval; DelayQueueManager finds each queue
 * by its interval type.
 */
public abstract class TimeIntervalRedisDelayQueue extends RedisDelayQueue<DeviceSummaryUnit> {

    public TimeIntervalRedisDelayQueue(String key, String lockKey) {
        super(key, lockKey);
    }

    /**
     * 队列对应的时间间隔
     */
    public abstract TimeIntervalType getTimeIntervalType();
}
