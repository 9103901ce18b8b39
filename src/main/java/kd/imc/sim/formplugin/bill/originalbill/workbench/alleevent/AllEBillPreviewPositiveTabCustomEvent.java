package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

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
     * 开具缓存的正数预览发票（缓存 mergebillPks 中每张单据的 &lt;id&gt;invoice），生成发票与单据关系后提交开票；
     * 已开具的单据记入 save_mergebillPks
     *
     * @param showResult 是否切到结果页并回送开具结果
     */
    public void positiveIssue(AbstractFormPlugin plugin, boolean showResult) {
        List<String> billIds = getIds(plugin, "mergebillPks");
        List<String> saved = getIds(plugin, "save_mergebillPks");
        List<DynamicObject> invoices = new ArrayList<>();
        List<DynamicObject> relations = new ArrayList<>();
        for (String billId : billIds) {
            if (saved.contains(billId)) {
                continue;
            }
            String cached = getPageCacheVal(plugin, billId + "invoice");
            if (StringUtils.isBlank(cached)) {
                continue;
            }
            JSONArray array = JSON.parseArray(cached);
            for (int i = 0; i < array.size(); i++) {
                DynamicObject invoice = toInvoice(array.getJSONObject(i));
                invoices.add(invoice);
            }
            saved.add(billId);
        }
        if (invoices.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待开具的发票", "AllEBillPreviewPositiveTabCustomEvent_0",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        ImcSaveServiceHelper.save(invoices.toArray(new DynamicObject[0]));
        for (DynamicObject invoice : invoices) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
            relation.set("sbillid", invoice.get("sourcebillid"));
            relation.set("tbillid", invoice.getPkValue());
            relation.set("pushtype", "1");
            relation.set("isdelete", "N");
            relation.set("createtime", new Date());
            relations.add(relation);
        }
        ImcSaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        putIds(plugin, "save_mergebillPks", saved);
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        if (showResult) {
            long ok = invoices.stream().filter(inv -> IssueStatusEnum.ok.getCode().equals(inv.getString("issuestatus"))).count();
            Map<String, Object> result = new HashMap<>(4);
            result.put("total", invoices.size());
            result.put("success", ok);
            result.put("fail", invoices.size() - ok);
            setCurrentDisplay(plugin, true, 3);
            updateCustomControl(plugin, result, "preview/positive/issue/return");
        }
    }

    private static DynamicObject toInvoice(JSONObject json) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (Map.Entry<String, Object> e : json.entrySet()) {
            if (!(e.getValue() instanceof JSONArray) && !(e.getValue() instanceof JSONObject) && !"id".equals(e.getKey())) {
                invoice.set(e.getKey(), e.getValue());
            }
        }
        invoice.set("sourcebillid", json.get("id"));
        invoice.set("invoiceremark", json.getString("remark"));
        invoice.set("orderno", UUID.next());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("issuetype", json.getBigDecimal("invoiceamount").signum() < 0 ? "1" : "0");
        JSONArray lines = json.getJSONArray("items");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
            for (Map.Entry<String, Object> e : lines.getJSONObject(i).entrySet()) {
                if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                    item.set(e.getKey(), e.getValue());
                }
            }
            item.set("taxpremark", lines.getJSONObject(i).get("policylogo"));
            item.set("taxprecon", lines.getJSONObject(i).get("policycontants"));
        }
        return invoice;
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
        setCurrentDisplay(plugin, true, Integer.parseInt(itemKey.substring(itemKey.length() - 1)) - 1);
    }
}
