/*
 * Query bean for syncing invoices: account and organisation, tax number, equipment number and
 * type, terminal number, invoice type, code and number, and a date range. Every value is stored as
 * given through plain accessors, with no defaults and no checks.
 */
package kd.imc.sim.common.dto.syncinvoice;

/**
 * 发票同步查询条件
 */
public class SyncQueryInvoiceDTO {

    private String account;
    /**
     * orgId is the only non-String field; as a Long wrapper it stays null until set, unlike a
     * primitive.
     */
    private Long orgId;
    private String taxNo;
    /**
     * The equipment number, equipment type and terminal number are separate values; no rule here
     * ties one to another.
     */
    private String equipmentNo;
    private String equipmentType;
    private String terminalNo;
    private String invoiceType;
    /**
     * Invoice code and number are separate strings, so each can be set or left null on its own.
     */
    private String invoiceCode;
    private String invoiceNo;
    /**
     * Start and end dates are strings rather than Date, so their format is whatever the caller
     * supplies, and nothing here ensures the start falls before the end.
     */
    private String startDate;
    private String endDate;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getEquipmentNo() {
        return equipmentNo;
    }

    public void setEquipmentNo(String equipmentNo) {
        this.equipmentNo = equipmentNo;
    }

    public String getEquipmentType() {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType) {
        this.equipmentType = equipmentType;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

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
}
