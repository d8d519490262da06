/*
 * Builds colon-joined cache keys that identify one device and factor pair, tagged by whether it
 * came from a stored model record or an incoming data object. The two factory methods fill the
 * private constructor, and toKey joins the fixed prefixes with the tag, device id and factor code.
 */
package com.valdanix.sds.dto;

import com.google.common.base.Joiner;
import com.valdanix.sds.dto.DeviceFactorData;
import com.valdanix.sds.model.mongo.DeviceDataModel;

/**
 * @descrption: DeviceAndFactor
 */
public class DeviceFactorKey {
    private String deviceId;
    private String factorCode;
    /**
     * Holds MODEL_TYPE or DATA_TYPE rather than a model object, so the same device and factor give
     * two distinct keys for the two sources.
     */
    private String model;
    public static final String SDS = "sds";
    public static final String MODEL_TYPE = "model";
    public static final String DATA_TYPE = "data";
    public static final String DEVICE_FACTOR_KEY_PREFIX = "filterDeviceFactor";

    private static final Joiner JOINER = Joiner.on(":");

    private DeviceFactorKey(String model, String deviceId, String factorCode) {
        this.model = model;
        this.deviceId = deviceId;
        this.factorCode = factorCode;
    }

    public static DeviceFactorKey factorKey(DeviceDataModel model) {
        return new DeviceFactorKey(MODEL_TYPE, model.getDeviceId(), model.getFactorCode());
    }

    public static DeviceFactorKey factorKey(DeviceFactorData data) {
        return new DeviceFactorKey(DATA_TYPE, data.getDeviceId(), data.getDeviceFactorCode());
    }

    /**
     * For a model record with device id D1 and factor code F1 the key is
     * sds:filterDeviceFactor:model:D1:F1; a null part makes the Guava Joiner throw.
     */
    public String toKey() {
        return JOINER.join(SDS,DEVICE_FACTOR_KEY_PREFIX,model,deviceId,factorCode);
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
