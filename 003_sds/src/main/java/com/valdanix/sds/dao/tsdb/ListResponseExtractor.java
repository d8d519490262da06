/*
 * Flattens a TSDB query response into one list. It walks every result, group and time-value entry,
 * and calls the supplied extractor for each of the first length value slots. Null slots are
 * skipped while filterNullValue is true, its value from construction.
 */
package com.valdanix.sds.dao.tsdb;

import com.valdanix.sds.tsdb.TimeAndValueExtractor;
import com.baidubce.services.tsdb.model.Group;
import com.baidubce.services.tsdb.model.QueryDatapointsResponse;
import com.baidubce.services.tsdb.model.Result;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListResponseExtractor<T> implements BiFunction<QueryDatapointsResponse, TimeAndValueExtractor<T>, List<T>> {

    private static final Logger log = LoggerFactory.getLogger(ListResponseExtractor.class);

    private boolean filterNullValue = true;

    /**
     * Number of value slots read per entry, indexes 0 to length-1; a length of zero yields an
     * empty list.
     */
    private int length;

    public ListResponseExtractor(int length) {
        this.length = length;
    }

    @Override
    public List<T> apply(QueryDatapointsResponse response, TimeAndValueExtractor<T> timeAndValueExtractor) {
        List<T> values = new LinkedList<>();
        for (Result result : response.getResults()) {
            for (Group group : result.getGroups()) {
            	// An exception inside one group is logged and ends only that group; values already
            	// added and later groups are kept.
            	try {
            		for (Group.TimeAndValue timeAndValue : group.getTimeAndValueList()) {
                        for (int i = 0; i < length; i++) {
                            boolean nullValue = timeAndValue.isNull(i);
                            if (!nullValue) {
                                T apply = timeAndValueExtractor.apply(timeAndValue, i);
                                values.add(apply);
                            } else if (!filterNullValue) {
                                values.add(null);
                            }
                        }
                    }		
				} catch (Exception e) {
					log.error("查询TSDB出现错误",e);
				}
            }
        }
        return values;
    }
}
