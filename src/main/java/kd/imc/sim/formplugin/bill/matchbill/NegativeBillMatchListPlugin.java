/*
 * Drives the list of negative original bills waiting to be matched against blue invoices.
 * setFilter narrows the list query, and beforeDoOperation checks the selection before match and
 * red run. afterDoOperation and closedCallBack chain the follow-up steps: a progress dialog, an
 * async match task, and track-down pages. Red write-off goes through a risk-control check in
 * beforeItemClick, then through NegativeBillMatchControl. That control's confirm dialog comes back
 * through confirmCallBack using the callback id "red".
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 负数单据匹配列表
 */
public class NegativeBillMatchListPlugin extends AbstractListPlugin {
    /**
     * Adds three custom filters to the list query: negative bills only, confirm state, and a
     * source-system exclusion.
     */
    public void setFilter(SetFilterEvent setFilterEvent) {

        QFilter qFilter = new QFilter("billproperties", "=", "-1"); // 负数单据
        // The and() is attached to the inner confirmstate "2" filter, so a row with confirmstate
        // "0" passes whatever its matchstatus. A row with "2" passes only when matchstatus is
        // "-1", "1" or "5".
        QFilter confirmFilter = new QFilter("confirmstate", "=", "0")
                .or(new QFilter("confirmstate", "=", "2").and("matchstatus", "in", new String[]{"-1", "1", "5"}));
        QFilter qFilter2 = new QFilter("systemsource", "not in", new String[]{"AR_FINARBILL", "AR_BUSBILL"});
        setFilterEvent.getCustomQFilters().add(qFilter); // 负数单据条件
        setFilterEvent.getCustomQFilters().add(confirmFilter); // 确认状态条件
        setFilterEvent.getCustomQFilters().add(qFilter2); // 排除应收单来源的单据
    }

    /**
     * Adds nothing beyond the parent registration.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 确认回调方法
     *
     * @param messageBoxClosedEvent 消息框关闭事件
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only Cancel stops here, so both Yes and No go on to the handlers below.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // defaultString turns a null id into "", so startsWith below cannot throw, and an empty id
        // matches neither branch.
        String callBackId = StringUtils.defaultString(messageBoxClosedEvent.getCallBackId());
        if ("red".equals(callBackId)) {
            NegativeBillMatchControl control = new NegativeBillMatchControl();
            // Passes the selected source-bill keys, which the control maps to match-bill ids
            // before running red.
            control.redConfirmCallBack(this, messageBoxClosedEvent, ((IListView) getView()).getSelectedRows().getPrimaryKeyValues());
        } else if (callBackId.startsWith("risk_control_check_")){
            // Strips the prefix added in beforeItemClick, so "risk_control_check_red" yields
            // "red". The operation is then invoked again after the risk record is unlocked.
            String operationKey = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            BillRiskControlService.unlockRiskRecord(this);
            getView().invokeOperation(operationKey);
        }
    }

    /**
     * 前端点击按钮执行后端，执行后端前调用的一个方法
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();

        if ("match".equals(operateKey) || "trackdownmatch".equals(operateKey)) {
            // 匹配按钮校验选中的单据数据是否属于同一个核算组织
            DynamicObject[] bills = getSelectBill();
            // Counts distinct orgid values over the loaded bills. Orgs 100 and 200 give 2, and an
            // empty selection gives 0; both cancel the operation.
            long count = Arrays.stream(bills).map(b -> DynamicObjectUtil.getDynamicObjectLongValue(b.get("orgid"))).distinct().count();
            if (count != 1) {
                getView().showTipNotification(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作", "NegativeBillMatchListPlugin_1", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("red".equals(operateKey)) {
            // The control may show its own confirm and cancel this operation. In that case red
            // actually runs later, from confirmCallBack.
            DynamicObject[] bills = getSelectBill();
            NegativeBillMatchControl control = new NegativeBillMatchControl();
            control.red(this, args, bills);
        }
    }

    /**
     * Loads only orgid, invoicetype and billno for the selected rows. The key set drops repeated
     * keys before the id filter is built.
     */
    private DynamicObject[] getSelectBill() {
        ListSelectedRowCollection rowCollection = ((IListView) getView()).getSelectedRows();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", String.join(",", "orgid", "invoicetype", "billno"), OrgHelper.getIdFilter(Arrays.stream(rowCollection.getPrimaryKeyValues()).collect(Collectors.toSet())).toArray());
        return bills;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "match": // 匹配(按钮)
                // The dialog's action id equals its form id, so its return data is routed to the
                // "sim_match_bill_process" case in closedCallBack.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    ListSelectedRowCollection rowCollection = ((IListView) getView()).getSelectedRows();
                    HashMap<String, Object> params = Maps.newHashMap();
                    params.put("pks", rowCollection.getPrimaryKeyValues());
                    ViewUtil.openDialog(this, params, "sim_match_bill_process", "sim_match_bill_process");
                }
                break;
            case "cancel_match": // 取消匹配(按钮)
                // Refreshes whatever the operation's outcome, since success is not checked here.
                this.getView().invokeOperation("refresh");
                break;
            case "trackdown": // 下查(按钮)
                BillHelper.nextQuery(this, getSelectedRows().getPrimaryKeyValues());
                break;
            case "trackdownmatch": // 下查匹配
                Object[] pks = getSelectedRows().getPrimaryKeyValues();
                if (pks == null || pks.length == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("没有关联数据", "NegativeBillMatchListPlugin_7",
                                    "imc-sim-formplugin", new Object[0]));
                    // Returns from the method; with nothing after the switch, this behaves the
                    // same as break.
                    return;
                }
                // Relation rows map source bill sbillid to match bill tbillid. The set keeps each
                // match bill once when several selected bills share it.
                Set<Object> matchInvIds = new HashSet<>(pks.length);
                for (DynamicObject matchBill : BusinessDataServiceHelper.load("sim_matchbill_relation", PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"), new QFilter("sbillid", "in", pks).toArray())) {
                    matchInvIds.add(matchBill.get("tbillid"));
                }
                // No relation found opens nothing and shows no tip, unlike the empty-selection
                // case above.
                if (matchInvIds.size() == 0) {
                    break;
                }
                ViewUtil.openTrackListPage(this, "sim_match_bill", matchInvIds);
                break;
        }
    }

    /**
     * 弹窗返回设置
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without return data triggers neither follow-up.
        if (closedCallBackEvent.getReturnData() == null)
            return;
        switch (closedCallBackEvent.getActionId()) {
            case "sim_match_bill_process": // 异步任务描述界面 - 匹配进度
                // Starts the asynchronous blue-invoice match with the data returned by the
                // progress dialog.
                NegativeBillMatchTask task = new NegativeBillMatchTask();
                task.dispatchTask(this, closedCallBackEvent.getReturnData(),
                        ResManager.loadKDString("匹配蓝票", "NegativeBillMatchListPlugin_6",
                                "imc-sim-formplugin", new Object[0]));
                break;

            case "dispatchTask": // 启动异步任务
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;

        }
    }

    /**
     * 点击页面超链接，回到指定界面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Handles only clicks on billno. It takes the first relation row for the current row's
        // key, and if one exists, cancels the default open and shows the linked match bill in edit
        // mode in a new tab. Otherwise the default hyperlink behaviour goes ahead.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        if ("billno".equals(args.getFieldName())) { // 点击单据编号跳转匹配单界面
            DynamicObject targetBill = BusinessDataServiceHelper.loadSingle("sim_matchbill_relation", "tbillid", new QFilter("sbillid", "=", row.getPrimaryKeyValue()).toArray());
            if (targetBill != null) {
                args.setCancel(true);
                BillShowParameter parameter = new BillShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setFormId("sim_match_bill");
                parameter.setPkId(targetBill.get("tbillid"));
                getView().showForm(parameter);
            }

        }
    }

    /**
     * 单据列表操作项点击事件，红冲前进行风险控制校验
     *
     * @param evt 事件对象
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("red".equals(itemKey)) {
            ListSelectedRowCollection rowCollection = ((IListView) getView()).getSelectedRows();
            Object[] idArr = rowCollection.getPrimaryKeyValues();
            // The callback id is the same prefix that confirmCallBack strips to recover "red". A
            // true result cancels this click.
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(idArr, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL, this, "risk_control_check_" + itemKey);
            evt.setCancel(antiReplayControlFlag);
        }
    }
}
