/*
 * Each issue kind carries an explicit int code, read through getValue, that does not depend on
 * declaration order.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 开票类型：蓝票 0，红票 1
 */
public enum IssueTypeEnum {

    blue(0),

    red(1);

    private final int value;

    IssueTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
