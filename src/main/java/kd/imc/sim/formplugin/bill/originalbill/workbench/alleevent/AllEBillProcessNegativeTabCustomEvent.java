/*
 * Handles the custom events of the workbench's negative-bill step, where the event name picks one
 * action: list the negative bills with their match bills, auto-match, specify a blue invoice or
 * confirmation, edit a match bill, cancel matches, or move on. Actions share state through the
 * page cache: the id lists "negativeBillPks", "matchbillPks" and "save_matchbillPks", the cached
 * match-bill relations, and one JSON entry per saved match bill keyed by its id. Auto-match,
 * specify and edit only open dialogs, and their results return through callbacks. saveMatchInvioce
 * records saved match bills, while cancelMatch and notExsitMatchBillCancel undo matches by
 * resetting bills to unprocessed and deleting relations.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 数电工作台负数单据的处理页：负数单据及匹配结果、自动匹配、指定蓝票或确认单、修改与保存匹配单、取消匹配、进入下一步
 */
public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    /**
     * Dispatches on the exact event name, and an unknown name does nothing. Cancel-match only asks
     * for confirmation here; the user's answer comes back through the confirm callback keyed
     * "cancel_match".
     */
    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        String event = e.getEventName();
        if ("process/negative/cancelMatch".equals(event)) {
            plugin.getView().showConfirm(ResManager.loadKDString("确认取消已匹配的结果？", "AllEBillProcessNegativeTabCustomEvent_0",
                    "imc-sim-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("cancel_match", plugin));
        } else if ("process/negative/nextStep".equals(event)) {
            nextStep(plugin);
        } else if ("process/negative/autoMatch".equals(event)) {
            autoMatch(plugin);
        } else if ("process/negative/queryNegativeBill".equals(event)) {
            queryNegativeBill(plugin, event);
        } else if ("process/negative/invSpecify".equals(event)) {
            invSpecify(plugin);
        } else if ("process/negative/modifyMatchBill".equals(event)) {
            // The match bill id is read from the event args as a string, and modifyMatchBill's
            // Long.valueOf throws if it is missing or not numeric.
            modifyMatchBill(plugin, AbstractBillWorkbenchCustomEvent.args(e).getString("id"), event);
        }
    }

    /**
     * 回送负数单据及其匹配单主键（未匹配的为空）
     */
    private static void queryNegativeBill(AbstractFormPlugin plugin, String event) {
        // Maps each negative bill id (sbillid) to its match bill id (tbillid); if one bill appears
        // in several cached relations, the last one read wins.
        Map<Long, Long> matchBillIds = new HashMap<>();
        AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(plugin).forEach(r -> matchBillIds.put(r.getSbillid(), r.getTbillid()));
        List<Map<String, Object>> list = new ArrayList<>();
        // Cached ids are strings and are turned into Long for the load, so a non-numeric entry
        // throws NumberFormatException.
        for (DynamicObject bill : BusinessDataServiceHelper.load(getIds(plugin, "negativeBillPks").stream().map(Long::valueOf).toArray(),
                EntityMetadataCache.getDataEntityType("sim_original_bill"))) {
            Map<String, Object> row = new LinkedHashMap<>(8);
            for (String field : new String[]{"id", "billno", "invoicetype", "buyername", "totalamount", "matchstatus"}) {
                row.put(field, bill.get(field));
            }
            // A bill with no cached relation gets null here, which marks it as not yet matched in
            // the returned list.
            row.put("matchbillid", matchBillIds.get(bill.getPkValue()));
            list.add(row);
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("negativeBillList", list);
        updateCustomControl(plugin, data, event);
    }

    /**
     * Compares ids as strings because the cached list holds strings, and keeps the order of
     * negativeBillPks; e.g. pks ["1","2","3"] with one relation whose sbillid is 2 give [1, 3].
     */
    private static List<Long> unmatchedBillIds(AbstractFormPlugin plugin) {
        Set<String> matched = new HashSet<>();
        AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(plugin).forEach(r -> matched.add(String.valueOf(r.getSbillid())));
        return getIds(plugin, "negativeBillPks").stream().filter(id -> !matched.contains(id)).map(Long::valueOf).collect(Collectors.toList());
    }

    /**
     * 指定蓝票或红字确认单：尚未匹配的负数单据交给指定页（sim_invoice_specify），每张单据为一张匹配单（主键为单据主键）
     */
    private void invSpecify(AbstractFormPlugin plugin) {
        // Only bills without a cached relation are offered; when none are left, the user gets a
        // tip and no dialog opens.
        List<Long> pks = unmatchedBillIds(plugin);
        if (pks.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待匹配的负数单据", "AllEBillProcessNegativeTabCustomEvent_3",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        List<JSONObject> data = new ArrayList<>(pks.size());
        for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"))) {
            // Each bill becomes one JSON object including its items, and the apply amounts below
            // copy the bill's own invoiceamount, totaltax and totalamount.
            JSONObject json = DynamicObjectUtil.dynamicObject2JsonContainItems(bill, new JSONObject(true));
            json.put("org", json.get("orgid"));
            json.put("applyamount", bill.getBigDecimal("invoiceamount"));
            json.put("applytax", bill.getBigDecimal("totaltax"));
            json.put("applytotalamount", bill.getBigDecimal("totalamount"));
            data.add(json);
        }
        Map<String, Object> params = new HashMap<>(2);
        // The org is passed as the cached string, unlike autoMatch, which converts it to Long.
        params.put("orgid", getPageCacheVal(plugin, "currentOrg"));
        params.put("data", data);
        // "specify" is the callback key under which the dialog's result returns.
        ViewUtil.openDialog(plugin, params, "sim_invoice_specify", "specify");
    }

    /**
     * 修改匹配单：打开匹配单，关闭后按 modifyId 刷新缓存
     */
    private static void modifyMatchBill(AbstractFormPlugin plugin, String matchBillId, String event) {
        // The edited match bill's id is cached before the form opens so that the close handling
        // can find it under "modifyId".
        putPageCache(plugin, "modifyId", matchBillId);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sim_match_bill");
        parameter.setPkId(Long.valueOf(matchBillId));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The event name is reused as the close callback's action id.
        parameter.setCloseCallBack(new CloseCallBack(plugin, event));
        plugin.getView().showForm(parameter);
    }

    /**
     * 自动匹配：尚未匹配的负数单据交给选择红冲原因页（chooseRedReason），选定后发起匹配任务
     */
    private void autoMatch(AbstractFormPlugin plugin) {
        // all counts every negative bill; e.g. 5 bills with 2 already related give pks of size 3,
        // manuallySize 2 and allSize 5.
        List<String> all = getIds(plugin, "negativeBillPks");
        List<Long> pks = unmatchedBillIds(plugin);
        if (pks.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待匹配的负数单据", "AllEBillProcessNegativeTabCustomEvent_3",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("pks", pks);
        // Long.valueOf throws if "currentOrg" is missing from the page cache.
        params.put("orgid", Long.valueOf(getPageCacheVal(plugin, "currentOrg")));
        params.put("manuallySize", all.size() - pks.size());
        params.put("allSize", all.size());
        ViewUtil.openDialog(plugin, params, "sim_choose_red_reason", "chooseRedReason");
    }

    /**
     * 保存匹配单（sim_match_bill），主键记入 matchbillPks 与 save_matchbillPks，每张按主键缓存
     */
    public void saveMatchInvioce(AbstractFormPlugin plugin, List<DynamicObject> matchBills) {
        // Null or empty input leaves both the database and the cache untouched.
        if (matchBills == null || matchBills.isEmpty()) {
            return;
        }
        // The match bills are saved before their relations are written and before they are cached,
        // because saveSpecifiedRelations queries relations by their primary keys.
        ImcSaveServiceHelper.save(matchBills.toArray(new DynamicObject[0]));
        saveSpecifiedRelations(matchBills);
        List<String> ids = getIds(plugin, "matchbillPks");
        List<String> saved = getIds(plugin, "save_matchbillPks");
        for (DynamicObject matchBill : matchBills) {
            String id = String.valueOf(matchBill.getPkValue());
            // The contains checks keep an id that is saved again from appearing twice in either
            // list.
            if (!ids.contains(id)) {
                ids.add(id);
            }
            if (!saved.contains(id)) {
                saved.add(id);
            }
            // Each match bill's JSON is cached under its own id, and notExsitMatchBillCancel
            // removes that entry again.
            putPageCache(plugin, id, TaxInvoiceServiceClient.toJson(matchBill).toJSONString());
        }
        putIds(plugin, "matchbillPks", ids);
        putIds(plugin, "save_matchbillPks", saved);
    }

    /**
     * 指定页返回的匹配单（主键为单据主键）尚无与单据的关系时补记，单据的匹配状态取匹配单的
     */
    private static void saveSpecifiedRelations(List<DynamicObject> matchBills) {
        // One query collects every tbillid that already has a relation, so only match bills
        // without one are handled below.
        Set<Object> related = QueryServiceHelper.query("sim_matchbill_relation", "tbillid", new QFilter("tbillid", "in",
                matchBills.stream().map(DynamicObject::getPkValue).collect(Collectors.toList())).toArray()).stream()
                .map(r -> r.get("tbillid")).collect(Collectors.toSet());
        List<DynamicObject> relations = new ArrayList<>();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject matchBill : matchBills) {
            // The original bill is loaded with the match bill's own primary key; a match bill that
            // already has a relation, or that has no bill with the same key, yields null and is
            // skipped.
            DynamicObject bill = related.contains(matchBill.getPkValue()) ? null
                    : BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(), "sim_original_bill");
            if (bill == null) {
                continue;
            }
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            relation.set("sbillid", bill.getPkValue());
            relation.set("tbillid", matchBill.getPkValue());
            relations.add(relation);
            // The bill takes its match status from the match bill.
            bill.set("matchstatus", matchBill.getString("matchstatus"));
            bills.add(bill);
        }
        // Relations are saved first and then the bills; both arrays may be empty when every match
        // bill already had a relation.
        ImcSaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
        ImcSaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
    }

    /**
     * 取消全部匹配：删除匹配单及与负数单据的关系，负数单据恢复为未匹配
     */
    public void cancelMatch(AbstractFormPlugin plugin) {
        // With no cached match bill ids, the user gets a tip and nothing is deleted.
        List<String> ids = getIds(plugin, "matchbillPks");
        if (ids.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有已匹配的数据", "AllEBillProcessNegativeTabCustomEvent_1",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        List<Long> matchBillIds = ids.stream().map(Long::valueOf).collect(Collectors.toList());
        // Bills are released before the match bills are deleted, because releaseBills finds the
        // bills through relations keyed by the match bill ids.
        releaseBills(matchBillIds);
        DeleteServiceHelper.delete("sim_match_bill", new QFilter("id", "in", matchBillIds).toArray());
        // Both id lists are emptied so that nextStep and later saves see no matches.
        putIds(plugin, "matchbillPks", new ArrayList<>());
        putIds(plugin, "save_matchbillPks", new ArrayList<>());
        updateCustomControl(plugin, null, "process/negative/cancelMatch/return");
    }

    /**
     * 匹配单已被删除：去掉该匹配单的关系与缓存，负数单据恢复为未匹配
     */
    public void notExsitMatchBillCancel(AbstractFormPlugin plugin, List<BillRelationDTO> relations, Long matchBillId) {
        // Only the bills of this single match bill are released.
        releaseBills(java.util.Collections.singletonList(matchBillId));
        if (relations != null) {
            // The caller's relation list is changed in place, dropping every relation that points
            // to this match bill.
            relations.removeIf(relation -> matchBillId.equals(relation.getTbillid()));
        }
        List<String> ids = getIds(plugin, "matchbillPks");
        // remove(Object) with the string id removes the first equal element, not an element by
        // index.
        ids.remove(String.valueOf(matchBillId));
        putIds(plugin, "matchbillPks", ids);
        List<String> saved = getIds(plugin, "save_matchbillPks");
        saved.remove(String.valueOf(matchBillId));
        putIds(plugin, "save_matchbillPks", saved);
        plugin.getPageCache().remove(String.valueOf(matchBillId));
    }

    /**
     * Resets each negative bill tied to the given match bills to unprocessed and then deletes
     * those relations. The relations must still exist while the bills are looked up, so the delete
     * comes last.
     */
    private static void releaseBills(List<Long> matchBillIds) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation", "sbillid,tbillid",
                new QFilter("tbillid", "in", matchBillIds).toArray());
        // With no relations there are no bills to reset, and nothing is deleted.
        if (relations.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            billIds.add(relation.get("sbillid"));
        }
        // Only matchstatus is loaded, since it is the only field changed.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "matchstatus",
                new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
        }
        ImcSaveServiceHelper.save(bills);
        DeleteServiceHelper.delete("sim_matchbill_relation", new QFilter("tbillid", "in", matchBillIds).toArray());
    }

    /**
     * 进入负数预览：须已有匹配结果
     */
    public void nextStep(AbstractFormPlugin plugin) {
        // At least one match bill id must be cached before the view moves on.
        if (getIds(plugin, "matchbillPks").isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先完成负数单据匹配", "AllEBillProcessNegativeTabCustomEvent_2",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        setCurrentDisplay(plugin, false, 2);
        updateCustomControl(plugin, null, "process/negative/nextStep");
    }
}
