/*
 * Converts a DeviceFactorValueTimeDto value to a Double, giving null for the string "NaN" or for
 * anything TsdbUtils.tryConvertToDouble cannot convert, after first cutting a "//" comment from
 * string values of devices whose id starts with ALXTT.
 */
package com.valdanix.sds.tsdb.util;

import com.alibaba.fastjson.JSON;
import com.valdanix.sds.dto.DeviceFactorValueTimeDto;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValueUtils {

    private static final Logger logger = LoggerFactory.getLogger(ValueUtils.class);

    public static Double getDoubleValue(DeviceFactorValueTimeDto dto) {

        Object value = dto.getValue();

        // Only the exact string "NaN" is caught here, and it is logged together with the whole dto
        // as JSON.
        if (Objects.equals("NaN", value)) {
            logger.warn("NaN value: {}", JSON.toJSONString(dto));
            return null;
        }

        //ALXTT 设备的值可能带有 // 注释，去掉注释部分
        String deviceTypeAlxtt = "ALXTT";
        // The device type is the first five characters of the device id, so an id shorter than
        // five characters throws StringIndexOutOfBoundsException.
        String deviceType = dto.getDeviceId().substring(0, 5);
        if (Objects.equals(deviceTypeAlxtt, deviceType)) {
            value = removeDoubleSplashComments(value);
        }

        Double doubleValue = TsdbUtils.tryConvertToDouble(dto.getCode(), value);

        if (doubleValue != null) {
            return doubleValue;
        }

        return null;
    }

    /**
     * Keeps the trimmed text before the first "//", e.g. "12.5 // check" becomes "12.5";
     * non-strings and strings without "//" come back unchanged.
     */
    private static Object removeDoubleSplashComments(Object value) {

        if (!(value instanceof String)) {
            return value;
        }

        String valStr = (String) value;

        int indexOfDoubleSplash = valStr.indexOf("//");
        if (indexOfDoubleSplash < 0) {
            return value;
        }

        String trim = valStr.substring(0, indexOfDoubleSplash).trim();

        logger.info("value {} contains //, return as {}", valStr, trim);
        
        return trim;
        
    }
}
