package kd.imc.sim.formplugin.issuing.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.helper.BillHelper;

/**
 * 开票的公共处理
 */
public final class IssueInvoiceControlHelper {

    private static final String ADD_INVOICE = "sim_bill_add_invoice";

    private IssueInvoiceControlHelper() {
    }

    /**
     * 单据所在回填批次（serialno）的全部未取消的回填发票记录
     */
    public static DynamicObject[] findRelateInvoice(List<Long> billPks) {
        Set<String> serialNos = new HashSet<>();
        for (DynamicObject relate : BusinessDataServiceHelper.load(ADD_INVOICE, "serialno",
                new QFilter("originalbillid", "in", billPks).and(BillHelper.notCancelFilter()).toArray())) {
            serialNos.add(relate.getString("serialno"));
        }
        if (serialNos.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ADD_INVOICE, "originalbillid,serialno,invoicecode,invoiceno",
                new QFilter("serialno", "in", serialNos).and(BillHelper.notCancelFilter()).toArray());
    }
}
