/*
 * Holds the tax-device digit limits of 16 characters including the decimal point and 8 decimals.
 * It also holds fit, the shared normalizer that PriceHelper calls with other limits. getNumValue,
 * getNumStrValue and calcNum apply these default limits to quantities.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 数量（及单价）的位数：最多16位（含小数点），小数最多8位，超出的小数四舍五入
 */
public final class UnitPriceHelper {

    /** 金额的小数位数 */
    public static final int MONEY_ACCURACY = 2;
    static final int MAX_LENGTH = 16;
    static final int MAX_SCALE = 8;

    private UnitPriceHelper() {
    }

    /**
     * 按位数规则规整数值
     *
     * @param name 字段名称，用于提示
     */
    public static BigDecimal getNumValue(BigDecimal value, String name) {
        return fit(value, name, MAX_LENGTH, MAX_SCALE);
    }

    /**
     * 按位数规则规整数字文本，空文本原样返回
     */
    public static String getNumStrValue(String value, String name) {
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        // Text is trimmed and parsed before fitting. Non-numeric text throws
        // NumberFormatException, and toPlainString avoids exponent notation.
        return getNumValue(new BigDecimal(value.trim()), name).toPlainString();
    }

    /**
     * 由金额和单价计算数量；单价为空或0时为null
     */
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal price) {
        if (amount == null || price == null || price.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        // For example, amount 10 and price 3 give 3.33333333.
        return getNumValue(amount.divide(price, MAX_SCALE, RoundingMode.HALF_UP), "数量");
    }

    /**
     * 把数值的小数位四舍五入到总长度（不含负号，含小数点）与小数位上限之内，整数位超长时报错
     */
    static BigDecimal fit(BigDecimal value, String name, int maxLength, int maxScale) {
        if (value == null) {
            return null;
        }
        // Counts the integer digits of the absolute value after truncation. For example, -123.456
        // gives "123" and 3 digits, and 0.5 gives "0" and 1 digit.
        int integerLength = value.abs().setScale(0, RoundingMode.DOWN).toPlainString().length();
        if (integerLength > maxLength) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s最多%2$s位数(包含小数点)",
                    "UnitPriceHelper_0", "imc-sim-common", new Object[0]), name == null ? "" : name, maxLength));
        }
        // One character is kept for the decimal point. With limit 16, an integer length of 2
        // allows scale 8, while an integer length of 15 or 16 leaves scale 0.
        int scale = Math.max(0, Math.min(maxScale, maxLength - integerLength - 1));
        // Trailing zeros are removed, so 12.50 becomes 12.5, but 100 becomes 1E+2 with scale -2.
        BigDecimal result = value.setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros();
        // A negative scale is reset to 0, so 1E+2 goes back to 100 and toPlainString prints no
        // exponent.
        return result.scale() < 0 ? result.setScale(0) : result;
    }
}
