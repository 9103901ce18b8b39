/*
 * The four pairings of electronic or paper with normal or special invoice, plus UNKNOWN_TYPE.
 */
package kd.ismc.dim.common.model;

/**
 * 发票类型(电子/纸质，普通/专用)
 */
public enum InvoiceTypeEnum {
    ELECTRONIC_NORMAL,
    ELECTRONIC_SPECIAL,
    PAPERY_NORMAL,
    PAPERY_SPECIAL,
    UNKNOWN_TYPE
}
