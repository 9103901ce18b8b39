/*
 * Records a void on an invoice after the device confirmed it, saves it and logs who voided it.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 发票作废后的处理
 */
public final class InvoiceCancelHelper {

    private static final Log LOGGER = LogFactory.getLog(InvoiceCancelHelper.class);

    private InvoiceCancelHelper() {
    }

    /**
     * 设备作废成功后把发票（formId 为发票单据：增值税发票或机动车发票）置为已作废：正常作废、作废原因与日期，待回写来源单据
     */
    public static void updateInvoiceAbolishStatus(DynamicObject invoice, String abolisher, String reason, String formId) {
        // Sets invoicestatus 6, abolishtype 0 and abolishwritebackstatus 0, which the method
        // comment reads as voided, normal void and write-back pending.
        invoice.set("invoicestatus", "6");
        invoice.set("abolishtype", "0");
        invoice.set("abolishreason", reason);
        invoice.set("invaliddate", new Date());
        invoice.set("abolishwritebackstatus", "0");
        // Saved before logging, so the log line appears only if update returns normally. abolisher
        // and formId feed only the log.
        ImcSaveServiceHelper.update(invoice);
        LOGGER.info(String.format("%s %s-%s 已由%s作废", formId, invoice.getString("invoicecode"), invoice.getString("invoiceno"), abolisher));
    }
}
