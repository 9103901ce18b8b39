/*
 * Computes and normalizes unit prices under two digit limits. Tax-device invoices use
 * UnitPriceHelper's 16 total characters and 8 decimals, and fully digital invoices use 25 and 13.
 * Each method picks its pair by isAllEle and ends in UnitPriceHelper.fit, which rounds decimals to
 * fit and throws when there are too many integer digits. The two conversion methods prefer amount
 * divided by quantity and fall back to a conversion by tax rate.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 单价的位数：税控发票最多16位（含小数点）、小数最多8位；数电发票最多25位、小数最多13位
 */
public final class PriceHelper {

    private static final int ALL_E_MAX_LENGTH = 25;
    private static final int ALL_E_MAX_SCALE = 13;

    private PriceHelper() {
    }

    /**
     * 由金额和数量计算单价；数量为空或0时为null
     *
     * @param isAllEle 是否数电发票（含数电纸票）
     */
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal num, boolean isAllEle) {
        // Missing inputs or a zero quantity give null instead of an exception, and callers treat
        // null as "cannot divide".
        if (amount == null || num == null || num.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        int maxScale = isAllEle ? ALL_E_MAX_SCALE : UnitPriceHelper.MAX_SCALE;
        int maxLength = isAllEle ? ALL_E_MAX_LENGTH : UnitPriceHelper.MAX_LENGTH;
        // Divides at the maximum scale with HALF_UP, then fit may round further. For a tax-device
        // invoice, 100 / 3 gives 33.33333333. The integer length is 2, so the scale is min(8,
        // 16-2-1) = 8 and the value stays as it is.
        return UnitPriceHelper.fit(amount.divide(num, maxScale, RoundingMode.HALF_UP), "单价", maxLength, maxScale);
    }

    /**
     * 单价最多的位数（含小数点）
     */
    public static int getMaxPriceAllLen(boolean isAllEle) {
        return isAllEle ? ALL_E_MAX_LENGTH : UnitPriceHelper.MAX_LENGTH;
    }

    /**
     * 按单价位数规则规整数值
     *
     * @param name 字段名称，用于提示
     */
    public static BigDecimal getValue(BigDecimal value, String name, boolean isAllEle) {
        return UnitPriceHelper.fit(value, name, getMaxPriceAllLen(isAllEle), isAllEle ? ALL_E_MAX_SCALE : UnitPriceHelper.MAX_SCALE);
    }

    public static BigDecimal getValue(BigDecimal value, boolean isAllEle) {
        return getValue(value, "单价", isAllEle);
    }

    /**
     * 按单价位数规则规整数字文本，空文本原样返回
     */
    public static String getStrValue(String value, String name, boolean isAllEle) {
        // null or blank text is returned as it is. Otherwise the text is trimmed and parsed, and
        // non-numeric text throws NumberFormatException.
        if (value == null || value.trim().isEmpty()) {
            return value;
        }
        // toPlainString keeps the result free of exponent notation.
        return getValue(new BigDecimal(value.trim()), name, isAllEle).toPlainString();
    }

    /**
     * 由不含税单价得含税单价：有数量时 含税金额÷数量，否则 单价×(1+税率)
     */
    public static BigDecimal getTaxUnitPriceByBHS(BigDecimal taxRate, BigDecimal num, BigDecimal taxAmount, BigDecimal unitPrice,
            boolean isAllEle) {
        // Without a usable quantity or taxed amount, the method falls back to unitPrice × (1 +
        // taxRate), with taxRate as a fraction. For example, 100 at 0.13 gives 113.00, which fit
        // turns into 113.
        BigDecimal price = calcPriceOrNum(taxAmount, num, isAllEle);
        if (price != null) {
            return price;
        }
        return getValue(unitPrice.multiply(BigDecimal.ONE.add(taxRate)), "含税单价", isAllEle);
    }

    /**
     * 由含税单价得不含税单价：有数量时 金额÷数量，否则 含税单价÷(1+税率)
     */
    public static BigDecimal getUnitPriceByHS(BigDecimal taxRate, BigDecimal num, BigDecimal amount, BigDecimal taxUnitPrice,
            boolean isAllEle) {
        BigDecimal price = calcPriceOrNum(amount, num, isAllEle);
        if (price != null) {
            return price;
        }
        int scale = isAllEle ? ALL_E_MAX_SCALE : UnitPriceHelper.MAX_SCALE;
        // The fallback divides at the chosen scale before fitting, so 113 at 0.13 gives
        // 100.00000000, which fit turns into 100.
        return getValue(taxUnitPrice.divide(BigDecimal.ONE.add(taxRate), scale, RoundingMode.HALF_UP), "单价", isAllEle);
    }
}
