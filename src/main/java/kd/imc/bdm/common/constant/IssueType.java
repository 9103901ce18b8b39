/*
 * Issue type codes, "0" for blue invoices and "1" for red, read through getTypeCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型
 */
public enum IssueType {

    /** 蓝字发票 */
    BLUE_INVOICE("0"),

    /** 红字发票 */
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
