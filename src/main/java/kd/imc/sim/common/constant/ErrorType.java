/*
 * Enumerates interface error codes; only SUCCESS, code 0000, is defined, and its accessor is
 * getErrcode rather than getCode.
 */
package kd.imc.sim.common.constant;

/**
 * 接口返回的错误码
 */
public enum ErrorType {

    SUCCESS("0000", "成功");

    private final String errcode;
    private final String description;

    ErrorType(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
