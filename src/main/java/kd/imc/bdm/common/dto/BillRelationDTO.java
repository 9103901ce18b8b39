/*
 * Mutable bean that links one source bill line to one target line, with the amount, tax and
 * quantity assigned to that link. Every field starts as null and is filled only through the
 * setters.
 */
package kd.imc.bdm.common.dto;

/**
 * 单据明细与发票明细的对应关系
 */
public class BillRelationDTO {

    /** 单据 */
    private Long sbillid;
    /** 单据明细 */
    private Long sbillitemid;
    /** 发票（或合并单） */
    private Long tbillid;
    /** 发票明细 */
    private Long tbillitemid;
    /** 金额 */
    private java.math.BigDecimal amount;
    /** 税额 */
    private java.math.BigDecimal tax;
    /** 数量 */
    private java.math.BigDecimal num;

    /**
     * Ids are boxed Long, so an unset id is null, and unboxing it to long throws
     * NullPointerException.
     */
    public Long getSbillid() {
        return sbillid;
    }

    public void setSbillid(Long sbillid) {
        this.sbillid = sbillid;
    }

    public Long getSbillitemid() {
        return sbillitemid;
    }

    public void setSbillitemid(Long sbillitemid) {
        this.sbillitemid = sbillitemid;
    }

    public Long getTbillid() {
        return tbillid;
    }

    public void setTbillid(Long tbillid) {
        this.tbillid = tbillid;
    }

    public Long getTbillitemid() {
        return tbillitemid;
    }

    public void setTbillitemid(Long tbillitemid) {
        this.tbillitemid = tbillitemid;
    }

    /**
     * amount, tax and num are stored and returned as the same BigDecimal references, and null
     * means the value was never set.
     */
    public java.math.BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(java.math.BigDecimal amount) {
        this.amount = amount;
    }

    public java.math.BigDecimal getTax() {
        return tax;
    }

    public void setTax(java.math.BigDecimal tax) {
        this.tax = tax;
    }

    public java.math.BigDecimal getNum() {
        return num;
    }

    public void setNum(java.math.BigDecimal num) {
        this.num = num;
    }
}
