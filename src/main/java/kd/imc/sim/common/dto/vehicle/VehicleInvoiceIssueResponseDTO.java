/*
 * Result of issuing one motor-vehicle invoice: an error code and description, plus the issued
 * invoice's code, number and issue time.
 */
package kd.imc.sim.common.dto.vehicle;

/**
 * 机动车发票开具结果
 */
public class VehicleInvoiceIssueResponseDTO {

    private String errorCode;
    private String description;
    private String invoiceCode;
    private String invoiceNo;
    /**
     * The issue time is a String, so it is neither parsed nor checked for format here; every field
     * starts null until set.
     */
    private String issueTime;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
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

    public String getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(String issueTime) {
        this.issueTime = issueTime;
    }
}
