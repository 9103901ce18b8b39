package kd.imc.sim.common.constant;

/**
 * 红字确认单确认状态（单据上的编码）
 */
public enum RedConfirmStatusEnum {

    NO_CONFIRM("01", "无需确认"),
    BUYER_CONFIRM("02", "销方录入待购方确认"),
    SELLER_CONFIRM("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认");

    private final String billCode;
    private final String name;

    RedConfirmStatusEnum(String billCode, String name) {
        this.billCode = billCode;
        this.name = name;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getName() {
        return name;
    }
}
