/*
 * Null-tolerant BigDecimal checks plus money formatting. Each check compares with compareTo,
 * signum or scale, never with equals, so a scale difference such as 0 versus 0.00 does not change
 * the result.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * 数值工具
 */
public final class MathUtils {

    private MathUtils() {
    }

    /**
     * 为空或等于0
     */
    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 等于0（null不算）
     */
    public static boolean isZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 小于0
     */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * 没有小数部分
     */
    public static boolean bigDecimalIsIntegerValue(BigDecimal value) {
        // stripTrailingZeros turns 12.500 into 12.5 (scale 1, so false) and 12.00 into 12 (scale
        // 0, so true). A value like 1E+2 ends with a negative scale and also counts as an integer.
        return value != null && value.stripTrailingZeros().scale() <= 0;
    }

    /**
     * 千分位、两位小数的金额文本，null为空串
     */
    public static String formatToNumber(BigDecimal value) {
        if (value == null) {
            return "";
        }
        // Rounding half-up happens before DecimalFormat, which would otherwise round half-even on
        // its own. For example, 1234.565 becomes 1234.57 and is shown as 1,234.57.
        return new DecimalFormat("#,##0.00").format(value.setScale(2, RoundingMode.HALF_UP));
    }
}
