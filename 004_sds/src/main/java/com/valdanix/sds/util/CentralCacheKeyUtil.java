package com.valdanix.sds.util;

/**
 * Keys of the central cache (Redis hashes) shared with the other platform services.
 */
public class CentralCacheKeyUtil {

    /** 设备属性信息 key 前缀 */
    private static final String DEVICE_ATTRIBUTE_INFO_PREFIX = "dev:attr:";

    /**
     * Key of the hash that holds a device's latest factor values, one field per factor code, e.g.
     * "dev:attr:ABC123".
     */
    public static String getDeviceAttributeInfoKey(String deviceId) {
        return DEVICE_ATTRIBUTE_INFO_PREFIX + deviceId;
    }
}
