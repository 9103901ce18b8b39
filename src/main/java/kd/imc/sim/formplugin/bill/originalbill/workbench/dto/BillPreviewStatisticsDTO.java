/*
 * Holds one invoice type's running totals for the preview statistics dialog; openPreviewStatistics
 * creates one per type and adds each invoice's count and amounts into it.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.dto;

import java.math.BigDecimal;

/**
 * 预览发票按发票种类的统计：张数、不含税金额、税额、价税合计
 */
public class BillPreviewStatisticsDTO {

    private String invoiceType;
    /**
     * Starts at 0 and is raised by one per invoice of this type.
     */
    private int invoiceCount;
    /**
     * The amounts start at zero rather than null so callers can add to them straight away.
     */
    private BigDecimal invoiceAmount = BigDecimal.ZERO;
    private BigDecimal totalTax = BigDecimal.ZERO;
    private BigDecimal totalAmount = BigDecimal.ZERO;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public int getInvoiceCount() {
        return invoiceCount;
    }

    public void setInvoiceCount(int invoiceCount) {
        this.invoiceCount = invoiceCount;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTax() {
        return totalTax;
    }

    public void setTotalTax(BigDecimal totalTax) {
        this.totalTax = totalTax;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }
}
