/*
 * Converts between Date and String with a pattern the caller passes, building a new
 * SimpleDateFormat on each call so that no formatter is shared between threads.
 */
package kd.ismc.dim.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static Date stringToDate(String date, String pattern) {
        try {
            // Parsing reads from the start of the text and may ignore characters left after a
            // match, and a null date or pattern throws instead of returning null.
            return new SimpleDateFormat(pattern).parse(date);
        } catch (ParseException e) {
            // A parse failure becomes an unchecked IllegalArgumentException that names both the
            // text and the pattern and keeps the ParseException as its cause.
            throw new IllegalArgumentException(String.format("日期[%s]不符合格式%s", date, pattern), e);
        }
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
