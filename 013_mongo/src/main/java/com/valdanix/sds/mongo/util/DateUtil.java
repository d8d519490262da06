/*
 * Joda-Time helpers that format epoch milliseconds and find day and month boundaries, all in the
 * JVM's default time zone. splitBetweenMonth builds on the month-boundary helpers to cut a time
 * range into per-month slices.
 */
package com.valdanix.sds.mongo.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.data.domain.Sort;

public class DateUtil {
    public static String getYearMonth(Long time) {
        return DateTimeFormat.forPattern("yyyyMM").print(time);
    }
    public static String getDay(Long time) {
        return DateTimeFormat.forPattern("yyyyMMdd").print(time);
    }

    /**
     * "yyyy-MM-dd HH:mm:ss"; null gives null.
     */
    public static String timestamp2DateStr(Long time) {
        return time == null ? null : DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(time);
    }

    public static Integer getDayInt(Long time) {
        // yyyyMMdd as an int, the same form getTimeFromDay parses back to that day's midnight.
        return Integer.parseInt(DateTimeFormat.forPattern("yyyyMMdd").print(time));
    }
    
    public static Long getMonthStart(Long time) {
        DateTime dateTime = new DateTime(time);
        // A month starts on its first day at 00:00:00.000; getMonthEnd gives the last day at
        // 23:59:59.999.
        return dateTime.dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue().getMillis();
    }

    public static Long getMonthEnd(Long time) {
        DateTime dateTime = new DateTime(time);
        return dateTime.dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().getMillis();
    }

    public static Long getNextMonthStart(Long time) {
        DateTime dateTime = new DateTime(time);
        // Moving to the last day and adding one day lands on the first day of the next month,
        // whatever the month's length.
        return dateTime.dayOfMonth().withMaximumValue().plusDays(1).millisOfDay().withMinimumValue().getMillis();
    }

    public static Long getNextMonthEnd(Long time) {
        DateTime dateTime = new DateTime(time);
        return dateTime.dayOfMonth().withMaximumValue().plusDays(1).dayOfMonth().withMaximumValue().millisOfDay().withMaximumValue().getMillis();
    }

    public static Long getLastMonthStart(Long time) {
        DateTime dateTime = new DateTime(time);
        // The first day minus one day is the previous month's last day; getLastMonthEnd stops
        // there and takes its end of day.
        return dateTime.dayOfMonth().withMinimumValue().minusDays(1).dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue().getMillis();
    }

    public static Long getLastMonthEnd(Long time) {
        DateTime dateTime = new DateTime(time);
        return dateTime.dayOfMonth().withMinimumValue().minusDays(1).millisOfDay().withMaximumValue().getMillis();
    }

    public static Long getDayStart(Long time){
        DateTime dateTime = new DateTime(time);
        return dateTime.millisOfDay().withMinimumValue().getMillis();
    }

    public static Long getDayEnd(Long time){
        DateTime dateTime = new DateTime(time);
        return dateTime.millisOfDay().withMaximumValue().getMillis();
    }

    /**
     * 时间段按月切片
     *
     * @param startTime
     * @param endTime
     */
    public static List<TimeInMonth> splitBetweenMonth(Long startTime, Long endTime, Sort.Direction direction) {
        // The first slice starts at startTime itself and the last ends at endTime itself, and
        // slices in between cover whole months. With endTime two months after startTime's month,
        // three slices result: startTime to the first month's end, the whole second month, and the
        // third month's start to endTime. Two times in one month give the single slice [startTime,
        // endTime].
        long start = startTime;
        long end = getMonthEnd(endTime);
        List<TimeInMonth> timeInMonths = new ArrayList<>();
        // end is moved to the end of endTime's month, so the loop stops once start falls in
        // endTime's month.
        while (getNextMonthStart(start) < end) {
            timeInMonths.add(new TimeInMonth(start, getMonthEnd(start)));
            start = getNextMonthStart(start);
        }
        timeInMonths.add(new TimeInMonth(start, endTime));
        // direction is only read when there are two or more slices; there a null direction throws
        // NullPointerException, and DESC reverses the list to latest first.
        if (timeInMonths.size() <= 1) {
            return timeInMonths;
        }
        switch (direction) {
            case ASC:
                return timeInMonths;
            case DESC:
                Collections.reverse(timeInMonths);
                return timeInMonths;
            default:
                return timeInMonths;
        }
    }

    public static boolean isInSameDay(long start, long end) {
        // Compares calendar days in the default zone, not a 24-hour span.
        return DateTimeFormat.forPattern("yyyyMMdd").print(start).equals(DateTimeFormat.forPattern("yyyyMMdd").print(end));
    }

    public static Long getTimeFromDay(int day) {
        return DateTimeFormat.forPattern("yyyyMMdd").parseMillis(String.valueOf(day));
    }

    public static class TimeInMonth implements Comparable<TimeInMonth> {
        private Long start;
        private Long end;

        public TimeInMonth(Long start, Long end) {
            this.start = start;
            this.end = end;
        }

        public Long getStart() {
            return start;
        }

        public void setStart(Long start) {
            this.start = start;
        }

        public Long getEnd() {
            return end;
        }

        public void setEnd(Long end) {
            this.end = end;
        }

        @Override
        public int compareTo(TimeInMonth o) {
            // Orders by start only; a null start throws NullPointerException.
            return this.start.compareTo(o.start);
        }
    }
}
