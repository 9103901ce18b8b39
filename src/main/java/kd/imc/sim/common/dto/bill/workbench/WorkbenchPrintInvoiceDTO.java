/*
 * Describes one paper invoice waiting to be printed from the invoicing workbench: record id,
 * invoice code, number and type, and jqbh.
 */
package kd.imc.sim.common.dto.bill.workbench;

/**
 * 开票工作台待打印的一张纸质发票
 */
public class WorkbenchPrintInvoiceDTO {

    private String id;
    private String invoiceCode;
    /**
     * The number is a String, so any leading zeros are kept as given and must be parsed before
     * numbers are compared as values.
     */
    private String invoiceNo;
    private String invoiceType;
    private String jqbh;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getJqbh() {
        return jqbh;
    }

    public void setJqbh(String jqbh) {
        this.jqbh = jqbh;
    }
}
