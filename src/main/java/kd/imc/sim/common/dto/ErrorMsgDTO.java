/*
 * Holds a single failure message text through a plain getter and setter.
 */
package kd.imc.sim.common.dto;

/**
 * 校验失败的提示信息
 */
public class ErrorMsgDTO {

    private String failmsg;

    public String getFailmsg() {
        return failmsg;
    }

    public void setFailmsg(String failmsg) {
        this.failmsg = failmsg;
    }
}
