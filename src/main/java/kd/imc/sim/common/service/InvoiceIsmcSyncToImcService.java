/*
 * For each order, loads the invoices with that orderno, optionally within one organisation. It
 * fills in the pdf link from InvoiceQueryControl, marks the layout file as generated and the
 * upload status as synced, then saves each invoice.
 */
package kd.imc.sim.common.service;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * 从税务云同步已推送发票的版式文件
 */
public final class InvoiceIsmcSyncToImcService {

    private InvoiceIsmcSyncToImcService() {
    }

    /**
     * 按流水号（orderno）同步：取得 pdf 链接后记下已生成版式文件，上传税务云状态置为2（已同步）
     *
     * @param orgId 组织，为空时不限
     */
    public static void executeSyncIsmcInvoice(List<JSONObject> orders, Long orgId) {
        for (JSONObject order : orders) {
            QFilter filter = new QFilter("orderno", "=", order.getString("orderno"));
            if (orgId != null) {
                // orgid is added only when given, so a null orgId matches the order number across
                // all organisations.
                filter.and("orgid", "=", orgId);
            }
            // Only the listed fields are loaded, and an order with no matching invoice is skipped
            // without notice.
            for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice",
                    "orderno,invoicetype,iselepaper,jqbh,salertaxno,invoicecode,invoiceno,pdffileurl,ofdstatus,uploadismcstatus", filter.toArray())) {
                invoice.set("pdffileurl", InvoiceQueryControl.queryUrl(invoice, 2));
                invoice.set("ofdstatus", "1");
                invoice.set("uploadismcstatus", "2");
                // Each invoice is saved on its own, right after its fields are set.
                ImcSaveServiceHelper.update(invoice);
            }
        }
    }
}
