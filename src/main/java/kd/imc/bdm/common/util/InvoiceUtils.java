package kd.imc.bdm.common.util;

/**
 * 发票类型判断工具
 */
public final class InvoiceUtils {

    /** 数电票的票种代码后缀，如08xdp数电专票、10xdp数电普票 */
    private static final String ALL_E_INVOICE_SUFFIX = "xdp";

    private InvoiceUtils() {
    }

    /**
     * 是否数电（全电）发票
     */
    public static boolean isAllEInvoice(String invoiceType) {
        return invoiceType != null && invoiceType.endsWith(ALL_E_INVOICE_SUFFIX);
    }
}
