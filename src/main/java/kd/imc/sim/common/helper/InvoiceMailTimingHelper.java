/*
 * Holds the entity name of the table of timed invoice-mail records.
 */
package kd.imc.sim.common.helper;

/**
 * 定时发送发票邮件的记录：invoiceid 发票、mailsendgrouprule 合并发送的分组字段（逗号隔开）、pushstatus（0未发送、1已发送）、createtime
 */
public final class InvoiceMailTimingHelper {

    public static final String tabId = "sim_invoice_mail_timing";

    private InvoiceMailTimingHelper() {
    }
}
