/*
 * Holds the two subscription topic names as interface constants, plus a static check for whether
 * an epoch-millisecond timestamp falls on the current calendar day.
 */
package com.valdanix.sds.constant;

import java.util.Calendar;

/**
 * 订阅主题
 */
public interface SdsTopic {
    /**
     * 设备实时数据
     */
    String REAL_TIME_DATA = "SDS_REAL_TIME_DATA";

    /**
     * 设备历史数据
     */
    String HISTORY_TIME_DATA = "SDS_HISTORY_TIME_DATA";
    
    static boolean isToday(Long timestamp){
    	boolean flag=false;
    	if(timestamp==null){
    		return flag;
    	}
    	Calendar now=Calendar.getInstance();
    	Calendar test=Calendar.getInstance();
    	test.setTimeInMillis(timestamp);
    	// Compares era, year and day-of-year in the default time zone and locale; a null timestamp
    	// returns false instead of throwing.
    	if(now.get(Calendar.ERA)==test.get(Calendar.ERA) && now.get(Calendar.YEAR)==test.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR)==test.get(Calendar.DAY_OF_YEAR)){
    		flag=true;
    	}
    	return flag;
    }
}
