/*
 * Sets a date's time of day to the start or the end of its day in the JVM's default time zone, and
 * returns null for null input.
 */
package kd.bd.sbd.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * <p>日期工具</p>
 */
public class DateUtils {

    private DateUtils() {
    }

    /**
     * 当天开始 00:00:00，空值返回null
     */
    public static Date getStartOfDay(Date date) {
        return date == null ? null : atTime(date, 0, 0, 0);
    }

    /**
     * 当天结束 23:59:59，空值返回null
     */
    public static Date getEndOfDay(Date date) {
        return date == null ? null : atTime(date, 23, 59, 59);
    }

    private static Date atTime(Date date, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        // Milliseconds are set to zero, so the end of day is 23:59:59.000 rather than the last
        // millisecond of the day.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
