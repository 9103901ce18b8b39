/*
 * Mutable holder of PDF generation inputs, filled by InvoiceUtil.getPdfCreateInfo from one invoice
 * record and read through its getters. Its getInfo factory starts with every flag false, null
 * strings and itemLength 0. No setter checks its argument, and setInvoice keeps a reference to the
 * caller's DynamicObject rather than a copy.
 */
package kd.ismc.dim.common.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生成pdf所需参数
 *
 */
public class PdfCreateInfo {

    /**
     * True when the invoice specialtype is "02", in which case getPdfCreateInfo takes the buyer
     * tax number instead of the seller's.
     */
    private boolean isSGInvoice;

    private DynamicObject invoice;

    private String issueSource;

    private boolean isVirtualUkey;

    private String invoiceTypeCode;

    private boolean isPaperInvoice;

    private String orderNo;

    private boolean isInventoryMark;

    private boolean isUseNewTempalte;//是否使用新模板

    /**
     * getPdfCreateInfo never sets it, so it stays 0 unless a caller calls setItemLength.
     */
    private int itemLength;

    private boolean isAddCancelLable;//是否需要在pdf上添加作废或空白作废章

    /**
     * Set only for type "025" when volume invoice creation is enabled; otherwise null.
     */
    private String invoiceCodeAndNo;//发票代码+发票号码

    public boolean isSGInvoice() {
        return isSGInvoice;
    }

    public void setSGInvoice(boolean SGInvoice) {
        isSGInvoice = SGInvoice;
    }

    /**
     * Explicitly sets isSGInvoice to false, which matches the field's default value.
     */
    public static PdfCreateInfo getInfo() {
        PdfCreateInfo info = new PdfCreateInfo();
        info.setSGInvoice(false);
        return info;
    }

    public boolean isInventoryMark() {
        return isInventoryMark;
    }

    public void setInventoryMark(boolean inventoryMark) {
        isInventoryMark = inventoryMark;
    }

    public String getIssueSource() {
        return issueSource;
    }

    public void setIssueSource(String issueSource) {
        this.issueSource = issueSource;
    }

    public DynamicObject getInvoice() {
        return invoice;
    }

    public void setInvoice(DynamicObject invoice) {
        this.invoice = invoice;
    }

    public boolean isVirtualUkey() {
        return isVirtualUkey;
    }

    public void setVirtualUkey(boolean virtualUkey) {
        isVirtualUkey = virtualUkey;
    }

    public String getInvoiceTypeCode() {
        return invoiceTypeCode;
    }

    public void setInvoiceTypeCode(String invoiceTypeCode) {
        this.invoiceTypeCode = invoiceTypeCode;
    }

    public boolean isPaperInvoice() {
        return isPaperInvoice;
    }

    public void setPaperInvoice(boolean paperInvoice) {
        isPaperInvoice = paperInvoice;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public boolean isUseNewTempalte() {
        return isUseNewTempalte;
    }

    public void setUseNewTempalte(boolean useNewTempalte) {
        isUseNewTempalte = useNewTempalte;
    }

    public int getItemLength() {
        return itemLength;
    }

    public void setItemLength(int itemLength) {
        this.itemLength = itemLength;
    }

    public boolean isAddCancelLable() {
        return isAddCancelLable;
    }

    public void setAddCancelLable(boolean addCancelLable) {
        isAddCancelLable = addCancelLable;
    }

    public String getInvoiceCodeAndNo() {
        return invoiceCodeAndNo;
    }

    public void setInvoiceCodeAndNo(String invoiceCodeAndNo) {
        this.invoiceCodeAndNo = invoiceCodeAndNo;
    }
}
