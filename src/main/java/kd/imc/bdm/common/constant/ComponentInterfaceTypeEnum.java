/*
 * Operation type codes "10" to "13", passed as czlx to the tax-control invoicing component;
 * getCzlx returns the code string unchanged.
 */
package kd.imc.bdm.common.constant;

/**
 * 税控开票组件的操作类型(czlx)
 */
public enum ComponentInterfaceTypeEnum {

    /** 获取税盘信息 */
    GETTAXDISKINFO("10"),

    /** 获取当前发票代码号码 */
    GETINVOICEINFO("11"),

    /** 选择发票卷 */
    SETINVOICEVOLUME("12"),

    /** 获取打印机信息 */
    GETPRINTINFO("13");

    private final String czlx;

    ComponentInterfaceTypeEnum(String czlx) {
        this.czlx = czlx;
    }

    public String getCzlx() {
        return czlx;
    }
}
