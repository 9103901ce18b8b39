/*
 * Error codes with prompts for interface and validation results. Each constant pairs a fixed code
 * string with Chinese default text, and the text is localized through its resource key on every
 * getMsg call.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口与校验的错误码及提示
 */
public enum ApiErrCodeEnum {

    OK("0", "成功", "ApiErrCodeEnum_0"),

    INVOICE_OPEN_GOODNAMELENGTH("1101", "商品名称长度不能超过100个字符", "ApiErrCodeEnum_1"),

    /**
     * Same default text as code "1101", but it keeps its own code and resource key.
     */
    INVOICE_OPEN_GOODNAMEISGBK("1102", "商品名称长度不能超过100个字符", "ApiErrCodeEnum_2"),

    INVOICE_OPEN_GOODUNIT("1103", "计量单位长度不能超过22个字节（一个汉字占2个字节）", "ApiErrCodeEnum_3"),

    INVOICE_OPEN_SPECIFICATION("1104", "规格型号长度不能超过40个字节（一个汉字占2个字节）", "ApiErrCodeEnum_4"),

    BILL_PUSH_EMAIL_OR_PHONE("1201", "开具电子发票时交付手机与交付邮箱不能同时为空", "ApiErrCodeEnum_5"),

    BILL_PUSH_BUYERRPHONE_ERROR_LEN("1202", "交付手机长度不能超过80个字节", "ApiErrCodeEnum_6");

    private final String code;
    private final String msg;
    private final String resKey;

    ApiErrCodeEnum(String code, String msg, String resKey) {
        this.code = code;
        this.msg = msg;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        // Reads the text under resKey from the imc-bdm-common bundle, with msg passed as the
        // default text; getCode is never localized.
        return ResManager.loadKDString(msg, resKey, "imc-bdm-common", new Object[0]);
    }
}
