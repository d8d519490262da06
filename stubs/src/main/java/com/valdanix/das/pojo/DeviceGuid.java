// Replacement of the maker's shared library class com.valdanix.das.pojo.DeviceGuid, written from its callers in SDS.
package com.valdanix.das.pojo;

/**
 * Device identity of the cloud platform itself, used as the target of messages it sends.
 */
public class DeviceGuid {

    private static final String CLOUD_TYPE = "CLOUD";

    private static final String CLOUD_NUM = "0001";

    private DeviceGuid() {
    }

    public static String getCloudType() {
        return CLOUD_TYPE;
    }

    public static String getCloudNum() {
        return CLOUD_NUM;
    }
}
