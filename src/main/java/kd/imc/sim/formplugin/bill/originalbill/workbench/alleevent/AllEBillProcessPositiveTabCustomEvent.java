/*
 * Routes the positive-bill processing tab's control events by name. It can return the cached
 * preview invoices of each merged bill, change the split rule, open the buyer and
 * administrative-division pick lists, open the fixed-quantity dialog, or move on to the preview
 * step. Preview invoices are read from the page cache under each merged bill id plus "invoice",
 * the same keys splitCacheBill writes and the specified-discount callback overwrites. The id list
 * comes from mergebillPks, which AllEBillTabCustomEvent.nextStep fills. Every reply goes back to
 * the custom control keyed by the event name.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillProcessTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 数电工作台正数单据的处理页：预览发票、拆分规则、购方与地点选择，进入预览
 */
public class AllEBillProcessPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        JSONObject args = AbstractBillWorkbenchCustomEvent.args(e);
        switch (event) {
            case "process/positive/queryPositiveBill":
                // Keyed by merged bill id; each value is the JSON array cached under that id plus
                // "invoice", so a bill only shows invoices once its split has been cached.
                Map<String, Object> invoices = new HashMap<>(4);
                for (String id : getIds(plugin, "mergebillPks")) {
                    invoices.put(id, JSON.parseArray(getPageCacheVal(plugin, id + "invoice")));
                }
                Map<String, Object> data = new HashMap<>(2);
                data.put("invoiceList", invoices);
                updateCustomControl(plugin, data, event);
                break;
            case "process/positive/changeSplitRule":
                BillProcessTabCustomEvent.changeSplitRule(plugin, args, event);
                break;
            case "process/positive/queryBuyer":
                // The event name serves as both the args cache key and the close callback id, so
                // the list callback can find the caller's args under its own id.
                AbstractBillWorkbenchCustomEvent.openList(plugin, e, "bdm_invice_title_strate", null, event, event);
                break;
            case "process/positive/queryPlace":
                AbstractBillWorkbenchCustomEvent.openList(plugin, e, "bd_admindivision", null, event, event);
                break;
            case "process/positive/openFixedQuantity":
                ViewUtil.openDialog(plugin, args, "sim_bill_fixed_quantity", event);
                break;
            case "process/positive/nextStep":
                // processnextstep builds the preview payload first; the display switch and the
                // statistics dialog follow, and the statistics read whatever previewInvoices holds
                // in the page cache at that moment.
                Map<String, Object> preview = BillProcessTabUtil.processnextstep(plugin, args);
                setCurrentDisplay(plugin, true, 2);
                AbstractBillWorkbenchCustomEvent.openPreviewStatistics(plugin);
                updateCustomControl(plugin, preview, event);
                break;
            default:
                break;
        }
    }
}
