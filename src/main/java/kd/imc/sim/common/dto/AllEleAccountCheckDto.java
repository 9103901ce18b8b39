/*
 * Carries one invoice's reconciliation result between the platform and the tax authority:
 * identification, parties, issue time, amounts, the check status with its failure reason, and a
 * PDF link. It is a plain bean with one getter and one setter per field and no logic, so nothing
 * ties checkStatus to failReason or links the three amounts to one another.
 */
package kd.imc.sim.common.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数电对账的一张发票：平台与税局的数据比对结果
 */
public class AllEleAccountCheckDto {

    private String invoiceNo;
    private String invoiceType;
    /**
     * org holds the loaded organisation object, not an id.
     */
    private DynamicObject org;
    private String salerName;
    private String buyerName;
    /**
     * issueTime is a mutable Date stored as passed, so later changes to the caller's Date show up
     * here.
     */
    private Date issueTime;
    private BigDecimal invoiceAmount;
    private BigDecimal totalTax;
    private BigDecimal totalAmount;
    private String checkStatus;
    private String failReason;
    private String pdfUrl;

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public DynamicObject getOrg() {
        return org;
    }

    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public Date getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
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

    public String getCheckStatus() {
        return checkStatus;
    }

    public void setCheckStatus(String checkStatus) {
        this.checkStatus = checkStatus;
    }

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }
}
