/*
 * Validates and starts batch issuing of selected invoices. checkSelectData requires one invoice
 * type and one iselepaper value across the selection, plus an issuable status in waiting mode, and
 * returns the common type. doBatchInvoice stamps jqbh and terminalno onto each invoice, then
 * passes the whole array to IssueInvoiceMqHelper in a single call.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

/**
 * 批量开票（待开发票、作废重开）
 */
public final class BatchInvoiceControl {

    private BatchInvoiceControl() {
    }

    /**
     * 可以发起开票的开票状态：未开票、开票失败
     */
    public static Set<String> getInvoiceStatusSet() {
        // A new immutable set is built on each call.
        return ImmutableSet.of(IssueStatusEnum.none.getCode(), IssueStatusEnum.failed.getCode());
    }

    /**
     * 所选发票须为同一发票种类（数电纸票与否也须一致）；待开发票还须处于可开票的状态
     *
     * @param isWait 是否待开发票
     * @return 发票种类
     */
    public static String checkSelectData(DynamicObject[] invoices, boolean isWait) {
        if (invoices == null || invoices.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择要执行的数据。", "BatchInvoiceControl_0", "imc-sim-formplugin", new Object[0]));
        }
        // The first invoice sets the type and the iselepaper value that every other invoice must
        // match.
        String invoiceType = invoices[0].getString("invoicetype");
        // A null iselepaper counts as "", so null and empty values are treated as equal.
        String elePaper = StringUtils.defaultString(invoices[0].getString("iselepaper"));
        for (DynamicObject invoice : invoices) {
            if (!StringUtils.equals(invoiceType, invoice.getString("invoicetype"))
                    || !elePaper.equals(StringUtils.defaultString(invoice.getString("iselepaper")))) {
                throw new KDBizException(ResManager.loadKDString("所选数据的发票种类不一致，请选择同一发票种类的数据", "BatchInvoiceControl_1",
                        "imc-sim-formplugin", new Object[0]));
            }
            // Checked only in waiting mode. A blank issuestatus counts as none, so records that
            // were never issued pass.
            if (isWait && !getInvoiceStatusSet().contains(StringUtils.defaultIfBlank(invoice.getString("issuestatus"),
                    IssueStatusEnum.none.getCode()))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s已开票或正在开票，不能再次开票", "BatchInvoiceControl_2",
                        "imc-sim-formplugin", new Object[0]), invoice.getString("billno")));
            }
        }
        return invoiceType;
    }

    /**
     * 批量开票：指定了开票设备（与税控盘终端号）时写到每张发票上，再逐张提交开票
     */
    public static void doBatchInvoice(String devNo, String terminalNo, DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            // A blank devNo or terminalNo leaves the value already on the invoice unchanged.
            if (StringUtils.isNotBlank(devNo)) {
                invoice.set("jqbh", devNo);
            }
            if (StringUtils.isNotBlank(terminalNo)) {
                invoice.set("terminalno", terminalNo);
            }
        }
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices);
    }

    /**
     * Null stays null; any other object is passed as its toString(), so the number 12 becomes
     * "12".
     */
    public static void doBatchInvoice(Object devNo, Object terminalNo, DynamicObject[] invoices) {
        doBatchInvoice(devNo == null ? null : devNo.toString(), terminalNo == null ? null : terminalNo.toString(), invoices);
    }
}
