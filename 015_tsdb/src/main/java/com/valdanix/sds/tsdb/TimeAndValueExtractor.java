/*
 * Function reading a value of type T from one time-value entry at a slot index.
 */
package com.valdanix.sds.tsdb;

import com.baidubce.services.tsdb.model.Group;

import java.util.function.BiFunction;

public interface TimeAndValueExtractor<T> extends BiFunction<Group.TimeAndValue, Integer, T> {

}
