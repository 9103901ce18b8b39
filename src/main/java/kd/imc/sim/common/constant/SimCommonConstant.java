/*
 * Holds shared module constants; SHOW_TIME is a 3000 ms message display time.
 */
package kd.imc.sim.common.constant;

/**
 * 开票模块的公共常量
 */
public final class SimCommonConstant {

    /** 提示信息的显示时长(毫秒) */
    public static final int SHOW_TIME = 3000;

    private SimCommonConstant() {
    }
}
