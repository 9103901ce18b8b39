/*
 * Maps each confirmation state to the two-digit code stored on the bill, from 01, no confirmation
 * needed, to 04, confirmed by both sides.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单确认状态（单据上的编码）
 */
public enum RedConfirmStatusEnum {

    /** 无需确认 */
    NO_CONFIRM("01"),
    /** 销方录入待购方确认 */
    BUYER_CONFIRM("02"),
    /** 购方录入待销方确认 */
    SELLER_CONFIRM("03"),
    /** 购销双方已确认 */
    ALL_CONFIRM("04");

    private final String billCode;

    RedConfirmStatusEnum(String billCode) {
        this.billCode = billCode;
    }

    public String getBillCode() {
        return billCode;
    }
}
