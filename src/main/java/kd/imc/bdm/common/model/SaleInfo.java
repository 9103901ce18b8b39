/*
 * Mutable bean holding the seller name and tax number, the default device and terminal numbers,
 * and the organization's device number list.
 */
package kd.imc.bdm.common.model;

import java.util.List;

/**
 * 销方信息
 */
public class SaleInfo {

    /** 销方名称 */
    private String saleName;
    /** 销方税号 */
    private String saleTaxNo;
    /** 默认开票设备编号 */
    private String defaultDev;
    /** 默认终端编号 */
    private String defaultTerminal;
    /** 组织的开票设备编号 */
    private List<String> devNoList;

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

    public String getDefaultDev() {
        return defaultDev;
    }

    public void setDefaultDev(String defaultDev) {
        this.defaultDev = defaultDev;
    }

    public String getDefaultTerminal() {
        return defaultTerminal;
    }

    public void setDefaultTerminal(String defaultTerminal) {
        this.defaultTerminal = defaultTerminal;
    }

    public List<String> getDevNoList() {
        return devNoList;
    }

    public void setDevNoList(List<String> devNoList) {
        // The list is stored by reference, so later changes made by the caller show through
        // getDevNoList.
        this.devNoList = devNoList;
    }
}
