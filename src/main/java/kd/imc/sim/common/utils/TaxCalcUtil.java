/*
 * Computes tax from an amount, an optional deduction and a rate. The String-rate overload parses
 * the rate, detects the reduced 1.5% case and calls the BigDecimal overload with scale 2, which
 * picks a divisor by inclusive or exclusive mode and rounds half-up.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

/**
 * 税额计算
 */
public final class TaxCalcUtil {

    /** 减按1.5%征收（住房租赁）的税率 */
    private static final BigDecimal RATE_1_5 = new BigDecimal("0.015");

    private TaxCalcUtil() {
    }

    /**
     * 按(金额-扣除额)与税率计算税额，保留两位小数四舍五入。
     * 含税：税额 = (金额-扣除额) × 税率 ÷ (1+税率)；不含税：税额 = (金额-扣除额) × 税率。
     * 税率0.015（减按1.5%）时，含税按 ÷1.05，不含税按 ÷1.035 计算
     *
     * @param taxRate 税率，为空时税额为0
     * @param isTaxInclusive 金额是否含税
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, String taxRate, boolean isTaxInclusive) {
        BigDecimal rate = StringUtils.isBlank(taxRate) ? BigDecimal.ZERO : new BigDecimal(taxRate);
        // Reduced mode is chosen only when the parsed rate equals 0.015 by compareTo, so "0.0150"
        // also qualifies. A blank rate gives a zero tax.
        return calTax(amount, deduction, rate, isTaxInclusive, rate.compareTo(RATE_1_5) == 0, 2);
    }

    /**
     * 同上，指明是否按减按1.5%计征的算法，税额保留 scale 位小数
     *
     * @param reduced 是否减按计征（按5%简易征收减按1.5%计征）
     */
    public static BigDecimal calTax(BigDecimal amount, BigDecimal deduction, BigDecimal rate, boolean isTaxInclusive, Boolean reduced,
            int scale) {
        // A null deduction counts as zero. The amount itself must be non-null.
        BigDecimal base = amount.subtract(deduction == null ? BigDecimal.ZERO : deduction);
        BigDecimal divisor;
        if (isTaxInclusive) {
            // Inclusive examples: 105 at reduced rate 0.015 gives 105 × 0.015 ÷ 1.05 = 1.50, and
            // 113 at 0.13 gives 113 × 0.13 ÷ 1.13 = 13.00.
            divisor = BigDecimal.ONE.add(Boolean.TRUE.equals(reduced) ? new BigDecimal("0.05") : rate);
        } else {
            // Exclusive reduced example: 103.5 × 0.015 ÷ 1.035 = 1.50. Without reduction the
            // divisor is 1, so the tax is just base × rate.
            divisor = Boolean.TRUE.equals(reduced) ? new BigDecimal("1.035") : BigDecimal.ONE;
        }
        return base.multiply(rate).divide(divisor, scale, RoundingMode.HALF_UP);
    }
}
