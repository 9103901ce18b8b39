/*
 * Formats dates with shared patterns and returns the previous month as text.
 */
package kd.imc.sim.common.utils;

import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * 日期
 */
public final class DateUtils {

    public static final DateTimeFormatter FORMATTER_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    public static final DateTimeFormatter FORMATTER_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private DateUtils() {
    }

    public static String formatDate(Date date, DateTimeFormatter formatter) {
        // Null input returns null; the date is converted in the JVM's default time zone.
        return date == null ? null : formatter.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /**
     * 上个月（yyyy-MM）
     */
    public static String getLastMonth() {
        // Uses the system clock and default zone; YearMonth.toString yields the yyyy-MM form.
        return YearMonth.now().minusMonths(1).toString();
    }
}
