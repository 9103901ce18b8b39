/*
 * Holds one invoice returned by the full query. It has string header fields, three
 * java.math.BigDecimal totals, a remark and a list of detail lines. The nested Item reuses every
 * line field of AllEleIssueRequestDTO.Item by inheritance and adds rowType, so changes to the
 * parent Item change these lines too.
 */
package kd.imc.sim.common.dto.allele;

import java.util.ArrayList;
import java.util.List;

import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;

/**
 * 数电发票全量查询的一张发票（含明细）
 */
public class AllEleFullInvoiceResponseDTO {

    /**
     * Kept apart from invoiceCode and invoiceNo; the three identifiers are independent strings and
     * none is derived from another here.
     */
    private String etaxInvoiceNo;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * The date stays a string as received; no format is parsed or checked.
     */
    private String invoiceDate;
    /**
     * Status and type are free strings here; no set of allowed values is enforced.
     */
    private String invoiceStatus;
    private String invoiceType;
    private String buyerName;
    private String buyerTaxNo;
    private String salerName;
    private String salerTaxNo;
    /**
     * The three totals are stored independently; nothing here checks that amount plus tax equals
     * the total, e.g. 100 and 13 against 113.
     */
    private java.math.BigDecimal invoiceAmount;
    private java.math.BigDecimal totalTaxAmount;
    private java.math.BigDecimal totalAmount;
    private String remark;
    /**
     * Starts as an empty list, so a fresh object returns a non-null list from getItems; setItems
     * can still replace it with null.
     */
    private List<Item> items = new ArrayList<>();

    public String getEtaxInvoiceNo() {
        return etaxInvoiceNo;
    }

    public void setEtaxInvoiceNo(String etaxInvoiceNo) {
        this.etaxInvoiceNo = etaxInvoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(String invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public String getInvoiceStatus() {
        return invoiceStatus;
    }

    public void setInvoiceStatus(String invoiceStatus) {
        this.invoiceStatus = invoiceStatus;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public java.math.BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(java.math.BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public java.math.BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(java.math.BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public java.math.BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(java.math.BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns the internal list, so a caller can add lines directly without calling setItems.
     */
    public List<Item> getItems() {
        return items;
    }

    /**
     * Stores the given list by reference rather than copying it.
     */
    public void setItems(List<Item> items) {
        this.items = items;
    }

    /**
     * 发票明细：开票明细的字段及行性质（1折扣行、2被折扣行）
     */
    public static class Item extends AllEleIssueRequestDTO.Item {

        /**
         * A string with no allowed values enforced here; a line whose rowType is null is treated
         * as neither kind by this class.
         */
        private String rowType;

        public String getRowType() {
            return rowType;
        }

        public void setRowType(String rowType) {
            this.rowType = rowType;
        }
    }
}
