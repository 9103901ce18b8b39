/*
 * Tax rates as BigDecimal values parsed once from strings, so 1.5% holds exactly 0.015 with no
 * binary rounding.
 */
package kd.imc.bdm.common.constant;

import java.math.BigDecimal;

/**
 * 税率
 */
public enum TaxRate {

    /** 1.5%（减按1.5%计算的简易征收） */
    ONE_POINT_FIVE_PERCENT("0.015");

    private final BigDecimal numValue;

    TaxRate(String numValue) {
        this.numValue = new BigDecimal(numValue);
    }

    public BigDecimal getNumValue() {
        return numValue;
    }
}
