/*
 * Enum of message result codes. Replies are compared against SUCCESS's code.
 */
package kd.ismc.dim.common.message.constant;

/**
 * 报文返回码
 */
public enum ErrorType {

    SUCCESS("0000"),
    FAIL("9999");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
