/*
 * Request for motor-vehicle details on digital paper invoices, keyed by chassis number. The
 * request path, account and invoice type are strings that stay null until set.
 */
package kd.imc.bdm.common.dto.allele;

/**
 * 数电纸票机动车信息查询请求：按车辆识别代号（车架号）
 */
public class AllEleVehicleRequestDTO {

    /**
     * The underscore getter yields the bean property request_path, as in the other requests in
     * this package.
     */
    private String request_path;
    private String account;
    private String chassisNo;
    private String invoiceType;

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

    public String getChassisNo() {
        return chassisNo;
    }

    public void setChassisNo(String chassisNo) {
        this.chassisNo = chassisNo;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }
}
