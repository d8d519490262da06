/*
 * Holds the tag-name constant for the device identifier as a plain string.
 */
package com.valdanix.sds.tsdb.constant;

public interface ModelConstant {

    String TAG_DEVICE_ID = "deviceId";

}
