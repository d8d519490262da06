package com.valdanix.sds.factor.filtering;

/**
 * A filtered value and its position in the cached value list.
 */
public class FixedValue {

    private final int index;

    private final Double value;

    public FixedValue(int index, Double value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public Double getValue() {
        return value;
    }
}
