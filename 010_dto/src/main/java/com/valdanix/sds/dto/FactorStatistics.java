/*
 * Serializable summary of one factor's values, holding first, last, subtract, max, min, sum, count
 * and average figures. Every getter and setter only stores or returns its field, so nothing here
 * derives one figure from another, and callers are responsible for keeping avgValue, sumValue and
 * countValue consistent with each other.
 */
package com.valdanix.sds.dto;

import java.io.Serializable;

public class FactorStatistics implements Serializable {

    /**
     * Each FIELD_* string equals the name of one private field below, so code that refers to a
     * statistic by field name can use these constants; renaming a field without changing its
     * constant breaks that match.
     */
    public static final String FIELD_FIRST = "firstValue";
    public static final String FIELD_LAST = "lastValue";
    public static final String FIELD_SUBTRACT = "subtractValue";
    public static final String FIELD_MAX = "maxValue";
    public static final String FIELD_MIN = "minValue";
    public static final String FIELD_SUM = "sumValue";
    public static final String FIELD_COUNT = "countValue";
    public static final String FIELD_AVG = "avgValue";


    private String factorCode;
    private Double firstValue;
    private Double lastValue;
    private Double subtractValue;
    private Double maxValue;
    private Double minValue;
    private Double sumValue;
    /**
     * countValue is an Integer while every other statistic is a Double.
     */
    private Integer countValue;
    private Double avgValue;

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    public Double getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(Double firstValue) {
        this.firstValue = firstValue;
    }

    public Double getLastValue() {
        return lastValue;
    }

    public void setLastValue(Double lastValue) {
        this.lastValue = lastValue;
    }

    public Double getSubtractValue() {
        return subtractValue;
    }

    public void setSubtractValue(Double subtractValue) {
        this.subtractValue = subtractValue;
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

    public Double getSumValue() {
        return sumValue;
    }

    public void setSumValue(Double sumValue) {
        this.sumValue = sumValue;
    }

    public Integer getCountValue() {
        return countValue;
    }

    public void setCountValue(Integer countValue) {
        this.countValue = countValue;
    }

    public Double getAvgValue() {
        return avgValue;
    }

    public void setAvgValue(Double avgValue) {
        this.avgValue = avgValue;
    }
}
