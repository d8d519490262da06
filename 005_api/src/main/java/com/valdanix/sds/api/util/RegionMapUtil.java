package com.valdanix.sds.api.util;

public class RegionMapUtil {

    // Linearly maps value from the source range onto the target range; without all bounds the value is returned unchanged
    public static double linerMap(double value, Double sourceRegionLow, Double sourceRegionHigh, Double targetRegionLow, Double targetRegionHigh) {
        if (sourceRegionLow == null || sourceRegionHigh == null || targetRegionLow == null || targetRegionHigh == null) {
            return value;
        }

        // 5 in 0..10 maps onto 100..200 as 150; equal source bounds yield infinity or NaN, not an
        // exception.
        return targetRegionLow + (value - sourceRegionLow) * (targetRegionHigh - targetRegionLow) / (sourceRegionHigh - sourceRegionLow);
    }
}
