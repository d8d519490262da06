package com.valdanix.sds.dto;

/**
 * The value part of one map-reduce row: maximum, minimum, sum and count of one factor. Partial
 * rows (one per month collection) are merged by adding sum and count, and the average is worked
 * out only in convertTo.
 */
public class FactorBaseStatisticsData extends DeviceFactorStatisticsData {

    private Double sumValue;
    private Long count;

    public Double getSumValue() {
        return sumValue;
    }

    public void setSumValue(Double sumValue) {
        this.sumValue = sumValue;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    /**
     * A new object with code, maximum, minimum and average (sum / count); the average stays null
     * when sum or count is missing or count is 0.
     */
    public DeviceFactorStatisticsData convertTo() {
        DeviceFactorStatisticsData data = new DeviceFactorStatisticsData();
        data.setFactorCode(getFactorCode());
        data.setMaxValue(getMaxValue());
        data.setMinValue(getMinValue());
        if (sumValue != null && count != null && count != 0) {
            data.setAvgValue(sumValue / count);
        }
        return data;
    }

    @Override
    public String toString() {
        return "FactorBaseStatisticsData{" +
                "factorCode='" + getFactorCode() + '\'' +
                ", maxValue=" + getMaxValue() +
                ", minValue=" + getMinValue() +
                ", sumValue=" + sumValue +
                ", count=" + count +
                '}';
    }
}
