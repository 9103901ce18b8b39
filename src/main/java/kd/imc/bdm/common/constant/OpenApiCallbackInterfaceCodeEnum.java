/*
 * Business types written to the callback log. Each constant's code is spelled the same as its own
 * name, so getCode and name() return the same string.
 */
package kd.imc.bdm.common.constant;

/**
 * 开放接口回调的业务类型（回调日志invsm_callback_log的business_type）
 */
public enum OpenApiCallbackInterfaceCodeEnum {

    /** 开票结果回调 */
    INVOICE_OPEN("INVOICE_OPEN"),

    /** 数电开票结果回调 */
    ALLE_INVOICE_OPEN("ALLE_INVOICE_OPEN"),

    /** 作废结果回调 */
    INVOICE_CANCEL("INVOICE_CANCEL"),

    /** 红冲结果回调 */
    INVOICE_RED("INVOICE_RED"),

    /** 回填发票回调 */
    INVOICE_FILL_IN("INVOICE_FILL_IN");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
