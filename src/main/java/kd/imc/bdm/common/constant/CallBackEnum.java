package kd.imc.bdm.common.constant;

/**
 * 回调类型
 */
public enum CallBackEnum {

    /** 子页面关闭回调 */
    CLOSED,

    /** 确认框回调 */
    CONFIRM
}
