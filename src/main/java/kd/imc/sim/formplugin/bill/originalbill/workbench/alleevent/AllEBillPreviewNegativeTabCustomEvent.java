package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 数电工作台负数单据的预览页：按匹配单申请红字确认单（每张蓝票一张，缓存 redConfirmPks），撤销、拒绝确认单，凭确认单开具负数发票
 */
public class AllEBillPreviewNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    private static final String RED_CONFIRM = "sim_red_confirm_bill";
    /** 可开具红字发票的确认单状态：无需确认、购销双方已确认 */
    private static final List<String> USABLE = Arrays.asList("01", "04");

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        String[] confirm;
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
                sendRedConfirms(plugin, event);
                return;
        }
        ViewUtil.openNormalConfirm(plugin, confirm[1], confirm[0]);
    }

    private static DynamicObject[] cachedRedConfirms(AbstractFormPlugin plugin) {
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
        if (matchBillIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先完成负数单据匹配", "AllEBillPreviewNegativeTabCustomEvent_4",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        List<String> ids = getIds(plugin, "redConfirmPks");
        List<String> errors = new ArrayList<>();
        for (String matchBillId : matchBillIds) {
            DynamicObject matchBill = AllEBillWorkbenchCacheHelper.getCacheMatchBillById(plugin, Long.valueOf(matchBillId));
            Map<Object, DynamicObject> byInvoice = new LinkedHashMap<>();
            for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
                for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                    DynamicObject redConfirm = byInvoice.computeIfAbsent(sub.getLong("oriinvoiceid"), id -> newRedConfirm(matchBill, id));
                    DynamicObject row = redConfirm.getDynamicObjectCollection("items").addNew();
                    row.set("goodsname", StringUtils.defaultIfBlank(sub.getString("oriitemgoodsname"), item.getString("goodsname")));
                    row.set("specification", sub.get("oriitemspecification"));
                    row.set("unit", sub.get("oriitemunit"));
                    row.set("taxrate", sub.getBigDecimal("oritaxrate"));
                    row.set("unitprice", sub.get("oriitemunitprice"));
                    row.set("num", sub.get("oriitemnum") == null ? null : sub.getBigDecimal("oriitemnum").negate());
                    row.set("amount", sub.getBigDecimal("oriitemamount").negate());
                    row.set("tax", sub.getBigDecimal("oriitemtax").negate());
                    row.set("taxamount", row.getBigDecimal("amount").add(row.getBigDecimal("tax")));
                    row.set("originalseq", sub.get("oriitemseq"));
                    row.set("originalinvoiceitemid", sub.get("oriitemid"));
                }
            }
            for (DynamicObject redConfirm : byInvoice.values()) {
                apply(redConfirm, errors);
                ImcSaveServiceHelper.save(redConfirm);
                ids.add(redConfirm.getString("id"));
            }
        }
        putIds(plugin, "redConfirmPks", ids);
        notify(plugin, errors, ResManager.loadKDString("红字确认单申请完成", "AllEBillPreviewNegativeTabCustomEvent_5", "imc-sim-formplugin",
                new Object[0]));
        sendRedConfirms(plugin, "preview/negative/uploadRedConfirm/return");
    }

    private static DynamicObject newRedConfirm(DynamicObject matchBill, Object blueId) {
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueId, "sim_vatinvoice");
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject(RED_CONFIRM);
        for (String field : new String[]{"salertaxno", "salername", "buyertaxno", "buyername", "invoicetype"}) {
            redConfirm.set(field, blue.get(field));
        }
        redConfirm.set("billno", matchBill.getString("billno"));
        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("applicant", "2");
        redConfirm.set("redreason", matchBill.getString("redreason"));
        redConfirm.set("matchbillid", matchBill.getLong("id"));
        redConfirm.set("originalinvoiceid", blue.getPkValue());
        redConfirm.set("originalinvoicecode", blue.getString("invoicecode"));
        redConfirm.set("originalinvoiceno", blue.getString("invoiceno"));
        redConfirm.set("originalinvoicetype", blue.getString("invoicetype"));
        redConfirm.set("originalissuetime", blue.getDate("issuetime"));
        return redConfirm;
    }

    /**
     * 向税局申请：成功时写确认单编号与状态，失败时记录原因
     */
    private static void apply(DynamicObject redConfirm, List<String> errors) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject row : redConfirm.getDynamicObjectCollection("items")) {
            amount = amount.add(row.getBigDecimal("amount"));
            tax = tax.add(row.getBigDecimal("tax"));
        }
        redConfirm.set("invoiceamount", amount);
        redConfirm.set("totaltax", tax);
        redConfirm.set("totalamount", amount.add(tax));
        RedConfirmBillApplyRequest request = new RedConfirmBillApplyRequest();
        RedConfirmBillHelper.buildRedConfirmApply(request, redConfirm);
        MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_ALL_ELE, "redConfirmApply", request);
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject resp = JSON.parseObject(response.getRespData());
            redConfirm.set("number", resp.getString("hzfpxxqrdbh"));
            redConfirm.set("confirmstatus", resp.getString("hzqrxxztDm"));
            redConfirm.set("uploadstatus", "1");
        } else {
            RedConfirmBillHelper.setFailReason(redConfirm, response.getErrorMsg());
            errors.add(redConfirm.getString("originalinvoiceno") + "：" + response.getErrorMsg());
        }
    }

    private static void notify(AbstractFormPlugin plugin, List<String> errors, String success) {
        if (errors.isEmpty()) {
            plugin.getView().showSuccessNotification(success);
        } else {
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
            if (StringUtils.isBlank(redConfirm.getString("number"))) {
                continue;
            }
            JSONObject request = new JSONObject();
            request.put("hzfpxxqrdbh", redConfirm.getString("number"));
            request.put("nsrsbh", redConfirm.getString("salertaxno"));
            request.put("qrlx", "N");
            MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_ALL_ELE,
                    "revoke".equals(type) ? "redConfirmRevoke" : "redConfirmConfirm", request);
            if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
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
            if (!USABLE.contains(redConfirm.getString("confirmstatus")) || redConfirm.getLong("redinvoiceid") != 0L) {
                continue;
            }
            DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            for (String field : new String[]{"billno", "salertaxno", "salername", "buyertaxno", "buyername", "invoicetype", "redreason",
                "originalinvoicecode", "originalinvoiceno", "invoiceamount", "totaltax", "totalamount"}) {
                invoice.set(field, redConfirm.get(field));
            }
            invoice.set("orgid", redConfirm.get("org"));
            invoice.set("infocode", redConfirm.getString("number"));
            invoice.set("account", account);
            invoice.set("orderno", UUID.next());
            invoice.set("issuetype", "1");
            invoice.set("issuestatus", IssueStatusEnum.none.getCode());
            for (DynamicObject row : redConfirm.getDynamicObjectCollection("items")) {
                DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
                for (String field : new String[]{"goodsname", "specification", "unit", "taxrate", "unitprice", "num", "amount", "tax", "taxamount"}) {
                    item.set(field, row.get(field));
                }
            }
            invoice.set("sourcebillids", QueryServiceHelper.query("sim_matchbill_relation", "sbillid",
                    new QFilter("tbillid", "=", redConfirm.getLong("matchbillid")).toArray()).stream()
                    .map(r -> r.getString("sbillid")).distinct().collect(Collectors.joining(",")));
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
        for (int i = 0; i < used.size(); i++) {
            used.get(i).set("redinvoiceid", invoices.get(i).getPkValue());
        }
        ImcSaveServiceHelper.save(used.toArray(new DynamicObject[0]));
        IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        List<String> ids = getIds(plugin, "redInvoiceIdPks");
        invoices.forEach(invoice -> ids.add(invoice.getString("id")));
        putIds(plugin, "redInvoiceIdPks", ids);
        AllEBillPreviewPositiveTabCustomEvent.issueResult(plugin, invoices, false, "preview/negative/issue/return");
    }
}
