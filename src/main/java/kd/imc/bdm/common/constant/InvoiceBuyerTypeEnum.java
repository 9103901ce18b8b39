/*
 * Buyer type codes "1" to "3" for invoice titles. The constant names mix lower and upper case, so
 * valueOf lookups must match them exactly.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票抬头(bdm_invice_title_strate)的购方类型
 */
public enum InvoiceBuyerTypeEnum {
    company("1"), person("2"), NO_COMPANY_PERSON("3");

    private final String typeCode;

    InvoiceBuyerTypeEnum(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
