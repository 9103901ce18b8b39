/*
 * Mutable bean for one print job, holding its sequence number, progress cache, invoice code and
 * number, print type and the message text sent for printing.
 */
package kd.imc.sim.common.dto;

/**
 * 待打印的一份发票（清单）：打印序号、进度缓存、发给打印组件的报文
 */
public class SelectPrintDto {

    /**
     * A primitive int, so an unset sequence reads as 0 and cannot be told apart from a real 0,
     * while the string fields read as null.
     */
    private int invoiceNumber;
    private String printCache;
    private String invoiceCode;
    private String invoiceNo;
    private String printType;
    /**
     * Stored as an opaque string; nothing here builds or checks its content.
     */
    private String printData;

    public int getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(int invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getPrintCache() {
        return printCache;
    }

    public void setPrintCache(String printCache) {
        this.printCache = printCache;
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

    public String getPrintType() {
        return printType;
    }

    public void setPrintType(String printType) {
        this.printType = printType;
    }

    public String getPrintData() {
        return printData;
    }

    public void setPrintData(String printData) {
        this.printData = printData;
    }
}
