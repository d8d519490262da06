/*
 * Adds a factor code to the inherited summary statistics, so one record names the factor that its
 * sum, min, max, first, last, count and time belong to.
 */
package com.valdanix.sds.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class SummaryData extends SummaryTimeValue {
    @Schema(title = "因子编码")
    private String factorCode;

    public String getFactorCode() {
        return factorCode;
    }

    public void setFactorCode(String factorCode) {
        this.factorCode = factorCode;
    }

    /**
     * Reads the inherited fields through their getters and prints them after the factor code.
     */
    @Override
    public String toString() {
        return "SummaryData{" +
                "factorCode='" + factorCode + '\'' +
                ", sum=" + getSum() +
                ", min=" + getMin() +
                ", max=" + getMax() +
                ", first=" + getFirst() +
                ", last=" + getLast() +
                ", count=" + getCount() +
                ", datetime=" + getDatetime() +
                '}';
    }
}
