/*
 * Enumerates message return codes, each pairing a four-digit code string with a short name.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 报文返回码
 */
public enum ErrorType {

    SUCCESS("0000", "success"),
    /** 已提交，结果待查询 */
    SUBMITED("0010", "submited"),
    /** 参数为空或不合法 */
    EMPTY_PARAM("1001", "emptyParam"),
    /**
     * MsgException falls back to this code, 9999, when no code is given.
     */
    FAIL("9999", "fail");

    private final String code;
    private final String name;

    ErrorType(String code, String name) {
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
