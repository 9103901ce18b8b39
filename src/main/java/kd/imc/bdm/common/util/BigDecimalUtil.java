/*
 * Null-tolerant checks and conversions for amounts and quantities held as BigDecimal or text.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 金额、数量的判断与转换
 */
public final class BigDecimalUtil {

    private BigDecimalUtil() {
    }

    /**
     * 是否为数字（可带正负号、小数、科学计数法）
     */
    public static boolean isNumber(String value) {
        if (StringUtils.isBlank(value)) {
            return false;
        }
        try {
            // Any text the BigDecimal constructor accepts counts, such as "-0.5" or "1e3"; "1,000"
            // does not.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 为空或等于0
     */
    public static boolean compareZero(BigDecimal value) {
        // compareTo ignores scale, so 0.00 counts as zero; null counts as zero too.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 大于0
     */
    public static boolean greaterZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * 小于0
     */
    public static boolean lessZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * 两数之差的绝对值是否超过允许的误差
     */
    public static boolean compare(BigDecimal value, BigDecimal other, BigDecimal diff) {
        // A null side counts as zero, and diff must not be null. For example, 10.00 and 10.05 with
        // diff 0.01 gives 0.05 > 0.01, which is true.
        BigDecimal left = value == null ? BigDecimal.ZERO : value;
        BigDecimal right = other == null ? BigDecimal.ZERO : other;
        return left.subtract(right).abs().compareTo(diff) > 0;
    }

    /**
     * 数字文本转为两位小数的金额文本（四舍五入）
     */
    public static String transToPoint(String value) {
        // Throws on null or non-numeric text. "1.005" gives "1.01" and "3" gives "3.00".
        return new BigDecimal(value.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * 转为BigDecimal，为空或不是数字时为0
     */
    public static BigDecimal transDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other values go through toString, so an Integer 5 becomes 5 and unparseable text becomes
        // 0.
        if (value == null || !isNumber(value.toString())) {
            return BigDecimal.ZERO;
        }
        return new BigDecimal(value.toString().trim());
    }
}
