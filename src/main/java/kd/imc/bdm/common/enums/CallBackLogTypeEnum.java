/*
 * Maps the three callback-log kinds to the one-character codes stored in the callbacktype field,
 * which getValue returns.
 */
package kd.imc.bdm.common.enums;

/**
 * 回调日志(invsm_callback_log)的回调类型(callbacktype)
 */
public enum CallBackLogTypeEnum {

    /** 发票异常（开票失败） */
    invoiceError("1"),

    /** 单据异常 */
    billError("2"),

    /** 回填发票 */
    fillin("3");

    private final String value;

    CallBackLogTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
