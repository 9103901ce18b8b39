/*
 * Mutable carrier of lookup maps and running totals that is passed between the steps building one
 * receivable bill from application bills. It holds no logic: each field has a plain getter and
 * setter, and each setter keeps the reference it is given. Totals change only through the setters,
 * so accumulating a total means reading it, adding to it and setting it back.
 */
package kd.imc.sim.common.dto;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 开票申请单下推应收单的过程数据：源单、明细、被折扣行与折扣行的对应，以及一张应收单的合计
 */
public class OriginalBill2ArBillProcessDTO {

    /**
     * The maps are null until they are set, so readers must handle a map that was never set.
     */
    private Map<Object, DynamicObject> billPkMap;
    private Map<Object, DynamicObject> itemMap;
    /** 被折扣行主键 -> 折扣行主键 */
    private Map<Object, Object> deducateMap;
    /**
     * All totals start at BigDecimal.ZERO so the first addition needs no null check; setting one
     * of them to null would undo that.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal tax = BigDecimal.ZERO;
    private BigDecimal ysAmount = BigDecimal.ZERO;
    private BigDecimal ysLocalAmount = BigDecimal.ZERO;
    private BigDecimal localAmount = BigDecimal.ZERO;
    private BigDecimal localTax = BigDecimal.ZERO;
    /**
     * combineLocalAmount is kept apart from localAmount and is not derived from any other field
     * here.
     */
    private BigDecimal combineLocalAmount = BigDecimal.ZERO;

    public Map<Object, DynamicObject> getBillPkMap() {
        return billPkMap;
    }

    public void setBillPkMap(Map<Object, DynamicObject> billPkMap) {
        this.billPkMap = billPkMap;
    }

    public Map<Object, DynamicObject> getItemMap() {
        return itemMap;
    }

    public void setItemMap(Map<Object, DynamicObject> itemMap) {
        this.itemMap = itemMap;
    }

    public Map<Object, Object> getDeducateMap() {
        return deducateMap;
    }

    public void setDeducateMap(Map<Object, Object> deducateMap) {
        this.deducateMap = deducateMap;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getYsAmount() {
        return ysAmount;
    }

    public void setYsAmount(BigDecimal ysAmount) {
        this.ysAmount = ysAmount;
    }

    public BigDecimal getYsLocalAmount() {
        return ysLocalAmount;
    }

    public void setYsLocalAmount(BigDecimal ysLocalAmount) {
        this.ysLocalAmount = ysLocalAmount;
    }

    public BigDecimal getLocalAmount() {
        return localAmount;
    }

    public void setLocalAmount(BigDecimal localAmount) {
        this.localAmount = localAmount;
    }

    public BigDecimal getLocalTax() {
        return localTax;
    }

    public void setLocalTax(BigDecimal localTax) {
        this.localTax = localTax;
    }

    public BigDecimal getCombineLocalAmount() {
        return combineLocalAmount;
    }

    public void setCombineLocalAmount(BigDecimal combineLocalAmount) {
        this.combineLocalAmount = combineLocalAmount;
    }
}
