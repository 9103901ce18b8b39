/*
 * Handles the processing tab's events. Going to the next step first finds the source bills behind
 * each merged bill and asks for confirmation if any already has a live invoice relation. It then
 * asks again if BillHelper reports a special goods code problem, and only after that builds the
 * preview through BillProcessTabUtil.processnextstep. Each confirmation caches the args under its
 * own key, so its callback can pick up where the flow stopped. Changing the split rule either
 * opens a split dialog or re-splits the cached bill with a default request. The list events open
 * selection lists whose close callbacks are in BillProcessTabUtil.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.billsplit.AbstractHSAmountSplitPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 工作台的处理页：切换拆分规则、选择购方/蓝票/红字信息表/红字确认单/地点、进入预览
 */
public class BillProcessTabCustomEvent extends AbstractBillWorkbenchCustomEvent {

    /**
     * Rule codes compared against the request's ruleCode in changeSplitRule; any other value means
     * no split.
     */
    public static final String SPLIT_BY_AMOUNT = "imc_split_by_amount";
    public static final String SPLIT_BY_NUM = "imc_split_by_num";

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        JSONObject args = args(e);
        switch (event) {
            case "process/nextstep":
                nextStep(plugin, args);
                break;
            case "process/prestep":
                // Going back drops the cached merged-bill id list before replying to the control.
                plugin.getPageCache().remove("mergeBillIds");
                updateCustomControl(plugin, null, event);
                break;
            case "process/changeSplitRule":
                changeSplitRule(plugin, args, event);
                break;
            case "process/openFixedQuantity":
                ViewUtil.openDialog(plugin, args, "sim_bill_fixed_quantity", "sim_bill_fixed_quantity");
                break;
            case "process/openbuyerlist":
                openList(plugin, e, "bdm_invice_title_strate", null, event, event);
                break;
            case "process/openblueinfolist":
                // The blue invoice list shows only records with issuetype "0" for the same buyer
                // name. Its callback key is blueinvoicecode, while the reply in
                // handleCustomEventBlueCode goes out under process/openblueinfolist.
                openList(plugin, e, "sim_vatinvoice", new QFilter("issuetype", "=", "0").and("buyername", "=", args.getString("buyername")),
                        "blueinvoicecode", event);
                break;
            case "process/openredinfolist":
                openList(plugin, e, "sim_red_info", null, "sim_red_info", event);
                break;
            case "process/queryPlace":
                openList(plugin, e, "bd_admindivision", null, event, event);
                break;
            case "process/queryredconfirmbill":
                // Unlike the other lists, this one uses a callback key and a control key that
                // differ from the event name.
                openList(plugin, e, "sim_red_confirm_bill", null, "queryRedConfirmBill", "workbenchOpenRedConfirmBillList");
                break;
            default:
                break;
        }
    }

    /**
     * 进入预览前：单据已生成过发票时先确认（isWorkBenchExsit）
     */
    private void nextStep(AbstractFormPlugin plugin, JSONObject args) {
        // Collects the pre-merge bill ids behind every merged bill. The LinkedHashSet keeps
        // first-seen order and stores a source shared by two merged bills once.
        Set<Long> billIds = new LinkedHashSet<>();
        for (String id : getMergeBillIds(plugin, args)) {
            // A merged bill with no entry in mergeRelations adds nothing.
            billIds.addAll(BillProcessTabUtil.getSourceBills(plugin).getOrDefault(id, Collections.emptySet()));
        }
        // One non-deleted relation for any source bill is enough to ask before going on.
        if (QueryServiceHelper.exists("sim_bill_inv_relation", new QFilter("sbillid", "in", billIds).and("isdelete", "=", "N").toArray())) {
            // Args are cached under the same key as the confirm, so its callback can read them
            // back.
            putPageCache(plugin, "isWorkBenchExsit", args.toJSONString());
            ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("所选单据已生成过发票，是否继续处理？", "BillProcessTabCustomEvent_0",
                    "imc-sim-formplugin", new Object[0]), "isWorkBenchExsit");
            return;
        }
        billProcessNext(plugin, args);
    }

    /**
     * 进入预览：特殊商品编码缺少备注时先确认（bill_process_check_remark），否则生成预览并打开预览统计
     */
    public static void billProcessNext(AbstractFormPlugin plugin, Map<String, Object> args) {
        // Accepts a plain Map and wraps it, so args restored from the page cache can be passed
        // straight in.
        JSONObject json = new JSONObject(args);
        List<DynamicObject> bills = new ArrayList<>();
        for (String id : getMergeBillIds(plugin, json)) {
            // Each merged bill is read from its page cache entry, not from the database.
            bills.add(getCacheBill(plugin, id));
        }
        ErrorMsgDTO error = BillHelper.checkBillSpecialGoodCodeRemark(bills.toArray(new DynamicObject[0]));
        if (error != null) {
            // Args cached for the bill_process_check_remark confirm; error.getFailmsg() becomes
            // the question text.
            putPageCache(plugin, "select_bill_next_param", json.toJSONString());
            ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString("%s，是否继续？", "BillProcessTabCustomEvent_1",
                    "imc-sim-formplugin", new Object[0]), error.getFailmsg()), "bill_process_check_remark");
            return;
        }
        // processnextstep also writes previewInvoices, which the preview tab's save check reads.
        // The statistics view is opened before the data is bound to the workbench control.
        Map<String, Object> preview = BillProcessTabUtil.processnextstep(plugin, json);
        openPreviewStatistics(plugin);
        ViewUtil.bindDataToHtml(plugin, preview, "workbench");
    }

    /**
     * 切换单据（参数 id，未给时为第一张）的拆分规则：按含税金额（自定义或自动，打开拆分页）、按数量（打开按数量拆分页），其余为不拆分
     */
    public static void changeSplitRule(AbstractFormPlugin plugin, JSONObject args, String event) {
        // A blank id falls back to the first merged bill. The id is written back, so every dialog
        // and reply below sees it.
        String billId = StringUtils.defaultIfBlank(args.getString("id"), getMergeBillIds(plugin, null).get(0));
        args.put("id", billId);
        String ruleCode = args.getString("ruleCode");
        args.put("billNoMap", JSON.parseObject(getPageCacheVal(plugin, "billNoMap")));
        if (SPLIT_BY_AMOUNT.equals(ruleCode)) {
            Map<String, Object> params = new HashMap<>(2);
            params.put("requestJson", args.toJSONString());
            params.put("cacheBill", getPageCacheVal(plugin, billId));
            // getBooleanValue reads a missing auto flag as false, so the custom amount page opens
            // unless auto is true.
            ViewUtil.openDialog(plugin, params, args.getBooleanValue("auto") ? AbstractHSAmountSplitPlugin.PAGE_AUTO_AMOUNT_SPLIT
                    : AbstractHSAmountSplitPlugin.PAGE_CUSTOM_AMOUNT_SPLIT, "sim_process_custom_split_amount");
        } else if (SPLIT_BY_NUM.equals(ruleCode)) {
            ViewUtil.openDialog(plugin, args, "sim_bill_split_quantity", "sim_bill_split_quantity");
        } else {
            // Any other rule code, including none, re-splits only this bill with an empty
            // SplitRequestDTO. The rule code is echoed back in the reply.
            MergeResponseDTO request = new MergeResponseDTO();
            request.setBills(Collections.singletonList(getCacheBill(plugin, billId)));
            request.setBillNoMap((Map) args.getJSONObject("billNoMap"));
            Map<String, Object> data = splitCacheBill(plugin, request, getPageCacheVal(plugin, "jqbh"), new SplitRequestDTO());
            data.put("ruleCode", ruleCode);
            updateCustomControl(plugin, data, event);
        }
    }

    /**
     * 缓存的单据（json）的组织
     */
    public static long getCacheBillOrgId(JSONObject billJson) {
        // orgid may be a nested object or a bare value: {"orgid":{"id":100}} and {"orgid":100}
        // both give 100.
        Object org = billJson.get("orgid");
        return DynamicObjectUtil.getDynamicObjectLongValue(org instanceof JSONObject ? ((JSONObject) org).get("id") : org);
    }
}
