/*
 * Lists three value kinds; doubleValue reads the double at a given index from one time-value
 * entry.
 */
package com.valdanix.sds.dao.tsdb;

import com.baidubce.services.tsdb.model.Group;

public enum ValueType {
    DOUBLE(),
    LONG(),
    STRING(),
    ;



    public static double doubleValue(int index, Group.TimeAndValue timeAndValue) {
        return timeAndValue.getDoubleValue(index);
    }
}
