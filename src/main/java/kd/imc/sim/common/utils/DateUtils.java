package kd.imc.sim.common.utils;

import java.time.YearMonth;

/**
 * 日期工具
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * 上个月（yyyy-MM）
     */
    public static String getLastMonth() {
        return YearMonth.now().minusMonths(1).toString();
    }
}
