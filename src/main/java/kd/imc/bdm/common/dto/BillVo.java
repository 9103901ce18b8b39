/*
 * Mutable holder for one bill's buyer details, moved between callers through plain getters and
 * setters with no checks, defaults or derived values. Callers read the buyer name and
 * organization, then set the buyer tax id, address and phone, and bank and account on the same
 * instance.
 */
package kd.imc.bdm.common.dto;

/**
 * 单据的购方信息，用于按发票抬头补全购方税号、地址电话、开户行账号
 */
public class BillVo {

    private String billNo;
    /**
     * A boxed Long, so it stays null until set, unlike the primitive buyerProperty.
     */
    private Long orgId;
    private String buyerName;
    private String sellerName;
    /** 购方性质：0企业 */
    private int buyerProperty;
    private String buyerTaxpayerId;
    private String buyerAddressAndTel;
    /** 购方开户行及账号 */
    private String buyerBankAndAccount;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public int getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(int buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getBuyerAddressAndTel() {
        return buyerAddressAndTel;
    }

    public void setBuyerAddressAndTel(String buyerAddressAndTel) {
        this.buyerAddressAndTel = buyerAddressAndTel;
    }

    public String getBuyerBankAndAccount() {
        return buyerBankAndAccount;
    }

    public void setBuyerBankAndAccount(String buyerBankAndAccount) {
        this.buyerBankAndAccount = buyerBankAndAccount;
    }
}
