/*
 * Writes an amount in Chinese capital numerals. toChinese rounds to cents and splits the amount
 * into yuan, jiao and fen. integerPart walks the yuan in four-digit groups from the lowest, and
 * sectionText spells one group.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额转中文大写（价税合计大写）
 */
public final class ConvertUpMoneyUtils {

    private static final String[] DIGITS = {"零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖"};
    private static final String[] UNITS = {"", "拾", "佰", "仟"};
    private static final String[] SECTIONS = {"", "万", "亿", "万亿"};

    private ConvertUpMoneyUtils() {
    }

    /**
     * 如 1234.56 转为 壹仟贰佰叁拾肆圆伍角陆分，100 转为 壹佰圆整，负数前加“负”
     */
    public static String toChinese(String amount) {
        // The text must be a non-null number; it is rounded half-up to cents first.
        BigDecimal value = new BigDecimal(amount.trim()).setScale(2, RoundingMode.HALF_UP);
        if (value.signum() == 0) {
            return "零圆整";
        }
        String sign = value.signum() < 0 ? "负" : "";
        value = value.abs();
        // longValueExact throws ArithmeticException when the cents do not fit in a long.
        long cents = value.movePointRight(2).longValueExact();
        long yuan = cents / 100;
        int jiao = (int) (cents % 100 / 10);
        int fen = (int) (cents % 10);

        StringBuilder result = new StringBuilder(sign);
        if (yuan > 0) {
            result.append(integerPart(yuan)).append("圆");
        }
        if (jiao == 0 && fen == 0) {
            result.append("整");
        } else {
            if (jiao > 0) {
                result.append(DIGITS[jiao]).append("角");
            } else if (yuan > 0) {
                result.append("零");
            }
            if (fen > 0) {
                result.append(DIGITS[fen]).append("分");
            }
        }
        return result.toString();
    }

    private static String integerPart(long number) {
        StringBuilder result = new StringBuilder();
        int section = 0;
        boolean needZero = false;
        while (number > 0) {
            int part = (int) (number % 10000);
            if (part != 0) {
                String text = sectionText(part) + SECTIONS[section];
                // Adds 零 after this higher group's text when the lower group left a gap, so 10005
                // gives 壹万零伍.
                if (needZero) {
                    text = text + "零";
                }
                result.insert(0, text);
                // Set when this group is under 1000, since its thousands place is empty, so the
                // next higher group adds 零.
                needZero = part < 1000;
            } else if (result.length() > 0) {
                // An all-zero group below a non-zero one also needs 零, so 100001234 gives
                // 壹亿零壹仟贰佰叁拾肆.
                needZero = true;
            }
            number /= 10000;
            section++;
        }
        String text = result.toString();
        return text.endsWith("零") ? text.substring(0, text.length() - 1) : text;
    }

    private static String sectionText(int part) {
        StringBuilder text = new StringBuilder();
        boolean zero = false;
        for (int i = 3; i >= 0; i--) {
            int digit = part / (int) Math.pow(10, i) % 10;
            if (digit == 0) {
                // A zero only counts once a higher digit is written. Leading zeros of a group are
                // dropped, since integerPart handles the gap, and trailing zeros never print. For
                // example, 1005 gives 壹仟零伍 and 1200 gives 壹仟贰佰.
                zero = text.length() > 0;
                continue;
            }
            if (zero) {
                text.append("零");
                zero = false;
            }
            text.append(DIGITS[digit]).append(UNITS[i]);
        }
        return text.toString();
    }
}
