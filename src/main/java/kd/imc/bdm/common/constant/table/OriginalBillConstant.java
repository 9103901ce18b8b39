/*
 * Source type codes of billing requests, and a check for the special ones.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票申请单(sim_original_bill)
 */
public final class OriginalBillConstant {

    /** 单据来源类型：红冲单 */
    private static final String SOURCE_TYPE_RED = "B";
    /** 单据来源类型：作废单 */
    private static final String SOURCE_TYPE_INVALID = "C";

    private OriginalBillConstant() {
    }

    /**
     * 是否特殊单据（红冲单、作废单），普通单(A)不是
     */
    public static boolean isSpecialSourcType(Object billSourceType) {
        // Calls equals on the literal, so null or a non-String value gives false. Code "A", or any
        // code other than "B" and "C", is not special.
        return SOURCE_TYPE_RED.equals(billSourceType) || SOURCE_TYPE_INVALID.equals(billSourceType);
    }
}
