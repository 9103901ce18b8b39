/*
 * Enum pairing each invoice kind with its fixed three-digit code, read through getTypeCode.
 */
package kd.ismc.dim.common.constant;

/**
 * 发票种类代码
 */
public enum InvoiceType {

    /** 增值税电子普通发票 */
    ELECTRICAL_NORMAL_INVOICE("026"),
    /** 增值税电子专用发票 */
    ELECTRICAL_SPECIAL_INVOICE("028"),
    /** 增值税普通发票 */
    PAPER_NOMAL_INVOICE("007"),
    /** 增值税专用发票 */
    PAPER_SPECIAL_INVOICE("004"),
    /** 增值税普通发票(卷票) */
    PAPER_VOLUME_INVOICE("025");

    private final String typeCode;

    InvoiceType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
