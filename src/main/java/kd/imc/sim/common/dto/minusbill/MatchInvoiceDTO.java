/*
 * Immutable pairing of a blue invoice, one of its lines, and the amount and tax reversed against
 * that line in this match.
 */
package kd.imc.sim.common.dto.minusbill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 负数单据明细匹配到的一行蓝票明细：蓝票、蓝票明细及本次冲红的金额、税额（正数）
 */
public class MatchInvoiceDTO {

    private final DynamicObject invoice;
    private final DynamicObject item;
    private final BigDecimal itemAmount;
    private final BigDecimal itemTax;

    public MatchInvoiceDTO(DynamicObject invoice, DynamicObject item, BigDecimal itemAmount, BigDecimal itemTax) {
        this.invoice = invoice;
        this.item = item;
        this.itemAmount = itemAmount;
        this.itemTax = itemTax;
    }

    public Long getInvoiceid() {
        // Reads the key from the stored invoice on each call; a null invoice throws
        // NullPointerException, and a non-Long key throws ClassCastException.
        return (Long) invoice.getPkValue();
    }

    public DynamicObject getInvoice() {
        return invoice;
    }

    public DynamicObject getItem() {
        return item;
    }

    public BigDecimal getItemAmount() {
        return itemAmount;
    }

    public BigDecimal getItemTax() {
        return itemTax;
    }
}
