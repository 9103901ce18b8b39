package kd.imc.bdm.common.util;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * 税率工具
 */
public final class TaxRateUtil {

    private static final BigDecimal HUNDRED = new BigDecimal("100");

    private TaxRateUtil() {
    }

    /**
     * 把录入的税率统一为小数形式：13%、13 转为 0.13，0.13 不变；不是数字时原样返回
     */
    public static String convertTaxRate(String taxRate) {
        if (StringUtils.isBlank(taxRate)) {
            return taxRate;
        }
        String value = taxRate.trim();
        boolean percent = value.endsWith("%");
        if (percent) {
            value = value.substring(0, value.length() - 1).trim();
        }
        BigDecimal rate;
        try {
            rate = new BigDecimal(value);
        } catch (NumberFormatException e) {
            return taxRate;
        }
        if (percent || rate.compareTo(BigDecimal.ONE) >= 0) {
            rate = rate.divide(HUNDRED);
        }
        return rate.compareTo(BigDecimal.ZERO) == 0 ? "0" : rate.stripTrailingZeros().toPlainString();
    }
}
