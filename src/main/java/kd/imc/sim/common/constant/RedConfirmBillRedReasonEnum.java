package kd.imc.sim.common.constant;

/**
 * 红字确认单冲红原因
 */
public enum RedConfirmBillRedReasonEnum {

    INVOICE_ERR("01", "开票有误"),
    SALES_RETURN("02", "销货退回"),
    SERVICE_CUT("03", "服务中止"),
    SALES_DISCOUNTS("04", "销售折让");

    private final String code;
    private final String name;

    RedConfirmBillRedReasonEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
