// Stand-in for the platform class org.cyberix.model.shared.DateUtils.
package org.cyberix.model.shared;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Date helpers; a null date gives null. */
public final class DateUtils {

    private DateUtils() {
    }

    public static String formatDateWithPattern(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Strict SimpleDateFormat parse; null when the text is not a date of that pattern. */
    public static Date parseDateWithPattern(String value, String pattern) {
        if (value == null) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            return format.parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date setDateToStartOfDay(Date date) {
        return set(date, 0, 0, 0, 0);
    }

    public static Date setDateToEndOfDay(Date date) {
        return set(date, 23, 59, 59, 999);
    }

    public static Date setMilliSecondsToDate(Date date, int milliSeconds) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, milliSeconds);
        return calendar.getTime();
    }

    public static Date addDaysToDate(Date date, Integer days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    private static Date set(Date date, int hour, int minute, int second, int milliSecond) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, second);
        calendar.set(Calendar.MILLISECOND, milliSecond);
        return calendar.getTime();
    }
}
