/*
 * Search criteria for digital invoice queries, nested inside the full-query request. Strings carry
 * the type, code, number, digital number and date bounds. Ints carry the data type and paging, so
 * unset values read as 0 rather than null.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电发票查询条件：开票日期区间 yyyy-MM-dd、发票种类、代码号码（数电票为 qdInvoiceNo）、数据类型（2 销项）、分页
 */
public class AllEleSearchOptDTO {

    private String invoiceType;
    private String invoiceCode;
    private String invoiceNo;
    private String qdInvoiceNo;
    /**
     * Start and end dates are stored as text. Nothing here checks the pattern or that the start is
     * not after the end.
     */
    private String startTime;
    private String endTime;
    private int dataType;
    /**
     * pageNo and pageSize are primitive ints, so a caller that never sets them sends 0 for both.
     */
    private int pageNo;
    private int pageSize;

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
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

    public String getQdInvoiceNo() {
        return qdInvoiceNo;
    }

    public void setQdInvoiceNo(String qdInvoiceNo) {
        this.qdInvoiceNo = qdInvoiceNo;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public int getDataType() {
        return dataType;
    }

    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
}
