/*
 * Summarises one device summary unit over a start-end range, returning a boolean.
 */
package com.valdanix.sds.service;

import com.valdanix.sds.statistics.DeviceSummaryUnit;

public interface ISummaryService {

	public boolean summary(DeviceSummaryUnit sdu,Long startTime,Long endTime);
}
