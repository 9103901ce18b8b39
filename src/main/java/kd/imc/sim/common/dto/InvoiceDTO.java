/*
 * Describes one invoice by its code and number, which are fixed when the object is built. Its
 * type, red reason and issue time can be set afterwards.
 */
package kd.imc.sim.common.dto;

import java.util.Date;

/**
 * 系统外的发票：代码、号码、种类、开票日期与冲红原因
 */
public class InvoiceDTO {

    private final String invoiceCode;
    private final String invoiceNo;
    private String invoiceType;
    private String redReason;
    private Date issueTime;

    /**
     * Code and number are final and are not checked, so either may be null; the other three fields
     * stay null until their setters are called.
     */
    public InvoiceDTO(String invoiceCode, String invoiceNo) {
        this.invoiceCode = invoiceCode;
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public void setIssueTime(Date issueTime) {
        this.issueTime = issueTime;
    }
}
