/*
 * Mutable request bean for one detail query of a red confirmation bill, holding a request path, an
 * account, govRedConfirmBillUuid, the bill number and the seller tax number; each value is stored
 * as given through its getter and setter, with no defaults or checks.
 */
package kd.imc.sim.common.dto.allele.redconfirm;

/**
 * 数电红字确认单明细查询请求
 */
public class AllEleRedConfirmItemDownLoadRequestDTO {

    /**
     * The field and its accessors keep the underscore, so by JavaBean naming the bean property is
     * request_path, not a camel-case form.
     */
    private String request_path;
    private String account;
    private String govRedConfirmBillUuid;
    private String redConfirmBillNo;
    private String salerTaxNo;

    public String getRequest_path() {
        return request_path;
    }

    public void setRequest_path(String request_path) {
        this.request_path = request_path;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public String getRedConfirmBillNo() {
        return redConfirmBillNo;
    }

    public void setRedConfirmBillNo(String redConfirmBillNo) {
        this.redConfirmBillNo = redConfirmBillNo;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }
}
