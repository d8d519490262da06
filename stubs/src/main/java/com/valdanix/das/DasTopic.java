// Replacement of the maker's shared library class com.valdanix.das.DasTopic, written from its callers in SDS.
package com.valdanix.das;

/**
 * Kafka topics of the device access system (DAS).
 */
public class DasTopic {

    /** Topic on which device data is published, as CacheMsgWrap JSON keyed by source device id. */
    private static final String DAS_DATA_TOPIC = "dms.device.data";

    private DasTopic() {
    }

    public static String getDasDataTopic() {
        return DAS_DATA_TOPIC;
    }
}
