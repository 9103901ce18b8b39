/*
 * Drives the positive preview step of the workbench. Issue saves the preview invoices of bills not
 * yet issued, records those bills and the new invoice ids in the page cache, submits the invoices
 * to the message queue and moves to the result step. Prestep goes back to the processing step
 * unless a positive bill has already been issued. issueResult reports the counts and switches to
 * step 3, and is package-visible for use by other handlers.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 数电工作台正数单据的预览页：按缓存的预览发票开票
 */
public class AllEBillPreviewPositiveTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        if ("preview/positive/issue".equals(event)) {
            positiveIssue(plugin, true);
        } else if ("preview/positive/prestep".equals(event)) {
            positivePreStep(plugin, "prestep_positive_2");
        }
    }

    /**
     * 开具缓存的正数预览发票（mergebillPks 中尚未开具的单据），生成发票与单据关系后提交开票；
     * 已开具的单据记入 save_mergebillPks，发票记入 invoiceIdPks
     *
     * @param showResult 是否提交开票并切到结果页回送开具结果（否：只保存编辑过的预览发票，如保存并退出）
     */
    public void positiveIssue(AbstractFormPlugin plugin, boolean showResult) {
        List<String> saved = getIds(plugin, "save_mergebillPks");
        List<String> billIds = getIds(plugin, "mergebillPks");
        // Bills already in save_mergebillPks are removed, so a repeated issue does not save or
        // submit them again.
        billIds.removeAll(saved);
        JSONObject ars = new JSONObject();
        ars.put("billIds", billIds);
        // json2Array builds the preview documents for these bill ids; its invoiceList entry holds
        // the invoices to save and submit.
        Map<String, List<DynamicObject>> docs = BillProcessTabUtil.json2Array(plugin, ars);
        List<DynamicObject> invoices = docs.get("invoiceList");
        // With nothing left to issue, the cache is unchanged and nothing is submitted.
        if (invoices.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待开具的发票", "AllEBillPreviewPositiveTabCustomEvent_0",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Saving comes before the cache updates, so if it throws, the bills stay unmarked and can
        // be issued again.
        BillProcessTabUtil.saveInvoiceData(docs);
        saved.addAll(billIds);
        putIds(plugin, "save_mergebillPks", saved);
        List<String> invoiceIds = getIds(plugin, "invoiceIdPks");
        // New invoice ids are appended to those from earlier issues. For example, a cached "11"
        // plus two new invoices gives three ids.
        invoices.forEach(invoice -> invoiceIds.add(invoice.getString("id")));
        putIds(plugin, "invoiceIdPks", invoiceIds);
        // With showResult false the invoices are saved and cached but not submitted, and the view
        // stays on its current step.
        if (showResult) {
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
            issueResult(plugin, invoices, true, "preview/positive/issue/return");
        }
    }

    /**
     * 开票结果：提示并回送张数、成功张数，切到结果页
     */
    static void issueResult(AbstractFormPlugin plugin, List<DynamicObject> invoices, boolean positive, String event) {
        // Success counts only invoices whose status is ok at this moment; others count toward the
        // total only.
        long ok = invoices.stream().filter(inv -> IssueStatusEnum.ok.getCode().equals(inv.getString("issuestatus"))).count();
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已提交开票%1$s张，开具成功%2$s张",
                "AllEBillPreviewPositiveTabCustomEvent_2", "imc-sim-formplugin", new Object[0]), invoices.size(), ok));
        Map<String, Object> result = new HashMap<>(4);
        result.put("total", invoices.size());
        result.put("success", ok);
        setCurrentDisplay(plugin, positive, 3);
        updateCustomControl(plugin, result, event);
    }

    /**
     * 预览页返回处理页：已开票的不能返回
     */
    public void positivePreStep(AbstractFormPlugin plugin, String itemKey) {
        if (!getIds(plugin, "save_mergebillPks").isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("已进行正数单据开票，无法返回上一步",
                    "AllEBillPreviewPositiveTabCustomEvent_1", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // The item key must end in a digit, taken as the current step, so prestep_positive_2
        // returns to step 1.
        setCurrentDisplay(plugin, true, Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1);
    }
}
