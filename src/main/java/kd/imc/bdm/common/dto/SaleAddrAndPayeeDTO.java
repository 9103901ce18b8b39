package kd.imc.bdm.common.dto;

/**
 * 销方默认的地址电话、开户行及账号
 */
public class SaleAddrAndPayeeDTO {

    /** 地址、电话 */
    private String invoiceAddr;
    /** 开户行及账号 */
    private String openUserBank;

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
