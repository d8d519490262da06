/*
 * String constants for device-data field names: the stored snake_case keys and, under a FULL_
 * prefix, the Java property names, with the same values DeviceFields returns from alias() and
 * fullName(). _id has only one form.
 */
package com.valdanix.sds.mongo.model;

public interface Dfc {

    String ID = "_id";

    String DEVICE_ID = "device_id";
    String FULL_DEVICE_ID = "deviceId";

    String CREATE_DATETIME = "create_datetime";
    String FULL_CREATE_DATETIME = "createDatetime";

    String FACTOR_CODE = "factor_code";
    String FULL_FACTOR_CODE = "factorCode";

    String ORIGINAL_VALUE = "original_value";
    String FULL_ORIGINAL_VALUE = "originalValue";

    String CORRECT_VALUE = "correct_value";
    String FULL_CORRECT_VALUE = "correctValue";

    String LAST_MODIFY_DATETIME = "last_modify_datetime";
    String FULL_LAST_MODIFY_DATETIME = "lastModifyDatetime";
}
