package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数电发票开具
 */
public class AllEleIssueInvoiceImpl {

    /**
     * 为开具中的发票生成异步开票任务（未保存）
     */
    public DynamicObject addAsyncInvoice(DynamicObject invoice, String issueChannel) {
        DynamicObject asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        asyncInvoice.set("orderno", invoice.getString("orderno"));
        asyncInvoice.set("salertaxno", invoice.getString("salertaxno"));
        asyncInvoice.set("issuechannel", issueChannel);
        asyncInvoice.set("querycount", 0);
        asyncInvoice.set("createdate", new Date());
        return asyncInvoice;
    }
}
