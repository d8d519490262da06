/*
 * Indexes every TimeIntervalRedisDelayQueue bean by its interval type's integer value, so callers
 * can pick the queue that matches a summary unit's interval. init must run before getQueue, and
 * getQueue returns null for an interval that has no registered queue.
 */
package com.valdanix.sds.statistics;

import com.valdanix.tool.redis.queue.RedisDelayQueue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelayQueueManager {

    @Autowired
    List<TimeIntervalRedisDelayQueue> redisDelayQueues;

    private Map<Integer, TimeIntervalRedisDelayQueue> queueHashMap;

    @PostConstruct
    public void init() {
        queueHashMap = new HashMap<>();
        for (TimeIntervalRedisDelayQueue queue : redisDelayQueues) {
            // If two queues report the same interval value, the one later in the injected list
            // replaces the earlier one.
            queueHashMap.put(
                    queue.getTimeIntervalType().getValue(),
                    queue);
        }
    }

    /**
     * 获取对应时间间隔的队列
     *
     * @param timeInterval 时间间隔
     * @return 对应时间间隔的队列
     */
    public RedisDelayQueue<DeviceSummaryUnit> getQueue(Integer timeInterval) {
        return queueHashMap.get(timeInterval);
    }
}
