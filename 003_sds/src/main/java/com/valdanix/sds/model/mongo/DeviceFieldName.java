/*
 * Exposes the stored name of five device-data fields, letting an implementation choose alias or
 * full names.
 */
package com.valdanix.sds.model.mongo;

public interface DeviceFieldName {

    String deviceId();

    String factorCode();

    String deviceType();

    String createDatetime();

    String correctValue();

}
