/*
 * Holds the data for an invoice layout file: head fields, totals and a list of detail lines. Every
 * value except issueTime and items is a String, so amounts, dates and codes must already be
 * formatted by whoever fills the object. It is a plain bean with no validation: setters store what
 * they are given, including null, and no field depends on another.
 */
package kd.ismc.dim.common.model;

import java.util.Date;
import java.util.List;

/**
 * 发票版式文件数据
 */
public class InvoicePdf {

    /** 票面金额类型 */
    private String amountType;
    /** 发票种类 */
    private String invoiceType;
    /** 购方开户行及账号 */
    private String buyerAccount;
    /** 购方地址、电话 */
    private String buyerAddressPhone;
    /** 购方名称 */
    private String buyerName;
    /** 购方纳税人识别号 */
    private String buyerTaxNo;
    /** 校验码 */
    private String checkCode;
    /** 开票人 */
    private String drawer;
    /** 发票代码 */
    private String invoiceCode;
    /** 发票号码 */
    private String invoiceNo;
    /** 开票来源 */
    private String issueSource;
    /** 开票日期 */
    private String invoiceDate;
    /** 开票时间 */
    private Date issueTime;
    /** 机器编号 */
    private String machineNo;
    /** 原发票代码 */
    private String originalInvoiceCode;
    /** 原发票号码 */
    private String originalInvoiceNo;
    /** 收款人 */
    private String payee;
    /** 备注 */
    private String remark;
    /** 复核人 */
    private String reviewer;
    /** 销方开户行及账号 */
    private String salerAccount;
    /** 销方地址、电话 */
    private String salerAddressPhone;
    /** 销方名称 */
    private String salerName;
    /** 销方纳税人识别号 */
    private String salerTaxNo;
    /** 收购标志 */
    private String isPurchaseSign;
    /** 密文 */
    private String secret;
    /** 合计金额 */
    private String totalAmount;
    /** 价税合计 */
    private String totalPriceTax;
    /** 合计税额 */
    private String totalTax;
    /** 开票类型 */
    private String type;
    /** 订单号 */
    private String orderNo;
    /** 发票类型代码 */
    private String invoiceTypeCode;
    /** 明细 */
    private List<InvoicePdfItem> items;

    /**
     * amountType and invoiceType, like several head fields here, have a setter but no getter in
     * this class, so they can be filled but not read back through it.
     */
    public void setAmountType(String amountType) {
        this.amountType = amountType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Buyer and saler details have getters and setters for account, address-phone, name and tax
     * number, so those eight values can be read back.
     */
    public String getBuyerAccount() {
        return buyerAccount;
    }

    public void setBuyerAccount(String buyerAccount) {
        this.buyerAccount = buyerAccount;
    }

    public String getBuyerAddressPhone() {
        return buyerAddressPhone;
    }

    public void setBuyerAddressPhone(String buyerAddressPhone) {
        this.buyerAddressPhone = buyerAddressPhone;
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

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public void setIssueSource(String issueSource) {
        this.issueSource = issueSource;
    }

    /**
     * invoiceDate is a String and issueTime a Date; they are set separately and nothing here keeps
     * them consistent.
     */
    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }

    public void setMachineNo(String machineNo) {
        this.machineNo = machineNo;
    }

    /**
     * The original code and number are stored apart from invoiceCode and invoiceNo; nothing here
     * links or checks the two pairs.
     */
    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public void setPayee(String payee) {
        this.payee = payee;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setReviewer(String reviewer) {
        this.reviewer = reviewer;
    }

    public String getSalerAccount() {
        return salerAccount;
    }

    public void setSalerAccount(String salerAccount) {
        this.salerAccount = salerAccount;
    }

    public String getSalerAddressPhone() {
        return salerAddressPhone;
    }

    public void setSalerAddressPhone(String salerAddressPhone) {
        this.salerAddressPhone = salerAddressPhone;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public void setIsPurchaseSign(String isPurchaseSign) {
        this.isPurchaseSign = isPurchaseSign;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * totalAmount, totalTax and totalPriceTax are independent strings, so nothing here checks that
     * price-tax equals amount plus tax.
     */
    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public void setTotalPriceTax(String totalPriceTax) {
        this.totalPriceTax = totalPriceTax;
    }

    public void setTotalTax(String totalTax) {
        this.totalTax = totalTax;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * invoiceTypeCode is a separate field from invoiceType, each with its own setter, and only
     * invoiceTypeCode can be read back.
     */
    public String getInvoiceTypeCode() {
        return invoiceTypeCode;
    }

    public void setInvoiceTypeCode(String invoiceTypeCode) {
        this.invoiceTypeCode = invoiceTypeCode;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it change this object's
     * items.
     */
    public List<InvoicePdfItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list by reference: later changes to that list show here, and null is
     * stored as is.
     */
    public void setItems(List<InvoicePdfItem> items) {
        this.items = items;
    }
}
