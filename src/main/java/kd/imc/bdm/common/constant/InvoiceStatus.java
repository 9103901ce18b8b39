/*
 * Invoice status codes and two status groups built from them. The single codes are private, so
 * other classes test a status through the arrays or the predicate methods.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票状态：0正常、2部分红冲、3全额红冲、6作废、7作废中
 */
public final class InvoiceStatus {

    private static final String NORMAL = "0";
    private static final String PART_RED = "2";
    private static final String ALL_RED = "3";

    /** 可红冲的正常发票：正常、部分红冲 */
    public static final String[] NormalStatusArray = {NORMAL, PART_RED};

    /** 未作废的发票：正常、部分红冲、全额红冲 */
    public static final String[] NotInvalidArray = {NORMAL, PART_RED, ALL_RED};

    private InvoiceStatus() {
    }

    /**
     * 正常或部分红冲
     */
    public static boolean isNormalInvIncludePartRed(String invoiceStatus) {
        // Calls equals on the literal, so a null status gives false here and in isAbsoluteNormal.
        return NORMAL.equals(invoiceStatus) || PART_RED.equals(invoiceStatus);
    }

    /**
     * 仅正常状态
     */
    public static boolean isAbsoluteNormal(String invoiceStatus) {
        return NORMAL.equals(invoiceStatus);
    }
}
