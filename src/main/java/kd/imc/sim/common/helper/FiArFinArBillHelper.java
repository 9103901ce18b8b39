/*
 * Tells whether an invoice may be red-flushed or voided by checking audited receivable bills.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票与应收单(ar_finarbill)
 */
public final class FiArFinArBillHelper {

    private FiArFinArBillHelper() {
    }

    /**
     * 发票能否红冲或作废：已被审核的应收单引用的发票不能，返回原因；可以时为空串
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String operate) {
        // Matches on invoice number only, against ar_finarbill rows with billstatus C. The invoice
        // code is not compared.
        QFilter filter = new QFilter("invoiceno", "=", invoice.getString("invoiceno")).and("billstatus", "=", "C");
        if (QueryServiceHelper.exists("ar_finarbill", filter.toArray())) {
            // operate becomes the second placeholder, for example the action name shown to the
            // user. An empty-string return means the operation is allowed.
            return String.format(ResManager.loadKDString("发票%1$s已被审核的应收单引用，不能%2$s", "FiArFinArBillHelper_0",
                    "imc-sim-common", new Object[0]), invoice.getString("invoiceno"), operate);
        }
        return "";
    }
}
