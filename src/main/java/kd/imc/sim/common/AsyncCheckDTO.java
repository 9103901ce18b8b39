/*
 * Holds one pass/fail flag for a checked row, set by the constructor and changeable later through
 * setSuccess.
 */
package kd.imc.sim.common;

/**
 * 一行数据的校验结果
 */
public class AsyncCheckDTO {

    private boolean success;

    public AsyncCheckDTO(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
