/*
 * Stand-in for the treasury framework (kd.tmc.fbp): date helpers.
 */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.exception.KDBizException;

public class DateUtils {

    /** Today at 00:00. */
    public static Date getCurrentDate() {
        return getDataFormat(new Date(), true);
    }

    public static Date getCurrentTime() {
        return new Date();
    }

    public static Date stringToDate(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new KDBizException("not a date: " + text);
        }
    }

    public static String formatString(Date date, String pattern) {
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date `days` days before the given one. */
    public static Date getLastDay(Date date, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    /** The start (00:00:00) or the end (23:59:59) of the date's day. */
    public static Date getDataFormat(Date date, boolean start) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        calendar.set(Calendar.MINUTE, start ? 0 : 59);
        calendar.set(Calendar.SECOND, start ? 0 : 59);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static boolean isSameDay(Date one, Date other) {
        return one != null && other != null && getDataFormat(one, true).equals(getDataFormat(other, true));
    }
}
