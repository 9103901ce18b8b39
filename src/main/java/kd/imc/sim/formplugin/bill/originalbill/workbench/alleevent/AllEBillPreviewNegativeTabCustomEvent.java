/*
 * Handles the negative tab of the fully electronic workbench preview. The four action events only
 * open a confirmation dialog; uploadRedConfirm, revokeRedConfirm, refuseRedConfirm and
 * negativeIssue then do the work, and any other event name sends back the cached confirmation-bill
 * list. The page cache ties them together: matchbillPks feeds the application step, redConfirmPks
 * collects the confirmation bills that every later step reloads, and redInvoiceIdPks collects the
 * issued invoices. Each action ends by posting the refreshed list, or the issue result, back to
 * the custom control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.MatchBillRedHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 数电工作台负数单据的预览页：按匹配单申请红字确认单（每张蓝票一张，缓存 redConfirmPks），撤销、拒绝确认单，凭确认单开具负数发票
 */
public class AllEBillPreviewNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    private static final String RED_CONFIRM = "sim_red_confirm_bill";

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        String[] confirm;
        // Each known event opens a confirmation dialog whose callback key names the action to run
        // once the user confirms.
        switch (event) {
            case "preview/negative/refuse":
                confirm = new String[]{"refuse", ResManager.loadKDString("是否拒绝红字确认单？", "AllEBillPreviewNegativeTabCustomEvent_0",
                        "imc-sim-formplugin", new Object[0])};
                break;
            case "preview/negative/revoke":
                confirm = new String[]{"revoke", ResManager.loadKDString("是否撤销红字确认单？", "AllEBillPreviewNegativeTabCustomEvent_1",
                        "imc-sim-formplugin", new Object[0])};
                break;
            case "preview/negative/uploadRedConfirm":
                confirm = new String[]{"confirm_apply", ResManager.loadKDString("是否按匹配结果申请红字确认单？",
                        "AllEBillPreviewNegativeTabCustomEvent_2", "imc-sim-formplugin", new Object[0])};
                break;
            case "preview/negative/issue":
                confirm = new String[]{"issue_negative", ResManager.loadKDString("是否开具负数发票？", "AllEBillPreviewNegativeTabCustomEvent_3",
                        "imc-sim-formplugin", new Object[0])};
                break;
            default:
                // Any other event, such as a refresh, just re-sends the cached confirmation bills
                // under that same event name.
                sendRedConfirms(plugin, event);
                return;
        }
        ViewUtil.openNormalConfirm(plugin, confirm[1], confirm[0]);
    }

    private static DynamicObject[] cachedRedConfirms(AbstractFormPlugin plugin) {
        // The cached ids are strings and are converted to Long before the bills are loaded.
        return BusinessDataServiceHelper.load(getIds(plugin, "redConfirmPks").stream().map(Long::valueOf).toArray(),
                EntityMetadataCache.getDataEntityType(RED_CONFIRM));
    }

    /**
     * 回送缓存的红字确认单：编号、状态、原蓝票、金额
     */
    private static void sendRedConfirms(AbstractFormPlugin plugin, String event) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (DynamicObject redConfirm : cachedRedConfirms(plugin)) {
            Map<String, Object> row = new LinkedHashMap<>(8);
            // Only these five fields of each confirmation bill are sent to the front end.
            for (String field : new String[]{"number", "confirmstatus", "originalinvoiceno", "totalamount", "failreason"}) {
                row.put(field, redConfirm.get(field));
            }
            list.add(row);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("redConfirms", list);
        updateCustomControl(plugin, data, event);
    }

    /**
     * 按缓存的匹配单申请红字确认单：每张匹配到的蓝票一张，明细为匹配到的蓝票明细（金额、税额、数量取负）
     */
    public void uploadRedConfirm(AbstractFormPlugin plugin) {
        List<String> matchBillIds = getIds(plugin, "matchbillPks");
        // Nothing can be applied for until the matching step has cached match bill ids.
        if (matchBillIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先完成负数单据匹配", "AllEBillPreviewNegativeTabCustomEvent_4",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        List<String> ids = getIds(plugin, "redConfirmPks");
        // Builds "matchbillid_originalinvoiceid" keys, for example "1001_2002", for cached
        // confirmation bills that have a number and a status from "01" to "04". Those pairs are
        // not applied for again.
        Set<String> applied = Arrays.stream(cachedRedConfirms(plugin))
                .filter(r -> StringUtils.isNotBlank(r.getString("number")) && Arrays.asList("01", "02", "03", "04").contains(r.getString("confirmstatus")))
                .map(r -> r.getLong("matchbillid") + "_" + r.getLong("originalinvoiceid")).collect(Collectors.toSet());
        List<String> errors = new ArrayList<>();
        for (String matchBillId : matchBillIds) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(plugin, Long.valueOf(matchBillId));
            // Sub-entries of one match bill are grouped per blue invoice id, so each blue invoice
            // gets one confirmation bill holding all of its matched lines.
            Map<Object, DynamicObject> byInvoice = new LinkedHashMap<>();
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    // Unlike the operation plugin, sub-entries are not filtered by push status
                    // here. Only pairs that already have a confirmation bill are skipped.
                    if (applied.contains(matchBillId + "_" + sub.getLong("oriinvoiceid"))) {
                        continue;
                    }
                    DynamicObject redConfirm = byInvoice.computeIfAbsent(sub.getLong("oriinvoiceid"),
                            id -> MatchBillRedHelper.newRedConfirm(matchBill, id));
                    MatchBillRedHelper.addRedItem(redConfirm, item, sub);
                }
            }
            for (DynamicObject redConfirm : byInvoice.values()) {
                // Each confirmation bill is saved and its id cached whatever apply returns, so it
                // still appears in the list sent back.
                MatchBillRedHelper.apply(redConfirm, errors);
                ImcSaveServiceHelper.save(redConfirm);
                ids.add(redConfirm.getString("id"));
            }
        }
        putIds(plugin, "redConfirmPks", ids);
        notify(plugin, errors, ResManager.loadKDString("红字确认单申请完成", "AllEBillPreviewNegativeTabCustomEvent_5", "imc-sim-formplugin",
                new Object[0]));
        sendRedConfirms(plugin, "preview/negative/uploadRedConfirm/return");
    }

    private static void notify(AbstractFormPlugin plugin, List<String> errors, String success) {
        if (errors.isEmpty()) {
            plugin.getView().showSuccessNotification(success);
        } else {
            // Errors are joined with a full-width semicolon into a single tip.
            plugin.getView().showTipNotification(String.join("；", errors));
        }
    }

    public void revokeRedConfirm(AbstractFormPlugin plugin) {
        operate(plugin, "revoke", "preview/negative/revoke/return");
    }

    public void refuseRedConfirm(AbstractFormPlugin plugin) {
        operate(plugin, "refuse", "preview/negative/refuse/return");
    }

    /**
     * 撤销（revoke，录入方撤销）或拒绝（refuse，待本方确认的确认单由销方否认）确认单，税局的新状态写回
     */
    private static void operate(AbstractFormPlugin plugin, String type, String event) {
        List<String> errors = new ArrayList<>();
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject redConfirm : cachedRedConfirms(plugin)) {
            // Bills without a number were never registered, so no revoke or refuse request is sent
            // for them.
            if (StringUtils.isBlank(redConfirm.getString("number"))) {
                continue;
            }
            JSONObject request = new JSONObject();
            request.put("hzfpxxqrdbh", redConfirm.getString("number"));
            request.put("nsrsbh", redConfirm.getString("salertaxno"));
            request.put("qrlx", "N");
            // Both actions send the same request fields, and only the service name differs by
            // type.
            MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_ALL_ELE,
                    "revoke".equals(type) ? "redConfirmRevoke" : "redConfirmConfirm", request);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                // The status returned in hzqrxxztDm replaces the local one, and only the bills
                // that succeeded are saved.
                redConfirm.set("confirmstatus", JSON.parseObject(response.getRespData()).getString("hzqrxxztDm"));
                changed.add(redConfirm);
            } else {
                errors.add(redConfirm.getString("number") + "：" + response.getErrorMsg());
            }
        }
        ImcSaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        notify(plugin, errors, ResManager.loadKDString("操作成功", "AllEBillPreviewNegativeTabCustomEvent_6", "imc-sim-formplugin", new Object[0]));
        sendRedConfirms(plugin, event);
    }

    /**
     * 凭可用的确认单开具负数发票（来源单据为匹配单的负数单据），发票记入 redInvoiceIdPks
     *
     * @param account 开票的税局账号，为空时不指定
     */
    public void negativeIssue(AbstractFormPlugin plugin, String account) {
        List<DynamicObject> invoices = new ArrayList<>();
        List<DynamicObject> used = new ArrayList<>();
        for (DynamicObject redConfirm : cachedRedConfirms(plugin)) {
            // Only usable confirmation bills that are not yet linked to an invoice are issued, so
            // running it again skips bills already issued.
            if (!MatchBillRedHelper.USABLE.contains(redConfirm.getString("confirmstatus")) || redConfirm.getLong("redinvoiceid") != 0L) {
                continue;
            }
            DynamicObject invoice = MatchBillRedHelper.newRedInvoice(redConfirm, account, redConfirm.getLong("matchbillid"));
            invoices.add(invoice);
            used.add(redConfirm);
        }
        if (invoices.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有可开具负数发票的红字确认单", "AllEBillPreviewNegativeTabCustomEvent_7",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        Map<String, List<DynamicObject>> docs = new HashMap<>(2);
        docs.put("invoiceList", invoices);
        docs.put("redInfoList", Collections.emptyList());
        BillProcessTabUtil.saveInvoiceData(docs);
        // used and invoices were filled together in the same order, so index i pairs each
        // confirmation bill with its own invoice.
        for (int i = 0; i < used.size(); i++) {
            used.get(i).set("redinvoiceid", invoices.get(i).getPkValue());
        }
        ImcSaveServiceHelper.save(used.toArray(new DynamicObject[0]));
        // Issuing is always submitted here, without the autoIssue option the operation plugin
        // checks.
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        List<String> ids = getIds(plugin, "redInvoiceIdPks");
        invoices.forEach(invoice -> ids.add(invoice.getString("id")));
        putIds(plugin, "redInvoiceIdPks", ids);
        AllEBillPreviewPositiveTabCustomEvent.issueResult(plugin, invoices, false, "preview/negative/issue/return");
    }
}
