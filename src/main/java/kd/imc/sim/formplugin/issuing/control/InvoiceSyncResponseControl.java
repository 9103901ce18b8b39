/*
 * Turns invoice JSON sent back by the server into sim_vatinvoice data. transObj builds a new,
 * unsaved invoice from the JSON. invoiceExist merges the JSON into an invoice already held: it
 * always overwrites the status and fills other fields only under conditions.
 */
package kd.imc.sim.formplugin.issuing.control;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 领优服务器同步的发票（按单据字段返回）
 */
public final class InvoiceSyncResponseControl {

    private InvoiceSyncResponseControl() {
    }

    public static DynamicObject transObj(JSONObject invoiceJson) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        // The returned object is not saved here; the caller decides whether to persist it.
        DynamicObjectUtil.json2DynamicObjectContainItems(invoiceJson, invoice, false);
        return invoice;
    }

    /**
     * 已有发票按返回的数据更新：发票状态、开票日期、校验码
     */
    public static void invoiceExist(JSONObject invoiceJson, DynamicObject invoice) {
        invoice.set("invoicestatus", invoiceJson.getString("invoicestatus"));
        // Issue time is filled only when it is absent, so a stored date is never replaced by the
        // returned one.
        if (invoice.get("issuetime") == null) {
            invoice.set("issuetime", IssueInvoiceService.handleIssueTime(invoiceJson.getString("issuetime")));
        }
        // A blank returned check code leaves the stored code in place.
        if (StringUtils.isNotBlank(invoiceJson.getString("checkcode"))) {
            invoice.set("checkcode", invoiceJson.getString("checkcode"));
        }
    }
}
