/*
 * Serializable mutable holder of one factor's maximum, minimum and average as nullable Double
 * values; FactorBaseStatisticsData extends it with sum and count.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;

/**
 * Maximum, minimum and average of one factor over a time range.
 */
public class DeviceFactorStatisticsData implements Serializable {

    private String factorCode;
    private Double maxValue;
    private Double minValue;
    /**
     * Stays null unless set; convertTo in the subclass fills it as sum divided by count, so a sum
     * of 12.0 over a count of 4 gives 3.0.
     */
    private Double avgValue;

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public Double getAvgValue() {
        return avgValue;
    }

    public void setAvgValue(Double avgValue) {
        this.avgValue = avgValue;
    }
}
