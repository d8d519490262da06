/*
 * Flattens a TSDB query response into one list by reading a fixed number of value columns from
 * every time-and-value entry of every group in every result. The column count comes from the
 * constructor, and the supplied extractor turns each non-null cell into an element, in response
 * order.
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

public class ListResponseExtractor<T> implements BiFunction<QueryDatapointsResponse, TimeAndValueExtractor<T>, List<T>> {

    private static final Logger logger = LoggerFactory.getLogger(ListResponseExtractor.class);
    /**
     * True and not changed by any shown code, so null cells are logged at debug level and skipped.
     */
    private boolean filterNullValue = true;
    /**
     * Number of value indexes read per entry; zero yields an empty list.
     */
    private  int  length;

    public ListResponseExtractor(int length) {
        this.length = length;
    }

    @Override
    public List<T> apply(QueryDatapointsResponse response, TimeAndValueExtractor<T> timeAndValueExtractor) {
        List<T> values = new LinkedList<>();
        for (Result result : response.getResults()) {
            for (Group group : result.getGroups()) {
                // A failure inside a group is logged and ends only that group; elements already
                // added from it stay, and the next group is still read.
                try {
                    for (Group.TimeAndValue timeAndValue : group.getTimeAndValueList()) {
                        // Example: length 2 and two entries whose second has index 1 null give
                        // three elements.
                        for (int i = 0; i < length; i++) {
                            boolean nullValue = timeAndValue.isNull(i);
                            if (!nullValue) {
                                T apply = timeAndValueExtractor.apply(timeAndValue, i);
                                values.add(apply);
                            } else {
                                logger.debug("apply - null value, timeAndValue:{}", timeAndValue);
                                if (!filterNullValue) {
                                    values.add(null);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error(e.toString(), e);
                }
            }
        }
        return values;
    }
}
