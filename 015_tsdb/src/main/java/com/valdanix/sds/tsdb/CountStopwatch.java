/*
 * Measures throughput: createStarted starts the timer and a zeroed atomic counter, increment adds
 * to that counter atomically, and printRate reports the count and the per-second rate.
 */
package com.valdanix.sds.tsdb;

import com.google.common.base.Stopwatch;

import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class CountStopwatch {

    private Stopwatch stopwatch;
    private AtomicLong count;
    private NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * Private so instances come only from createStarted, which sets both fields.
     */
    private CountStopwatch() {
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(2);
    }

    public static CountStopwatch createStarted() {
        CountStopwatch countStopwatch = new CountStopwatch();
        countStopwatch.stopwatch = Stopwatch.createStarted();
        countStopwatch.count = new AtomicLong();
        return countStopwatch;
    }

    public void increment(long deltaCount) {
        count.addAndGet(deltaCount);
    }

    public String printRate() {
        long elapsedMillis = stopwatch.elapsed(TimeUnit.MILLISECONDS);
        long count = this.count.get();
        // Events per second: 500 counted over 2000 ms gives 250. If no whole millisecond has
        // passed, the division yields Infinity, or NaN when the count is also zero.
        double rate = count * 1000D / elapsedMillis;
        return String.format("count: %s, rate: %s", count, numberFormat.format(rate));
    }
}
