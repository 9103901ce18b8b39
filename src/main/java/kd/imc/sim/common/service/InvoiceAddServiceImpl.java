/*
 * Looks up the base invoice type by its number through IssueInvoiceService and writes it into the
 * invoice's baseinvoicetype field without saving.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 新增发票
 */
public class InvoiceAddServiceImpl {

    /**
     * 按基础发票类型编码（bdm_invoice_type）设置发票的基础发票类型
     */
    public void updateBaseInvoiceInvoiceType(String baseTypeNumber, DynamicObject invoice) {
        invoice.set("baseinvoicetype", IssueInvoiceService.getBaseInvoiceType(baseTypeNumber));
    }
}
