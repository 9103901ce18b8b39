/*
 * Holds a single enabled state whose stored code is the string "1".
 */
package kd.imc.bdm.common.enums;

/**
 * 启用状态
 */
public enum EnableStatusEnum {

    ENABLE("1");

    private final String status;

    EnableStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
