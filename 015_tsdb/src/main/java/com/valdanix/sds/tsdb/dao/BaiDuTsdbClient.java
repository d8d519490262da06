/*
 * Wraps a TsdbClient so that writes are split into batches of at most 10000 datapoints, throttled
 * by a Guava RateLimiter counted in datapoints per second, and tallied in a CountStopwatch.
 * Callers pass whole lists to doWrite, which sends each batch in order through doRateLimitWrite. A
 * daemon single-thread scheduler logs the tallied rate every 20 seconds after a 60-second start
 * delay.
 */
package com.valdanix.sds.tsdb.dao;

import com.baidubce.services.tsdb.TsdbClient;
import com.baidubce.services.tsdb.model.Datapoint;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.RateLimiter;
import com.valdanix.sds.tsdb.CountStopwatch;

import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaiDuTsdbClient {

    private static final Logger logger = LoggerFactory.getLogger(BaiDuTsdbClient.class);

    protected TsdbClient tsdbClient;

    /**
     * 限流器
     */
    private final RateLimiter rateLimiter;

    /**
     * TSDB一次写入的最大数量
     */
    private static final int TSDB_MAX_DATAPOINT_COUNT_PER_REQUEST = 10000;

    /**
     * 每秒写入的数量统计
     */
    private CountStopwatch countStopwatch = CountStopwatch.createStarted();
    /**
     * limitedWriteRate is permits per second, and each permit is one datapoint; the scheduler is
     * not kept in a field, and its daemon thread does not keep the JVM alive.
     */
    public BaiDuTsdbClient(TsdbClient tsdbClient, int limitedWriteRate) {
        this.tsdbClient = tsdbClient;

        rateLimiter = RateLimiter.create(limitedWriteRate);

        // 定时器 每隔20秒，统计每秒写入tsdb数据点的数量，并打印到日志中
        new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().namingPattern("TsdbUtils-schedule-pool-%d").daemon(true).build()).scheduleAtFixedRate(() -> {
            String msg = countStopwatch.printRate();
            logger.info("Write datapoint info: " + msg);
        }, 60, 20, TimeUnit.SECONDS);
    }

    /**
     * 先限流，后写入
     */
    public void doWrite(List<Datapoint> pointList) {
        int totalSize = pointList.size();
        if (totalSize <= TSDB_MAX_DATAPOINT_COUNT_PER_REQUEST) {
            doRateLimitWrite(pointList);
            return;
        }

        // Example: 25000 points become batches of 10000, 10000 and 5000, each throttled and
        // written one after another on the calling thread.
        List<List<Datapoint>> partitionList = Lists.partition(pointList, TSDB_MAX_DATAPOINT_COUNT_PER_REQUEST);
        for (List<Datapoint> partition : partitionList) {
            doRateLimitWrite(partition);
        }
    }

    /**
     * 指定该操作的令牌数，避免令牌不足的情况
     */
    private void doRateLimitWrite(List<Datapoint> pointList) {
        long lastCurrTime = System.currentTimeMillis();

        // Guava charges a large acquire to the following call, so a 10000-point batch at rate 5000
        // may return at once when idle but make the next acquire wait about two seconds.
        int size = pointList.size();
        // 1 acquire a number of permits.
        rateLimiter.acquire(size);

        // 2 write to tsdb
        tsdbClient.writeDatapoints(pointList);

        // 3 increment counter
        countStopwatch.increment(size);

        // The logged cost includes the rate-limit wait; the counter above is only incremented
        // after writeDatapoints returns, so a throwing write is never counted.
        logger.info("doRateLimitWrite - tsdb cost:{}. pointList size:{}",
                System.currentTimeMillis() - lastCurrTime, size);
    }
}
