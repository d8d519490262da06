/*
 * Builds a collection name by joining "statistics" and the TimeIntervalType looked up for the
 * given int, with an underscore between them.
 */
package com.valdanix.sds.util;

import com.google.common.base.Joiner;
import com.valdanix.sds.api.constant.TimeIntervalType;

public class NameUtil {

    private static final String SPLIT = "_";
    private static final String COLLECTION_PREFIX = "statistics";

    public static String getDsmsCollectionName(int type) {
        return Joiner.on(SPLIT).join(COLLECTION_PREFIX, TimeIntervalType.getType(type));
    }

}
