/*
 * Holds one invoice row of a query result: number, type, date, buyer and seller names and tax
 * numbers, and three amounts.
 */
package kd.imc.sim.common.dto.allele;

import java.math.BigDecimal;

/**
 * 数电发票查询的一张发票
 */
public class AllEleQueryInvoiceBodyResponseDTO {

    private String invoiceNo;
    /**
     * A primitive int, so an absent type reads as 0, unlike the Integer type in the request body.
     */
    private int invoiceType;
    private String invoiceDate;
    private String buyerName;
    private String buyerTaxNo;
    /**
     * The seller's name field is spelled salerName and its tax number sellerTaxNo, so the
     * accessors are getSalerName and getSellerTaxNo.
     */
    private String salerName;
    private String sellerTaxNo;
    /**
     * The amounts are null until set and are stored independently, with no check that the amount
     * plus the tax equals the total.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalAmount;
    private BigDecimal totalTaxAmount;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }
}
