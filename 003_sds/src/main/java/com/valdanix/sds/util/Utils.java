/*
 * Guava precondition checks for device ID, page and time-span arguments, plus clamps that keep a
 * time from lying in the future. A null argument fails with NullPointerException and a broken rule
 * with IllegalStateException, each carrying one of the message constants.
 */
package com.valdanix.sds.util;

import com.google.common.base.Preconditions;

import java.util.Calendar;
import java.util.Date;

public class Utils {

    static final String ERR_GUID_NULL = "设备编码不可为空";

    static final String ERR_PAGE_INDEX_NULL = "分页查询时，页码不可为空";

    static final String ERR_PAGE_SIZE_NULL = "分页查询时，每页容量不可为空";

    static final String ERR_PAGE_INDEX = "分页查询时，开始页码须从 0 计数";

    static final String ERR_PAGE_SIZE_MIN = "分页查询时，每页容量须大于等于 1";

    static final String ERR_PAGE_SIZE_MAX = "分页查询时，每页容量最多 1000";

    static final String ERR_DATE_SPAN = "时间区间查询时，开始时间必须小于等于结束时间";

    public static void checkDeviceId(String deviceId) {
        Preconditions.checkNotNull(deviceId, ERR_GUID_NULL);
        // An empty ID fails, but a whitespace-only one passes.
        Preconditions.checkState(!deviceId.isEmpty(), ERR_GUID_NULL);
    }

    public static void checkDateSpanParams(Date begin, Date end) {
        checkDateSpanParams(begin.getTime(), end.getTime());
    }

    public static void checkDateSpanParams(long begin, long end) {
        Preconditions.checkState(begin <= end, ERR_DATE_SPAN);
    }

    /**
     * pageIndex is zero-based; pageSize must lie in 1..1000, so 0 and 1001 both fail.
     */
    public static void checkPageParam(Integer pageIndex, Integer pageSize) {
        Preconditions.checkNotNull(pageIndex, ERR_PAGE_INDEX_NULL);
        Preconditions.checkNotNull(pageSize, ERR_PAGE_SIZE_NULL);
        Preconditions.checkState(pageIndex >= 0, ERR_PAGE_INDEX);
        Preconditions.checkState(pageSize >= 1, ERR_PAGE_SIZE_MIN);
        Preconditions.checkState(pageSize <= 1000, ERR_PAGE_SIZE_MAX);
    }

    public static Date adjustTimeLessThanNow(Date date) {

        // A time strictly before now is kept; a time equal to or after now becomes the current
        // time.
        return date.getTime() < System.currentTimeMillis() ? date : Calendar.getInstance().getTime();
    }

    public static long adjustTimeLessThanNow(long timeMillis) {
        return timeMillis < System.currentTimeMillis() ? timeMillis : System.currentTimeMillis();
    }

}
