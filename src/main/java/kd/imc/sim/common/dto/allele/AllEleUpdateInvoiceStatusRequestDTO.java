/*
 * Mutable request for reporting an issue result, with a status plus the invoice number, date and
 * three file URLs.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电开票请求的结果回写税局服务：status 1 开票成功（发票号码、日期、版式文件地址），3 开票失败
 */
public class AllEleUpdateInvoiceStatusRequestDTO {

    private String request_path;
    /**
     * Boxed Integer, so it stays null until set; values other than the two in the class comment
     * are not rejected here.
     */
    private Integer status;
    private String serialNo;
    private String invoiceNo;
    /**
     * Nothing here clears the invoice number, date or URLs when the status marks failure, so the
     * caller decides which fields to fill for each status.
     */
    private String invoiceDate;
    private String ofdUrl;
    private String pdfUrl;
    private String xmlUrl;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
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

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getXmlUrl() {
        return xmlUrl;
    }

    public void setXmlUrl(String xmlUrl) {
        this.xmlUrl = xmlUrl;
    }
}
