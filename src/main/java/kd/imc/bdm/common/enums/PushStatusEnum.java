/*
 * Two delivery outcomes, success and failure, stored as the codes "0" and "1".
 */
package kd.imc.bdm.common.enums;

/**
 * 发票的交付（推送）状态
 */
public enum PushStatusEnum {

    success("0"),

    failed("1");

    private final String code;

    PushStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
