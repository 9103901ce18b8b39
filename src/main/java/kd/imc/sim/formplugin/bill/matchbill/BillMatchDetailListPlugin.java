/*
 * List of match bills that links toolbar items and operations to the helpers that trace, match and
 * red-offset them. "trackup" maps the selected bills through sim_matchbill_relation to source ids
 * and opens the negative original bills. Before "red" the selected bills are loaded and passed to
 * NegativeBillMatchControl; before "match" a selection spanning other than one organisation is
 * cancelled. A successful match opens a process dialog whose returned data starts a
 * NegativeBillMatchTask, and trackdown opens up to four list pages of related documents.
 * getBillPKs turns the selected rows into sim_original_bill ids by bill number and organisation,
 * and both match and trackdown use it.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

/**
 * 匹配单列表插件
 */
public class BillMatchDetailListPlugin extends AbstractListPlugin {

    /**
     * Key of the toolbar item; itemClick compares each clicked item key with it.
     */
    private static final String TRACKUP = "trackup";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TRACKUP);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (TRACKUP.equals(itemKey)) {
            // The selected match-bill keys are looked up as tbillid in the relation entity, and
            // each relation's sbillid goes into a set, so repeated source ids collapse to one.
            Object[] selectRowPks = ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues();
            Set<Object> matchInvIds = new HashSet<>(selectRowPks.length);
            DynamicObject[] matchBills = BusinessDataServiceHelper.load("sim_matchbill_relation",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_matchbill_relation"),
                    new QFilter("tbillid", "in", selectRowPks).toArray());
            for (DynamicObject matchBill : matchBills) {
                matchInvIds.add(matchBill.get("sbillid"));
            }
            BillHelper.trackupOriginalBill(this, "sim_original_bill_negativ", matchInvIds);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();

        // The selection is read once before branching, since both the red and match branches need
        // it.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        //红冲
        if ("red".equals(operateKey)) {
            // Only orgid, invoicetype and billno are loaded; these bills go to
            // NegativeBillMatchControl.red together with args.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_match_bill",
                    String.join(",",
                            "orgid",
                            "invoicetype",
                            "billno"),
                    OrgHelper.getIdFilter(Arrays.stream(rows.getPrimaryKeyValues()).collect(Collectors.toSet())).toArray());
            new NegativeBillMatchControl().red(this, args, bills);
        } else if ("match".equals(operateKey)) {
            // Each selected row adds its main organisation to a set; three rows from organisations
            // 10, 10 and 20 give a set of size 2, and an empty selection gives size 0, so both are
            // cancelled.
            Set<Long> orgIdSet = new HashSet<>(rows.size());
            for (ListSelectedRow row : rows) {
                orgIdSet.add(row.getMainOrgId());
            }
            if (orgIdSet.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作", "NegativeBillMatchListPlugin_1", "imc-sim-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        switch (afterDoOperationEventArgs.getOperateKey()) {
            //匹配开始处理
            case "match":
                // The dialog opens only when the match succeeded; its action id
                // "sim_match_bill_process" is the one closedCallBack switches on.
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    Object[] ids = getBillPKs();
                    HashMap<String, Object> params = Maps.newHashMap();
                    params.put("pks", ids);
                    ViewUtil.openDialog(this, params, "sim_match_bill_process", "sim_match_bill_process");
                }
                break;
            //下查匹配结果
            case "trackdown":
                // Trackdown fills four id sets through BillHelper.matchBillTrackDown, and each
                // non-empty set opens its own list page, so one selection can open up to four
                // pages.
                Object[] ids = getBillPKs();
                Set<Object> successInvIds = new HashSet<>(ids.length);
                Set<Object> unSuccessInvIds = new HashSet<>(ids.length);
                Set<Object> redInfoIds = new HashSet<>(ids.length);
                Set<Object> redConfirmBillIds = new HashSet<>(ids.length);
                List<Object> idList = Arrays.asList(ids);
                BillHelper.matchBillTrackDown(idList, successInvIds, unSuccessInvIds, redInfoIds, redConfirmBillIds);

                if (!CollectionUtils.isEmpty(unSuccessInvIds)) {
                    ViewUtil.openTrackListPage(this, "sim_invoice_wait", unSuccessInvIds);
                }
                if (!CollectionUtils.isEmpty(successInvIds)) {
                    ViewUtil.openTrackListPage(this, "sim_vatinvoice", successInvIds);
                }
                if (!CollectionUtils.isEmpty(redInfoIds)) {
                    ViewUtil.openTrackListPage(this, "sim_red_info", redInfoIds);
                }
                if (!CollectionUtils.isEmpty(redConfirmBillIds)) {
                    ViewUtil.openTrackListPage(this, "sim_red_confirm_bill", redConfirmBillIds);
                }
                break;
            case "cancel_match":
                // Cancelling a match only refreshes the list so the changed rows show.
                this.getView().invokeOperation("refresh");
                break;
            case "red":
                // When red reports errors or validation messages, the default message is hidden
                // and one tip built by OperationConstant.getErrorMsg is shown instead; the list is
                // refreshed either way.
                List<IOperateInfo> allErrorOrValidateInfo = afterDoOperationEventArgs.getOperationResult()
                        .getAllErrorOrValidateInfo();
                if (!CollectionUtils.isEmpty(allErrorOrValidateInfo)) {
                    afterDoOperationEventArgs.getOperationResult().setShowMessage(false);
                    this.getView().showTipNotification(OperationConstant.getErrorMsg(afterDoOperationEventArgs.getOperationResult()));
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // A dialog closed without return data triggers neither the task dispatch nor the task
        // callback.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sim_match_bill_process":
                // The process dialog's returned data is dispatched as a NegativeBillMatchTask,
                // while the "dispatchTask" action id is passed on to
                // AbstractJobTask.dispatchTaskCloseCallback.
                new NegativeBillMatchTask()
                        .dispatchTask(this, closedCallBackEvent.getReturnData(), ResManager.loadKDString("匹配蓝票", "NegativeBillMatchListPlugin_6", "imc-sim-formplugin"));
                break;
            case "dispatchTask":
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;
            default:
                break;
        }
    }


    /**
     * Any message-box result other than Cancel goes on; for callback id "red" the control receives
     * the currently selected keys, then the list is refreshed.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("red".equals(messageBoxClosedEvent.getCallBackId())) {
            NegativeBillMatchControl control = new NegativeBillMatchControl();
            control.redConfirmCallBack(this, messageBoxClosedEvent, ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Matches rows by bill number and organisation together; for rows A1 in org 1 and A2 in org 2
     * the filter is billno in {A1, A2} and orgid in {1, 2}.
     */
    private Object[] getBillPKs() {
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        String[] billNos = new String[rows.size()];
        Set<Long> orgIds = new HashSet<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            billNos[i] = rows.get(i).getBillNo();
            orgIds.add(rows.get(i).getMainOrgId());
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "id",
                new QFilter("billno", "in", billNos).and("orgid", "in", orgIds).toArray());
        // Ids are converted through DynamicObjectUtil and returned in load order; their count
        // equals the bills found, which need not equal the number of selected rows.
        return Arrays.stream(bills)
                .map(bill -> DynamicObjectUtil.getDynamicObjectLongValue(bill.get("id"))).toArray();
    }


}
