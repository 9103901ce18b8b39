/*
 * Date arithmetic, day and month boundaries, formatting and parsing, built on Calendar and
 * SimpleDateFormat with the default time zone and locale. Day and month boundaries all derive from
 * trunc: an end point is the next boundary minus one millisecond. Parsing is strict and returns
 * null rather than throwing. A new formatter is created on each call, so no formatter state is
 * shared between calls.
 */
package kd.imc.bdm.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具
 */
public final class DateUtils {

    private static final String DATE_PATTERN = "yyyy-MM-dd";

    /** handleDate能识别的格式，按长度区分 */
    private static final String[] PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss", "yyyy-MM-dd",
        "yyyy/MM/dd", "yyyyMMdd", "yyyy-MM", "yyyyMM"};

    private DateUtils() {
    }

    /**
     * 日期加减天数
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    public static Date addMonth(Date date, int months) {
        return add(date, Calendar.MONTH, months);
    }

    public static Date addMinute(Date date, int minutes) {
        return add(date, Calendar.MINUTE, minutes);
    }

    private static Date add(Date date, int field, int amount) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add carries into larger fields, and a month step clamps the day to the target
        // month's length.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    /**
     * 截掉时分秒，得到当天零点
     */
    public static Date trunc(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date getDayStart(Date date) {
        return trunc(date);
    }

    /**
     * 当天的23:59:59.999
     */
    public static Date getDayEnd(Date date) {
        // Going through the next day's midnight minus 1 ms gives 23:59:59.999 even on days that
        // are not 24 hours long.
        return new Date(trunc(addDay(date, 1)).getTime() - 1);
    }

    /**
     * 当月1日零点
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(trunc(date));
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 当月最后一天的23:59:59.999
     */
    public static Date getLastDateOfMonth(Date date) {
        // Built from the first of the next month minus 1 ms, so the month's length never has to be
        // computed.
        return new Date(addMonth(getFirstDateOfMonth(date), 1).getTime() - 1);
    }

    /**
     * yyyy-MM-dd
     */
    public static String format(Date date) {
        return format(date, DATE_PATTERN);
    }

    /**
     * @return 格式化后的文本，日期为null时为空串
     */
    public static String format(Date date, String pattern) {
        // A null date gives an empty string instead of an exception.
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按yyyy-MM-dd解析，为空或格式不对时为null
     */
    public static Date stringToDate(String date) {
        return stringToDate(date, DATE_PATTERN);
    }

    /**
     * 按指定格式解析，为空或格式不对时为null
     */
    public static Date stringToDate(String date, String pattern) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            // Strict mode rejects out-of-range fields, such as month 13, instead of rolling them
            // into the next year.
            format.setLenient(false);
            return format.parse(date.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 解析接口返回的各种格式的日期（如yyyy-MM-dd HH:mm:ss、yyyyMMdd、yyyyMM），无法解析时为null
     */
    public static Date handleDate(String date) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        String text = date.trim();
        for (String pattern : PATTERNS) {
            // The length check keeps a short pattern from matching a prefix of a longer timestamp.
            if (pattern.length() == text.length()) {
                Date result = stringToDate(text, pattern);
                if (result != null) {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 为空或时间为零点（只有日期）
     */
    public static boolean isNullOrStartOfDay(Date date) {
        // Any time exactly at 00:00:00.000 counts as date-only.
        return date == null || date.getTime() == trunc(date).getTime();
    }

    /**
     * 两个日期按天比较：同一天为0
     */
    public static int compare(Date date, Date other) {
        // Only the calendar day is compared, so 09:00 and 18:00 on the same day give 0.
        return trunc(date).compareTo(trunc(other));
    }

    /**
     * 毫秒差：end - start
     */
    public static long timeDifference(Date start, Date end) {
        // The result is negative when end is before start.
        return end.getTime() - start.getTime();
    }

    /**
     * 相差的天数（按日期，不计时分秒）：end - start
     */
    public static int timeDifferenceDay(Date start, Date end) {
        // Rounding absorbs days that are not 24 hours long. Across a 23-hour day the quotient is
        // about 0.958, which rounds to 1. The result is negative when end is earlier.
        return (int) Math.round((trunc(end).getTime() - trunc(start).getTime()) / (24d * 3600 * 1000));
    }
}
