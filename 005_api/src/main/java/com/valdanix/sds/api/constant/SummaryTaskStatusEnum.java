/*
 * Lists the states a summary task can be in, as plain constants.
 */
package com.valdanix.sds.api.constant;

public enum SummaryTaskStatusEnum {
    NEW,
    RUNNING,
    INTERRUPT,
    FINISHED;
}
