/*
 * Holds a filtered value list and the indexes that were changed, and walks those indexes with a
 * cursor. Call hasNextFixed before each nextFixed, which pairs an index with its value from the
 * result list; reset rewinds the cursor for another pass.
 */
package com.valdanix.sds.factor.filtering;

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

    public boolean hasNextFixed() {
        return currentFixedIndex < fixedIndexes.size();
    }

    public FixedValue nextFixed() {
        int index = fixedIndexes.get(currentFixedIndex);
        currentFixedIndex += 1;

        return new FixedValue(index, result.get(index));
    }

    public void reset() {
        this.currentFixedIndex = 0;
    }
}
