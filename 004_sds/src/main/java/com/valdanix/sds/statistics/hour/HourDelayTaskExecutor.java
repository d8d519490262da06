/*
 * Connects the hour queue, HourDelayQueue, to the shared StatisticsDelayTask through the generic
 * DelayTaskExecutor, which receives both in its constructor.
 */
package com.valdanix.sds.statistics.hour;

import com.valdanix.sds.statistics.DeviceSummaryUnit;
import com.valdanix.sds.statistics.StatisticsDelayTask;
import com.valdanix.tool.redis.queue.DelayTaskExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HourDelayTaskExecutor extends DelayTaskExecutor<DeviceSummaryUnit> {

    /**
     * The injected queue is the hour queue, so this executor receives hour summary units only.
     */
    @Autowired
    public HourDelayTaskExecutor(HourDelayQueue delayQueue, StatisticsDelayTask delayTask) {
        super("", 10, 2, delayQueue, delayTask);
    }
}
