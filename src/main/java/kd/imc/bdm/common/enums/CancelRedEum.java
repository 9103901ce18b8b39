/*
 * Names the three red-reversal scenarios. The code string is stored as the type entry of the
 * write-off parameter JSON that BotpHelper builds.
 */
package kd.imc.bdm.common.enums;

/**
 * 红冲发票时联动冲销上游财务应收单的场景
 */
public enum CancelRedEum {

    /** 普票红冲（直接关联蓝票） */
    ISSUE_RED_NORMAL("1"),

    /** 按红字信息表红冲 */
    ISSUE_RED_INFO("2"),

    /** 按红字确认单红冲 */
    ISSUE_RED_CONFIRM("3");

    private final String code;

    CancelRedEum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
