/*
 * Handles the preview tab's events: saving the preview invoices, submitting pending invoices for
 * issuing, and opening the seller address list. Saving writes nothing here. It checks the page
 * cache, stores the request under saveDataJsonArs, sets the being_save_bill flag and opens a
 * confirm keyed data_save, and the save itself belongs to that confirm's handler. Submitting loads
 * sim_vatinvoice records by id and may stop at the tax bureau login page. It then runs batch
 * issuing and reports the counts and ids back to the control. It reads the previewInvoices,
 * billNoMap and invoiceIds cache entries that the other tabs write.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 工作台的预览页：保存预览发票（确认后生成待开发票）、提交开票、更换销方地址
 */
public class BillPreviewTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        // The event name picks the branch; any name not listed falls through to default and is
        // ignored.
        String event = e.getEventName();
        JSONObject args = args(e);
        switch (event) {
            case "preview/save_data":
                saveData(plugin, args, event);
                break;
            case "preview/confirm_issues":
                confirmIssues(plugin, args, event);
                break;
            case "preview/change_saler_address":
                // The same event name is both the callback key and the control key, which matches
                // the key that BillProcessTabUtil.handleCustomEventSelectSalerAddr replies under.
                openList(plugin, e, "sim_invoice_setting", null, event, event);
                break;
            default:
                break;
        }
    }

    /**
     * 保存前确认（data_save）；同一页面正在保存时不重复保存
     */
    private void saveData(AbstractFormPlugin plugin, JSONObject args, String event) {
        String tip = null;
        // The in-progress flag is checked before the preview list, so a page that is still saving
        // gets the "saving" tip even when it has previews.
        if (StringUtils.isNotBlank(getPageCacheVal(plugin, "being_save_bill"))) {
            tip = ResManager.loadKDString("数据正在保存中，请稍后", "BillPreviewTabCustomEvent_0", "imc-sim-formplugin", new Object[0]);
        } else if (JSON.parseArray(StringUtils.defaultIfBlank(getPageCacheVal(plugin, "previewInvoices"), "[]")).isEmpty()) {
            tip = ResManager.loadKDString("没有可保存的预览发票，请先进入预览", "BillPreviewTabCustomEvent_1", "imc-sim-formplugin", new Object[0]);
        }
        if (tip != null) {
            plugin.getView().showTipNotification(tip);
            // Every rejected save still sends an error reply under the same event name.
            updateCustomControlError(plugin, null, event);
            return;
        }
        args.put("billIds", getMergeBillIds(plugin, args));
        args.put("billNoMap", JSON.parseObject(getPageCacheVal(plugin, "billNoMap")));
        // A previewDataSave value sent by the control is kept; TRUE is only filled in when the key
        // is absent.
        if (!args.containsKey("previewDataSave")) {
            args.put("previewDataSave", Boolean.TRUE);
        }
        // The complete args, now carrying billIds and billNoMap, are cached so the data_save
        // confirm callback can get them back.
        putPageCache(plugin, "saveDataJsonArs", args.toJSONString());
        // Once set, this flag makes every later save request stop at the first check until
        // something clears it.
        putPageCache(plugin, "being_save_bill", "1");
        ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("保存后将生成待开发票，是否保存？", "BillPreviewTabCustomEvent_2",
                "imc-sim-formplugin", new Object[0]), "data_save");
    }

    /**
     * 提交开票：参数 invoiceIds（未给时为保存后缓存的待开发票）；数电票的税局账号须已登录，否则先打开登录页
     */
    private void confirmIssues(AbstractFormPlugin plugin, JSONObject args, String event) {
        // Ids in the request win over the cached list. When neither exists the array is empty, and
        // load finds nothing, so the "no pending invoices" branch runs.
        JSONArray ids = args.containsKey("invoiceIds") ? args.getJSONArray("invoiceIds")
                : JSON.parseArray(StringUtils.defaultIfBlank(getPageCacheVal(plugin, "invoiceIds"), "[]"));
        DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        // This also catches ids that exist but no longer match a sim_vatinvoice record.
        if (invoices.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待开的发票", "BillPreviewTabCustomEvent_3", "imc-sim-formplugin",
                    new Object[0]));
            updateCustomControlError(plugin, null, event);
            return;
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("invoiceIds", ids);
        DynamicObject first = invoices[0];
        // Only the first invoice decides whether the login check runs, using its invoice type and
        // seller tax number.
        if (InvoiceUtils.isAllEInvoice(first.getString("invoicetype"))) {
            Map<String, Object> params = new HashMap<>(result);
            params.put("eventkey", event);
            params.put("salertaxno", first.getString("salertaxno"));
            params.put("account", AllEleAuthHelper.getEleAccount(first.getString("salertaxno"), true));
            // When a login is needed the method returns before issuing; params carry the invoice
            // ids and this event key along with the seller account.
            if (AllEleServiceHelper.isNeedLogin(plugin, params)) {
                return;
            }
        }
        BatchInvoiceControl.doBatchInvoice("", "", invoices);
        // Counts the invoices in the same array given to doBatchInvoice whose issuestatus equals
        // the ok code after the call. For example, 5 submitted with 3 ok shows "submitted 5,
        // succeeded 3".
        long ok = Arrays.stream(invoices).filter(inv -> IssueStatusEnum.ok.getCode().equals(inv.getString("issuestatus"))).count();
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已提交开票%1$s张，开具成功%2$s张",
                "BillPreviewTabCustomEvent_4", "imc-sim-formplugin", new Object[0]), invoices.length, ok));
        // The ids are cached again, so a later confirm_issues with no invoiceIds acts on the same
        // set.
        putPageCache(plugin, "invoiceIds", ids.toJSONString());
        updateCustomControl(plugin, result, event);
    }

    /**
     * 保存参数中单据的编号（合并前）
     */
    public static List<String> getBillNoList(JSONObject json) {
        JSONObject billNoMap = json.getJSONObject("billNoMap");
        // Returns the keys of billNoMap in its iteration order, or an empty list when the map is
        // absent.
        return billNoMap == null ? new ArrayList<>() : new ArrayList<>(billNoMap.keySet());
    }
}
