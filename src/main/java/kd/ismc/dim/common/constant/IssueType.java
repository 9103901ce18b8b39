/*
 * Enum with one constant whose code is read through getTypeCode.
 */
package kd.ismc.dim.common.constant;

/**
 * 开票类型
 */
public enum IssueType {

    /** 蓝字发票 */
    BLUE_INVOICE("0");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
