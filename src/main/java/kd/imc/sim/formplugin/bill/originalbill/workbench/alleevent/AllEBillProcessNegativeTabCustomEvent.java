package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;

/**
 * 数电工作台负数单据的处理页：保存匹配结果、取消匹配、进入下一步
 */
public class AllEBillProcessNegativeTabCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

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
        }
    }

    /**
     * 自动匹配：尚未匹配的负数单据交给选择红冲原因页（chooseRedReason），选定后发起匹配任务
     */
    private void autoMatch(AbstractFormPlugin plugin) {
        List<String> all = getIds(plugin, "negativeBillPks");
        Set<String> matched = new HashSet<>();
        AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(plugin).forEach(r -> matched.add(String.valueOf(r.getSbillid())));
        List<Long> pks = all.stream().filter(id -> !matched.contains(id)).map(Long::valueOf).collect(Collectors.toList());
        if (pks.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有待匹配的负数单据", "AllEBillProcessNegativeTabCustomEvent_3",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        Map<String, Object> params = new HashMap<>(4);
        params.put("pks", pks);
        params.put("orgid", Long.valueOf(getPageCacheVal(plugin, "currentOrg")));
        params.put("manuallySize", all.size() - pks.size());
        params.put("allSize", all.size());
        ViewUtil.openDialog(plugin, params, "sim_choose_red_reason", "chooseRedReason");
    }

    /**
     * 保存匹配单（sim_match_bill），主键记入 matchbillPks 与 save_matchbillPks，每张按主键缓存
     */
    public void saveMatchInvioce(AbstractFormPlugin plugin, List<DynamicObject> matchBills) {
        if (matchBills == null || matchBills.isEmpty()) {
            return;
        }
        ImcSaveServiceHelper.save(matchBills.toArray(new DynamicObject[0]));
        List<String> ids = getIds(plugin, "matchbillPks");
        List<String> saved = getIds(plugin, "save_matchbillPks");
        for (DynamicObject matchBill : matchBills) {
            String id = String.valueOf(matchBill.getPkValue());
            if (!ids.contains(id)) {
                ids.add(id);
            }
            if (!saved.contains(id)) {
                saved.add(id);
            }
            putPageCache(plugin, id, TaxInvoiceServiceClient.toJson(matchBill).toJSONString());
        }
        putIds(plugin, "matchbillPks", ids);
        putIds(plugin, "save_matchbillPks", saved);
    }

    /**
     * 取消全部匹配：删除匹配单及与负数单据的关系，负数单据恢复为未匹配
     */
    public void cancelMatch(AbstractFormPlugin plugin) {
        List<String> ids = getIds(plugin, "matchbillPks");
        if (ids.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有已匹配的数据", "AllEBillProcessNegativeTabCustomEvent_1",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        List<Long> matchBillIds = ids.stream().map(Long::valueOf).collect(Collectors.toList());
        releaseBills(matchBillIds);
        DeleteServiceHelper.delete("sim_match_bill", new QFilter("id", "in", matchBillIds).toArray());
        putIds(plugin, "matchbillPks", new ArrayList<>());
        putIds(plugin, "save_matchbillPks", new ArrayList<>());
        updateCustomControl(plugin, null, "process/negative/cancelMatch/return");
    }

    /**
     * 匹配单已被删除：去掉该匹配单的关系与缓存，负数单据恢复为未匹配
     */
    public void notExsitMatchBillCancel(AbstractFormPlugin plugin, List<BillRelationDTO> relations, Long matchBillId) {
        releaseBills(java.util.Collections.singletonList(matchBillId));
        if (relations != null) {
            relations.removeIf(relation -> matchBillId.equals(relation.getTbillid()));
        }
        List<String> ids = getIds(plugin, "matchbillPks");
        ids.remove(String.valueOf(matchBillId));
        putIds(plugin, "matchbillPks", ids);
        List<String> saved = getIds(plugin, "save_matchbillPks");
        saved.remove(String.valueOf(matchBillId));
        putIds(plugin, "save_matchbillPks", saved);
        plugin.getPageCache().remove(String.valueOf(matchBillId));
    }

    private static void releaseBills(List<Long> matchBillIds) {
        DynamicObject[] relations = BusinessDataServiceHelper.load("sim_matchbill_relation", "sbillid,tbillid",
                new QFilter("tbillid", "in", matchBillIds).toArray());
        if (relations.length == 0) {
            return;
        }
        List<Object> billIds = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            billIds.add(relation.get("sbillid"));
        }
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
        if (getIds(plugin, "matchbillPks").isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先完成负数单据匹配", "AllEBillProcessNegativeTabCustomEvent_2",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        setCurrentDisplay(plugin, false, 2);
        updateCustomControl(plugin, null, "process/negative/nextStep");
    }
}
