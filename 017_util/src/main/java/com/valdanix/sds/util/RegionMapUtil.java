/*
 * Rescales a value linearly from one range to another, and returns it unchanged if any bound is
 * null.
 */
package com.valdanix.sds.util;

public class RegionMapUtil {
    /**
     * 线性区间映射
     */
    public static double linerMap(double value, Double sourceRegionLow, Double sourceRegionHigh, Double targetRegionLow, Double targetRegionHigh){
        if(sourceRegionLow==null || sourceRegionHigh==null || targetRegionLow==null ||targetRegionHigh==null){
            return value;
        }
        // E.g. 5 in 0..10 maps to 100+5*100/10 = 150 in 100..200.
        return targetRegionLow+(value-sourceRegionLow)*(targetRegionHigh-targetRegionLow)/(sourceRegionHigh-sourceRegionLow);
    }
}
