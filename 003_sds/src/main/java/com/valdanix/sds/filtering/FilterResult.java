/*
 * Carries a filter's output values together with the indexes it changed, and hands those changes
 * out one at a time as index and value pairs through a cursor.
 */
package com.valdanix.sds.filtering;

import com.valdanix.sds.factor.filtering.FixedValue;

import java.util.List;

public class FilterResult {
    private int currentFixedIndex = 0;
    private List<Integer> fixedIndexes;
    private List<Double> result;

    public FilterResult(List<Integer> indexes, List<Double> result) {
        this.fixedIndexes = indexes;
        this.result = result;
    }

    public List<Integer> getFixedIndexes() {
        return fixedIndexes;
    }

    public List<Double> getResult() {
        return result;
    }

    /**
     * The cursor is shared, so each nextFixed call advances it and a second pass needs reset
     * first. With indexes [2] and results [1.0, 2.0, 3.5], one call yields index 2 with 3.5.
     */
    public boolean hasNextFixed() {
        return currentFixedIndex < fixedIndexes.size();
    }

    public FixedValue nextFixed() {
        int index = fixedIndexes.get(currentFixedIndex);
        currentFixedIndex++;
        return new FixedValue(index, result.get(index));
    }

    public void reset() {
        currentFixedIndex = 0;
    }
}
