package kd.imc.bdm.common.model;

/**
 * 销方信息
 */
public class SaleInfo {

    /** 销方名称 */
    private String saleName;
    /** 销方税号 */
    private String saleTaxNo;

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
}
