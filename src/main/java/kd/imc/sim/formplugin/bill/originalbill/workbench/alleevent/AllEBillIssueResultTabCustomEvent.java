/*
 * Reports issue results for one tab of the workbench. The event name's prefix chooses the positive
 * or negative invoice ids from the page cache, and those invoices are loaded. Each invoice becomes
 * a row of number, total, status and result for the custom control. Whether all invoices have
 * reached ok or failed is cached under that tab's showDetail key.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;

/**
 * 数电工作台的开票结果页：正数（invoiceIdPks）、负数（redInvoiceIdPks）发票的开具结果；是否全部开具完成记在事件名下（1 完成，0 未完成）
 */
public class AllEBillIssueResultTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        // Any event that does not start with result/positive/ is treated as negative.
        boolean positive = event.startsWith("result/positive/");
        // Cached ids must be numeric strings, because each one is parsed with Long.valueOf.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(getIds(plugin, positive ? "invoiceIdPks" : "redInvoiceIdPks").stream()
                .map(Long::valueOf).toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        List<Map<String, Object>> list = new ArrayList<>(invoices.length);
        boolean finished = true;
        for (DynamicObject invoice : invoices) {
            Map<String, Object> row = new HashMap<>(4);
            row.put("invoiceno", invoice.getString("invoiceno"));
            row.put("totalamount", invoice.getBigDecimal("totalamount"));
            row.put("issuestatus", invoice.getString("issuestatus"));
            row.put("result", invoice.getString("result"));
            list.add(row);
            String status = invoice.getString("issuestatus");
            // finished stays true only while every invoice is ok or failed. One invoice in any
            // other status caches "0", and with no invoices at all "1" is cached.
            finished &= IssueStatusEnum.ok.getCode().equals(status) || IssueStatusEnum.failed.getCode().equals(status);
        }
        putPageCache(plugin, positive ? "result/positive/showDetail" : "result/negative/showDetail", finished ? "1" : "0");
        Map<String, Object> data = new HashMap<>(2);
        data.put("invoices", list);
        updateCustomControl(plugin, data, event);
    }
}
