/*
 * String flags for invoices added back to a billing request. Only the "no" value of each flag is
 * defined, and both are the string "0".
 */
package kd.imc.bdm.common.constant;

/**
 * 开票申请单回填发票（sim_bill_add_invoice）的标识
 */
public final class BillRelateInvoicesConstant {

    private BillRelateInvoicesConstant() {
    }

    /** 回写标识 writebacklable */
    public static final class WriteBackEnum {
        public static final String NO = "0";

        private WriteBackEnum() {
        }
    }

    /** 取消回填标识 iscancel：0 未取消，1 已取消 */
    public static final class IsCancelEnum {
        public static final String NO = "0";

        private IsCancelEnum() {
        }
    }
}
