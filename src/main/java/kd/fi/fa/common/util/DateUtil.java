/*
 * Date helpers built on Calendar in the default time zone: "yyyy-MM-dd" formatting, moving a date
 * to the start or end of its day, comparing dates, and adding days or months.
 */
package kd.fi.fa.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

    public static SimpleDateFormat getShortDate() {
        // A new formatter is made on every call, so callers never share one (SimpleDateFormat is
        // not thread-safe).
        return new SimpleDateFormat("yyyy-MM-dd");
    }

    public static String formatToString(Date date) {
        return date == null ? "" : getShortDate().format(date);
    }

    /** 去掉时分秒 */
    public static Date stripTime(Date date) {
        return getDateFormat(date, true);
    }

    /**
     * @param isBegin true 取当天零点，false 取当天最后一秒
     */
    public static Date getDateFormat(Date date, boolean isBegin) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // For true the result is 00:00:00.000; for false it is 23:59:59.999 of the same day.
        cal.set(Calendar.HOUR_OF_DAY, isBegin ? 0 : 23);
        cal.set(Calendar.MINUTE, isBegin ? 0 : 59);
        cal.set(Calendar.SECOND, isBegin ? 0 : 59);
        cal.set(Calendar.MILLISECOND, isBegin ? 0 : 999);
        return cal.getTime();
    }

    public static int compareDate(Date d1, Date d2) {
        return d1.compareTo(d2);
    }

    /** 只比较年月日 */
    public static int compareShortDate(Date d1, Date d2) {
        // Both dates are moved to midnight first, so two times on one day compare as 0. A null
        // argument leads to a NullPointerException.
        return stripTime(d1).compareTo(stripTime(d2));
    }

    public static Date addDay(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal.getTime();
    }

    /** 加自然月，月末日期不足时取该月最后一天 */
    public static Date addNaturalMonth(Date date, int months) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // Calendar.add clamps the day: the 31st of a month plus one month into a 30-day month
        // gives the 30th.
        cal.add(Calendar.MONTH, months);
        return cal.getTime();
    }
}
