/*
 * Builds underscore-joined time-series names: a metric from a device type, and factor codes that
 * may carry the suffix of the raw or filtered FieldType.
 */
package com.valdanix.sds.tsdb.util;

import com.google.common.base.Joiner;
import com.valdanix.sds.tsdb.FieldType;

import java.io.Serializable;

public class TsdbNameUtil {
    private static final String DEVICE_TYPE_PREFIX = "SDS";
    private static final String FACTOR_CODE_PREFIX = "F";

    private static final String SPLIT = "_";

    private static final FieldType RAW_SUFFIX = FieldType.RAW;
    private static final FieldType CORRECTED_SUFFIX = FieldType.FILTERED;

    private static final Joiner JOINER = Joiner.on(SPLIT);

    public static String getMetric(String deviceType) {
        // Hyphens become underscores so the metric uses a single separator; for example, device
        // type "A-1" gives "SDS_A_1".
        return JOINER.join(DEVICE_TYPE_PREFIX, deviceType.replace("-", SPLIT));
    }

    public static String getFactorCode(Long factorCode) {
        return JOINER.join(FACTOR_CODE_PREFIX, factorCode);
    }

    public static String getRawFactorCode(Long factorCode) {
        return JOINER.join(FACTOR_CODE_PREFIX, factorCode, RAW_SUFFIX.suffix());
    }

    public static String getRawFactorCode(String code) {
        return JOINER.join(code, RAW_SUFFIX.suffix());
    }

    /**
     * Unlike getRawFactorCode(Long), no F prefix is added here: the argument's string form is
     * joined as given with the FILTERED suffix.
     */
    public static String getCorrectFactorCode(Serializable factorCode) {
        return JOINER.join(factorCode, CORRECTED_SUFFIX.suffix());
    }

}
