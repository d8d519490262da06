/*
 * Validates query parameters for device id, time range and paging with Guava Preconditions, so any
 * failure throws IllegalArgumentException carrying one of the messages below.
 */
package com.valdanix.sds.api.util;

import com.google.common.base.Preconditions;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

public class ParamUtils {

    private static final String ERR_DEVICE_ID_NULL = "设备Id不可为空";

    private static final String ERR_DATE_SPAN = "时间区间查询时，开始时间[%s]必须小于等于结束时间[%s]";

    private static final String ERR_DATE_END_TIME = "时间区间查询时，结束时间不能超出未来24小时外";

    private static final String ERR_PAGE_INDEX_NULL = "分页查询时，页码不可为空";

    private static final String ERR_PAGE_SIZE_NULL = "分页查询时，每页容量不可为空";

    private static final String ERR_PAGE_INDEX = "分页查询时，开始页码须从 0 计数";

    private static final String ERR_PAGE_SIZE_MIN = "分页查询时，每页容量须大于等于 1";

    private static final String ERR_PAGE_SIZE_MAX = "分页查询时，每页容量最多 1000";

    public static void checkDeviceId(String deviceId) {
        Preconditions.checkArgument(deviceId != null, ERR_DEVICE_ID_NULL);
        Preconditions.checkArgument(!deviceId.isEmpty(), ERR_DEVICE_ID_NULL);
    }

    /**
     * Converts both dates to epoch milliseconds and applies the same begin-not-after-end rule.
     */
    public static void checkDateSpan(Date begin, Date end){
        checkDateSpan(begin.getTime(), end.getTime());
    }

    public static void checkDateSpan(long beginTime, long endTime){
        String msg = ERR_DATE_SPAN;
        msg = String.format(msg, beginTime, endTime);
        Preconditions.checkArgument(beginTime <= endTime, msg);
    }

    /**
     * Runs the basic range checks first, so nulls and order are settled before endTime - beginTime
     * is taken. The span is then compared with duration: with a limit of PT24H, a 25-hour range
     * fails while exactly 24 hours passes. The message is built with dates formatted in the
     * default time zone even when the check passes.
     */
    public static void checkTime(Long beginTime, Long endTime, Duration duration) {
        checkTime(beginTime, endTime);
        String msg = "最大允许时间跨度为%s, now range:%s beginTime:%s endTime:%s ";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Duration nowDuration = Duration.ofMillis(endTime - beginTime);
        msg = String.format(msg, duration.toString(), nowDuration.toString(), sdf.format(new Date(beginTime)), sdf.format(new Date(endTime)));
        Preconditions.checkArgument(nowDuration.compareTo(duration) <= 0, msg);
    }

    public static void checkTime(Long beginTime, Long endTime) {
        Preconditions.checkArgument(beginTime != null, "开始时间不可为空");
        Preconditions.checkArgument(endTime != null, "结束时间不可为空");
        // The null checks above run first, so unboxing here cannot fail; negative times are
        // rejected and zero is allowed.
        Preconditions.checkArgument(beginTime >= 0, "非法的开始时间:" + beginTime);
        Preconditions.checkArgument(endTime >= 0, "非法的结束时间:" + endTime);
        String msg = ERR_DATE_SPAN;
        msg = String.format(msg, beginTime, endTime);
        Preconditions.checkArgument(beginTime <= endTime, msg);
        // The end time goes through DeviceFactorDataUtil.isValidTime, so the future limit is the
        // one applied there.
        checkEndTime(endTime);
    }

    public static void checkPage(Integer pageIndex, Integer pageSize) {
        Preconditions.checkArgument(pageIndex != null, ERR_PAGE_INDEX_NULL);
        Preconditions.checkArgument(pageSize != null, ERR_PAGE_SIZE_NULL);
        // pageIndex is zero-based; pageSize must lie between 1 and 1000 inclusive.
        Preconditions.checkArgument(pageIndex >= 0, ERR_PAGE_INDEX);
        Preconditions.checkArgument(pageSize >= 1, ERR_PAGE_SIZE_MIN);
        Preconditions.checkArgument(pageSize <= 1000, ERR_PAGE_SIZE_MAX);
    }

    public static void checkEndTime(long endTime) {
        Preconditions.checkArgument(DeviceFactorDataUtil.isValidTime(endTime), ERR_DATE_END_TIME);
    }

}
