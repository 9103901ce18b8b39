/*
 * Plain data holder with two constructors; the short one is for a discount that has no target bill
 * or row index yet.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import java.math.BigDecimal;

/**
 * 指定折扣行：负数行（sBillId，其在负数分录的行号 index）抵扣到正数行（tBillId）的含税金额与税额
 */
public class SpecifiedDiscountRelationDTO {

    private String sBillId;
    private String tBillId;
    /**
     * Boxed, so it is null when the short constructor is used.
     */
    private Integer index;
    private BigDecimal specifiedAmount;
    private BigDecimal specifiedTax;

    public SpecifiedDiscountRelationDTO() {
    }

    /**
     * Stores all five values as given, with no checks on sign or null.
     */
    public SpecifiedDiscountRelationDTO(String sBillId, String tBillId, Integer index, BigDecimal specifiedAmount, BigDecimal specifiedTax) {
        this.sBillId = sBillId;
        this.tBillId = tBillId;
        this.index = index;
        this.specifiedAmount = specifiedAmount;
        this.specifiedTax = specifiedTax;
    }

    /**
     * Delegates to the full constructor with tBillId and index left null, so callers must check
     * for null before using them.
     */
    public SpecifiedDiscountRelationDTO(String sBillId, BigDecimal specifiedAmount, BigDecimal specifiedTax) {
        this(sBillId, null, null, specifiedAmount, specifiedTax);
    }

    public String getsBillId() {
        return sBillId;
    }

    public void setsBillId(String sBillId) {
        this.sBillId = sBillId;
    }

    public String gettBillId() {
        return tBillId;
    }

    public void settBillId(String tBillId) {
        this.tBillId = tBillId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public BigDecimal getSpecifiedAmount() {
        return specifiedAmount;
    }

    public void setSpecifiedAmount(BigDecimal specifiedAmount) {
        this.specifiedAmount = specifiedAmount;
    }

    public BigDecimal getSpecifiedTax() {
        return specifiedTax;
    }

    public void setSpecifiedTax(BigDecimal specifiedTax) {
        this.specifiedTax = specifiedTax;
    }
}
