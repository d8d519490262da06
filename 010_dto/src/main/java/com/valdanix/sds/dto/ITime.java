/*
 * Get and set access to a time held as a nullable Long.
 */
package com.valdanix.sds.dto;

public interface ITime {

    Long getTime();

    void setTime(Long time);
}
