/*
 * Range checks for datapoint timestamps in epoch milliseconds: a fixed lower limit, and an upper
 * limit four days past the current clock.
 */
package com.valdanix.sds.tsdb.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatapointUtils {
    private static final Logger logger = LoggerFactory.getLogger(DatapointUtils.class);

    /**
     * 2015-01-01 00:00:00
     */
    private static final long MIN_MILLIS = 1420041600000L;

    /**
     * 不能超过当前时间之后的几天
     */
    private static final long MAX_FUTURE_EXCEED_MS = TimeUnit.DAYS.toMillis(4);

    private static Supplier<Long> currentMillisSupplier = System::currentTimeMillis;

    public static boolean isTooEarly(long time) {
        if (time < MIN_MILLIS) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isTooFuture(long time) {
        // The upper bound moves with the clock. For example, at now = 1,000,000,000,000 ms, any
        // time above 1,000,345,600,000 (now plus 345,600,000 ms) counts as too far ahead.
        if (time > currentMillisSupplier.get() + MAX_FUTURE_EXCEED_MS) {
            return true;
        } else {
            return false;
        }
    }
}
