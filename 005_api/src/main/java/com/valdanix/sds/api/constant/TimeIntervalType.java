/*
 * Defines hour, day, month and year summary periods, each with a numeric code from 1 to 4, and the
 * period arithmetic on epoch milliseconds. getStartTime snaps any time down to the start of its
 * period, getNextStartTime steps a start forward by one period, and getEndTime gives that period's
 * last millisecond, so a caller can walk consecutive periods from a snapped start. Joda DateTime
 * built from a long uses the default time zone, so period boundaries follow that zone.
 * getNextIntervalType links the periods from finer to coarser.
 */
package com.valdanix.sds.api.constant;

import com.valdanix.platform.error.ErrorCode;
import com.valdanix.platform.exception.UnknownTypeException;

import org.joda.time.DateTime;

public enum TimeIntervalType {
    HOUR(1){
        @Override
        public Long getStartTime(Long time) {
            // Clears minutes, seconds and milliseconds, so 10:37:12.345 becomes 10:00:00.000 of
            // the same day.
            return new DateTime(time).minuteOfHour().withMinimumValue()
                .secondOfMinute().withMinimumValue().millisOfSecond().withMinimumValue().getMillis();
        }

        @Override
        public Long getNextStartTime(Long time) {
            return new DateTime(time).plusHours(1).getMillis();
        }

        @Override
        public Long getEndTime(Long startTime) {
            // Start plus one hour minus one millisecond: a 10:00:00.000 start gives 10:59:59.999.
            return new DateTime(startTime).plusHours(1).getMillis() - 1;
        }
    },
    DAY(2){
        @Override
        public Long getStartTime(Long time) {
            return new DateTime(time).millisOfDay().withMinimumValue().getMillis();
        }

        @Override
        public Long getNextStartTime(Long time) {
            return new DateTime(time).plusDays(1).getMillis();
        }

        @Override
        public Long getEndTime(Long startTime) {
            return new DateTime(startTime).plusDays(1).getMillis() - 1;
        }

    },
    MONTH(3){
        @Override
        public Long getStartTime(Long time) {
            // Moves to day 1 of the month, then to midnight.
            return new DateTime(time).dayOfMonth().withMinimumValue()
                .millisOfDay().withMinimumValue().getMillis();
        }

        @Override
        public Long getNextStartTime(Long time) {
            return new DateTime(time).plusMonths(1).getMillis();
        }

        @Override
        public Long getEndTime(Long startTime) {
            return new DateTime(startTime).plusMonths(1).getMillis() - 1;
        }
    },
    YEAR(4){
        @Override
        public Long getStartTime(Long time) {
            // Moves to January 1, then to midnight; the dayOfMonth step changes nothing once the
            // day of year is at its minimum.
            return new DateTime(time).dayOfYear().withMinimumValue()
                .dayOfMonth().withMinimumValue().millisOfDay().withMinimumValue().getMillis();
        }

        @Override
        public Long getNextStartTime(Long time) {
            return new DateTime(time).plusYears(1).getMillis();
        }

        @Override
        public Long getEndTime(Long startTime) {
            return new DateTime(startTime).plusYears(1).getMillis() - 1;
        }
    };
    TimeIntervalType(int value) {
        this.value = value;
    }
    /**
     * Numeric code looked up by getType(int); codes rise with period length.
     */
    private int value;
    public int getValue() {
        return value;
    }

    /**
     * 根据当前时间转换到对应归纳周期的正确起始时间
     * @param time 传入的非标准归纳周期的时间，长整形毫秒
     * @return 转换到归纳周期正确时间
     */
    public abstract Long getStartTime(final Long time);

    /**
     * 根据当次起始时间转换为下一次的起始时间
     * @param startTime 当次起始时间
     * @return 下一次归纳起始时间
     */
    public abstract Long getNextStartTime(final Long startTime);

    /**
     * 根据时间周期，获取结束时间（周期内最后一毫秒）
     */
    public abstract Long getEndTime(Long startTime);

    public static TimeIntervalType getType(int value) throws UnknownTypeException {
        for (TimeIntervalType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new UnknownTypeException(ErrorCode.UNKNOWN_TYPE, new Object[]{value});
    }

    /**
     * Unlike DsmsFieldType.getType, this match is case-sensitive, so "hour" is rejected.
     */
    public static TimeIntervalType getType(final String name) throws UnknownTypeException {
        for(TimeIntervalType type : values()){
            if(type.name().equals(name)){
                return type;
            }
        }
        throw new UnknownTypeException(ErrorCode.UNKNOWN_TYPE, new Object[]{name});
    }

    /**
     * Returns the next coarser period for a code, e.g. 1 (HOUR) gives DAY; YEAR has none and gives
     * null, and an unknown code throws from getType.
     */
    public static TimeIntervalType getNextIntervalType(Integer timeInterval) {
        TimeIntervalType type = getType(timeInterval.intValue());
        switch(type) {
            case HOUR: return TimeIntervalType.DAY;
            case DAY: return TimeIntervalType.MONTH;
            case MONTH: return TimeIntervalType.YEAR;
            default: return null;
        }
    }
}
