/*
 * Static helper that shows a decimal tax rate as a percentage string.
 */
package kd.ismc.dim.common.constant;

import java.math.BigDecimal;

/**
 * 税率
 */
public final class TaxRate {

    private TaxRate() {
    }

    /**
     * 小数税率转为百分比，如0.13转为13%
     */
    public static String getPercentStr(BigDecimal taxRate) {
        // stripTrailingZeros drops surplus scale, so 0.130 gives 13% and 0.065 gives 6.5%.
        // toPlainString keeps 0.1 from printing as 1E+1%.
        return taxRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString() + "%";
    }
}
