/*
 * Holds a seller's name, tax number, address-and-phone text and bank-and-account text as plain
 * strings. Each is null until its setter is called, and nothing here checks the format of any
 * value.
 */
package kd.imc.bdm.common.dto;

/**
 * 销方默认的地址电话、开户行及账号
 */
public class SaleAddrAndPayeeDTO {

    /** 销方名称 */
    private String saleName;
    /** 销方税号 */
    private String saleTaxNo;
    /** 地址、电话 */
    private String invoiceAddr;
    /** 开户行及账号 */
    private String openUserBank;

    public String getSaleName() {
        return saleName;
    }

    public void setSaleName(String saleName) {
        this.saleName = saleName;
    }

    public String getSaleTaxNo() {
        return saleTaxNo;
    }

    public void setSaleTaxNo(String saleTaxNo) {
        this.saleTaxNo = saleTaxNo;
    }

    public String getInvoiceAddr() {
        return invoiceAddr;
    }

    public void setInvoiceAddr(String invoiceAddr) {
        this.invoiceAddr = invoiceAddr;
    }

    public String getOpenUserBank() {
        return openUserBank;
    }

    public void setOpenUserBank(String openUserBank) {
        this.openUserBank = openUserBank;
    }
}
