/*
 * Maps each red-letter reason to its two-digit code string, 01 to 04; getCode returns the stored
 * value.
 */
package kd.imc.sim.common.constant;

/**
 * 红字确认单冲红原因
 */
public enum RedConfirmBillRedReasonEnum {

    /** 开票有误 */
    INVOICE_ERR("01"),
    /** 销货退回 */
    SALES_RETURN("02"),
    /** 服务中止 */
    SERVICE_CUT("03"),
    /** 销售折让 */
    SALES_DISCOUNTS("04");

    private final String code;

    RedConfirmBillRedReasonEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
