package com.valdanix.sds.dto;

/**
 * Summary values of one period: sum, min, max, first and last value, the number of values and the
 * period's datetime (epoch ms). The names are also the stored field names.
 */
public class SummaryTimeValue {

    private Double sum;
    private Double min;
    private Double max;
    private Double first;
    private Double last;
    private Long count;
    private Long datetime;

    public Double getSum() {
        return sum;
    }

    public void setSum(Double sum) {
        this.sum = sum;
    }

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getFirst() {
        return first;
    }

    public void setFirst(Double first) {
        this.first = first;
    }

    public Double getLast() {
        return last;
    }

    public void setLast(Double last) {
        this.last = last;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public Long getDatetime() {
        return datetime;
    }

    public void setDatetime(Long datetime) {
        this.datetime = datetime;
    }
}
