package kd.imc.sim.formplugin.issuing.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.helper.BillHelper;

/**
 * 开票申请单回填的发票(sim_bill_add_invoice)
 */
public final class IssueInvoiceControlHelper {

    private IssueInvoiceControlHelper() {
    }

    /**
     * 单据未取消的回填发票
     */
    public static DynamicObject[] findRelateInvoice(List<Long> billIds) {
        return BusinessDataServiceHelper.load("sim_bill_add_invoice", "id,originalbillid,invoicecode,invoiceno",
                new QFilter("originalbillid", "in", billIds).and(BillHelper.notCancelFilter()).toArray());
    }
}
