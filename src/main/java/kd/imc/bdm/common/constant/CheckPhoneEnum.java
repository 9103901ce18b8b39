/*
 * Defines a single check mode, code "0", for how the delivery phone and email of electronic
 * invoices are validated.
 */
package kd.imc.bdm.common.constant;

/**
 * 电子票交付手机、邮箱的校验方式
 */
public enum CheckPhoneEnum {

    /** 默认：交付手机与交付邮箱不能同时为空 */
    DEFAULT("0");

    private final String code;

    CheckPhoneEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
