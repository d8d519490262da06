/*
 * Reads a map entry as a Long, giving null when the key is absent or mapped to null.
 */
package com.valdanix.sds.api.util;

import java.util.Map;

public class NumberUtils {

    public static Long getLong(Map<String, Object> map, String key) {
        Object paramVal = map.get(key);
        if (paramVal == null) {
            return null;
        }
        // Non-Number values throw ClassCastException; a Double such as 2.9 truncates to 2.
        return ((Number) paramVal).longValue();
    }
}
