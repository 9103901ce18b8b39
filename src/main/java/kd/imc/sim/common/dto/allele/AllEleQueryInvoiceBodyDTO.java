/*
 * Mutable request for a paged invoice query, holding seller and buyer tax numbers, invoice type,
 * date range, three amounts, page and page size. Every non-string field is a boxed type. An unset
 * field therefore stays null instead of becoming zero, which keeps an absent value distinct from a
 * real 0.
 */
package kd.imc.sim.common.dto.allele;

import java.math.BigDecimal;

/**
 * 数电发票查询（分页）请求
 */
public class AllEleQueryInvoiceBodyDTO {

    /**
     * The underscore gives accessors getRequest_path and setRequest_path, so a rename changes the
     * bean property name as well.
     */
    private String request_path;
    private String sellerTaxNo;
    private String buyerTaxNo;
    /**
     * Boxed Integer, so a missing invoice type stays null; the matching response class uses a
     * primitive int for the same field.
     */
    private Integer invoiceType;
    /**
     * Start and end dates are plain strings; neither their format nor start-before-end is checked
     * here.
     */
    private String startDate;
    private String endDate;
    /**
     * The three amounts are independent BigDecimal values, null until set, and are not checked
     * against one another.
     */
    private BigDecimal invoiceAmount;
    private BigDecimal totalTaxAmount;
    private BigDecimal totalAmount;
    /**
     * Page and page size are not range-checked here, so zero, negative or null values pass through
     * unchanged.
     */
    private Integer page;
    private Integer pageSize;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public Integer getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(Integer invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getInvoiceAmount() {
        return invoiceAmount;
    }

    public void setInvoiceAmount(BigDecimal invoiceAmount) {
        this.invoiceAmount = invoiceAmount;
    }

    public BigDecimal getTotalTaxAmount() {
        return totalTaxAmount;
    }

    public void setTotalTaxAmount(BigDecimal totalTaxAmount) {
        this.totalTaxAmount = totalTaxAmount;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public Integer getPage() {
        return page;
    }

    public void setPage(Integer page) {
        this.page = page;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
