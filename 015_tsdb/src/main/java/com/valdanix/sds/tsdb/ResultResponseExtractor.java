/*
 * Turns a TSDB query response into one list per result, holding the extractor's output for every
 * time-and-value entry across all of that result's groups.
 */
package com.valdanix.sds.tsdb;

import com.baidubce.services.tsdb.model.Group;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.services.tsdb.model.Result;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultResponseExtractor<T> implements BiFunction<QueryDatapointsResponse, TimeAndValueExtractor<T>, List<List<T>>>{

    private static final Logger logger = LoggerFactory.getLogger(ResultResponseExtractor.class);

    @Override
    public List<List<T>> apply(QueryDatapointsResponse response, TimeAndValueExtractor<T> timeAndValueExtractor) {
        List<List<T>> resultList = new LinkedList<>();
        for (Result result : response.getResults()) {
            // Created for each result and added even when empty or when a group failed, so the
            // outer list has one entry per result.
            final List<T> groupList = new LinkedList<>();
            for (Group group : result.getGroups()) {
                try {
                    for (int i = 0; i < group.getTimeAndValueList().size(); i++) {
                        // The index passed is the entry's position within its group, not a value
                        // column as in ListResponseExtractor.
                        T apply = timeAndValueExtractor.apply(group.getTimeAndValueList().get(i), i);
                        groupList.add(apply);
                    }
                } catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
            resultList.add(groupList);
        }
        return resultList;
    }
}
