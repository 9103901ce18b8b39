/*
 * Wraps one mutable BigDecimal for the accumulated tax difference, so a holder passed between
 * calls can be updated in place through setWc.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

/**
 * 累计税额误差
 */
public class TotalTaxWC {

    private BigDecimal wc;

    public TotalTaxWC(BigDecimal wc) {
        this.wc = wc;
    }

    public BigDecimal getWc() {
        return wc;
    }

    public void setWc(BigDecimal wc) {
        this.wc = wc;
    }
}
