/*
 * Converts a map value or a Date to a Long, returning null when the input is null.
 */
package com.valdanix.sds.util;

import java.util.Date;
import java.util.Map;

public class NumberUtils {

    public static Long getLong(Map<String,Object> map, String key){
    	Object paramVal = map.get(key);
    	if(paramVal==null){
    		return null;
    	}
		// A value that is not a Number throws ClassCastException.
		return ((Number)paramVal).longValue();
    }

    public static Long getLong(Date date){
    	return date==null?null:date.getTime();
    }
}
