/*
 * Builds colon-joined Redis key strings for one device factor, from either a stored device data
 * model or a corrected value record. The two factory methods differ only in the type segment and
 * in which getters they read.
 */
package com.valdanix.sds.dto;

import com.google.common.base.Joiner;
import com.valdanix.sds.mongo.model.DeviceDataModel;

public class DeviceFactorKey {
    private String deviceId;
    private String factorCode;
    private String model;

    public final static String SDS = "sds";
    public final static String MODEL_TYPE = "model";
    public final static String DATA_TYPE = "data";
    public final static String DEVICE_FACTOR_KEY_PREFIX = "filterDeviceFactor";
    private final static Joiner JOINER = Joiner.on(":");

    private DeviceFactorKey(String model, String deviceId, String factorCode) {
        this.model = model;
        this.deviceId = deviceId;
        this.factorCode = factorCode;
    }

    public static DeviceFactorKey factorKey(DeviceDataModel model) {
        return new DeviceFactorKey(MODEL_TYPE, model.getDeviceId(), model.getFactorCode());
    }

    public static DeviceFactorKey factorKey(CorrectDeviceFactorValueTimeDto data) {
        return new DeviceFactorKey(DATA_TYPE, data.getDeviceId(), data.getCode());
    }

    /**
     * Segment order is fixed: SDS, prefix, type, device id, factor code, so DATA_TYPE with device
     * D1 and code a01 gives sds:filterDeviceFactor:data:D1:a01. Guava's Joiner throws
     * NullPointerException on a null part.
     */
    public String toKey() {
        return JOINER.join(SDS, DEVICE_FACTOR_KEY_PREFIX, model, deviceId, factorCode);
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getFactorCode() {
        return factorCode;
    }

    public String getModel() {
        return model;
    }
}
