/*
 * Carries validation state through one batch import of motor-vehicle invoices: the invoice codes
 * and numbers already imported, the tax disk equipment numbers, the seller's name and tax number,
 * and whether the batch passed.
 */
package kd.imc.sim.common.dto.vehicle;

import java.util.HashMap;
import java.util.Set;

/**
 * 机动车发票导入的校验数据：已导入的发票代码号码、销方的金税盘设备编号与销方名称税号，整批是否校验通过
 */
public class VehicleInvoiceCheckDTO {

    /**
     * Declared as HashMap rather than Map, so callers must supply that concrete type.
     */
    private HashMap<String, String> invoiceMap;
    private Set<String> jspEquipmentNoSet;
    private String salerName;
    private String salerTaxNo;
    /**
     * Starts true, so the batch counts as passed until some check sets it false.
     */
    private boolean checkSuccess = true;

    public HashMap<String, String> getInvoiceMap() {
        return invoiceMap;
    }

    public void setInvoiceMap(HashMap<String, String> invoiceMap) {
        this.invoiceMap = invoiceMap;
    }

    public Set<String> getJspEquipmentNoSet() {
        return jspEquipmentNoSet;
    }

    public void setJspEquipmentNoSet(Set<String> jspEquipmentNoSet) {
        this.jspEquipmentNoSet = jspEquipmentNoSet;
    }

    public String getSalerName() {
        return salerName;
    }

    public void setSalerName(String salerName) {
        this.salerName = salerName;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public void setCheckSuccess(boolean checkSuccess) {
        this.checkSuccess = checkSuccess;
    }
}
