/*
 * Drives the red confirmation bill list: it screens the submit, confirm and red buttons through an
 * anti-replay risk check, opens the add and download dialogs, and carries batch operations through
 * to a background task. beforeDoOperation tags each operation with the org and an in-progress
 * label. afterDoOperation parses the operation's JSON message and sends it down one of three
 * paths: red-issue handling, an account-selection dialog for non-Lqpt channels, or
 * executeBatchOperate directly. Dialog close callbacks (account choice, tax login) rejoin at
 * startExecuteBatchOperate. The page cache carries the red-flush JSON from the AR write-off prompt
 * to confirmCallBack.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.RedConfirmBillHandleRequest;
import kd.imc.sim.common.dto.allele.redconfirm.AllEleRedConfirmDownLoadRequestDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillIssueControl;
import kd.imc.sim.formplugin.redconfirm.task.RedConfirmBillHandleTask;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.schedule.AbstractJobTask;
import kd.imc.sim.schedule.redconfirm.RedConfirmBillDownloadTask;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单列表插件
 */
public class RedConfirmBillListPlugin extends AbstractListPlugin implements SimFormPluginConstellationUntrans {

    private static Log LOGGER = LogFactory.getLog(RedConfirmBillListPlugin.class);

    /**
     * Runs the risk check only when rows are selected and the button is btn_submit, btn_confirm or
     * btn_red. A true result from riskControl cancels the click. confirmCallBack calls this method
     * again after the user answers the risk prompt.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        // The view is cast to IListView, so this plugin must be attached to a list form.
        ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
        if (selectedRows.size() == 0) {
            return;
        }
        String itemKey = evt.getItemKey();
        // 增加重放攻击控制
        if ("btn_submit".equals(itemKey) || "btn_confirm".equals(itemKey)
                || "btn_red".equals(itemKey)) {
            Object[] idArr = selectedRows.getPrimaryKeyValues();
            RiskControlRecordConstant.ExecuteActionEnum executeAction = RiskControlRecordConstant.ExecuteActionEnum.getExecuteActionEnumByButtonKey(itemKey);
            // The callback id prefix "risk_control_check_" must match the prefix that
            // confirmCallBack strips to recover the button key.
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(
                    idArr, "sim_red_confirm_bill", executeAction, this, "risk_control_check_" + itemKey);
            if (antiReplayControlFlag) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Map<String, Object> map = new HashMap<>(4);
        // Uses the first selected main org, falling back to the current user's org when none is
        // selected. For example, selected orgs [100, 200] give org 100.
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? RequestContext.get().getOrgId() : selectedMainOrgIds.get(0);
        map.put("org", orgId);
        // 新增
        if ("btn_add".equals(evt.getItemKey())) {
            ViewUtil.openDialog(this, map, "sim_red_confirm_bill_add", "sim_red_confirm_bill_add");
        } else if ("btn_download".equals(evt.getItemKey()) || "btn_update_head".equals(evt.getItemKey())) {
            // The download and status-update buttons share one dialog form. updateHead is true
            // only for btn_update_head, and only that button gets a title; the download button
            // passes an empty one. The flag comes back in the dialog's return DTO and picks the
            // task title in closedCallBack.
            map.put("updateHead", "btn_update_head".equals(evt.getItemKey()));
            ViewUtil.openDialog(this, "btn_update_head".equals(evt.getItemKey()) ?
                            ResManager.loadKDString("红字确认单状态更新", "RedConfirmBillListPlugin_2", "imc-sim-formplugin") :
                            "",
                    map, "sim_red_confirm_bill_down", "sim_red_confirm_bill_down");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        List<Long> selectedMainOrgIds = getSelectedMainOrgIds();
        Long orgId = CollectionUtils.isEmpty(selectedMainOrgIds) ? RequestContext.get().getOrgId() : selectedMainOrgIds.get(0);
        // Stored as a string variable, so String.valueOf turns the Long org id into text.
        oprate.getOption().setVariableValue("org", String.valueOf(orgId));

        String operateKey = oprate.getOperateKey();

        // Every operation gets this variable; keys that are not one of the four batch operations
        // receive an empty string.
        String statusDescription = getStatusDescription(operateKey);
        oprate.getOption().setVariableValue("statusDescription", statusDescription);
        // batchop_batchsize is set to "0" for the four batch keys (non-blank label) and for
        // btn_red. Every other operation keeps the platform default.
        if (StringUtils.isNotBlank(statusDescription) || "btn_red".equals(operateKey)) {
            oprate.getOption().setVariableValue("batchop_batchsize", "0");
        }
    }

    /**
     * 获取操作的状态中描述信息
     *
     * @param operateKey 操作key
     * @return 状态中描述信息
     */
    private String getStatusDescription(String operateKey) {
        // The switch on a String throws NullPointerException if operateKey is null. Unknown keys
        // fall to default and return the empty string.
        String statusDescription = "";
        switch (operateKey) {
            case "batch_confirm":
                statusDescription = "确认中";
                break;
            case "batch_refuse":
                statusDescription = "拒绝中";
                break;
            case "batch_revoke":
                statusDescription = "撤销中";
                break;
            case "batch_submit":
                statusDescription = "录入中";
                break;
            default:
                break;
        }
        return statusDescription;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The four batch keys and btn_red share one post-processing path; rollback and trackup
        // have their own branches.
        switch (afterDoOperationEventArgs.getOperateKey()) {
            case "batch_submit":
            case "batch_revoke":
            case "batch_confirm":
            case "batch_refuse":
            case "btn_red": {
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                // 当前操作结果不显示
                operationResult.setShowMessage(false);
                if (!operationResult.isSuccess()) {
                    // 操作失败直接在前台提示
                    this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult, ""));
                    return;
                }
                String message = operationResult.getMessage();
                // On success, the operation's message must be a JSON object string. The key and
                // the successful primary keys are added to it, and this object is what every later
                // dialog and task step receives.
                final JSONObject json = JSONObject.parseObject(message);
                json.put("operateKey", afterDoOperationEventArgs.getOperateKey());
                json.put("pkIds", operationResult.getSuccessPkIds());
                // 红冲操作
                if ("btn_red".equals(afterDoOperationEventArgs.getOperateKey())) {
                    // When the result carries cancelOrRedArInvoiceBillPks, the whole JSON is
                    // cached before asking the user. confirmCallBack reads it back under the
                    // "cancelOrRedArInvoice" callback id, so the cache key and callback id must
                    // stay in step.
                    if (json.containsKey("cancelOrRedArInvoiceBillPks")) {
                        getPageCache().put("cancelOrRedArInvoiceBillPks", json.toJSONString());
                        ViewUtil.openNormalConfirm(this,
                                ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "RedConfirmBillListPlugin_55", "imc-sim-formplugin"),
                                "cancelOrRedArInvoice");
                        return;
                    }
                    new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, json);
                    return;
                }
                // 非乐企渠道先弹框选择账号
                if (!EnterpriseHelper.isLqptChannel(json.getString("taxNo"))) {
                    ViewUtil.openDialog(this, json, "sim_red_coinfirm_account", "sim_red_coinfirm_account");
                    return;
                }
                executeBatchOperate(json);
                break;
            }
            case "rollback":
                OperationResult rollbackResult = afterDoOperationEventArgs.getOperationResult();
                // 操作成功直接在前台提示
                if (rollbackResult.isSuccess()) {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("回退成功%s条", "RedConfirmBillListPlugin_57",
                                    "imc-sim-formplugin", rollbackResult.getSuccessPkIds().size()), 3000);
                }
                // The list is refreshed whether or not the rollback succeeded; the success count
                // is shown only on success.
                this.getView().invokeOperation("refresh");
                break;
            case "trackup":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    // Tracks up from the rows currently selected in the list, not from the
                    // operation result's primary keys.
                    BillHelper.trackup(this, "sim_red_confirm_bill",
                            ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
                }
                break;
            default:
                break;

        }

    }

    /**
     * 开始批量操作
     *
     * @param json 操作参数
     */
    private void startExecuteBatchOperate(final JSONObject json) {
        // The common re-entry point after the tax-login and account dialogs. btn_red goes to batch
        // red issuing; every other key goes to the batch status operation.
        if ("btn_red".equals(json.getString("operateKey"))) {
            new RedConfirmBillIssueControl().executeBatchRed(this, json);
            return;
        }
        executeBatchOperate(json);
    }

    private void executeBatchOperate(JSONObject json) {
        // Turns the operation key into the button key the task expects; for example,
        // "batch_confirm" becomes "btn_confirm".
        String operateKey = "btn_" + json.getString("operateKey").replace("batch_", "");
        String statusDescription = json.getString("statusDescription");
        String taxNo = json.getString("taxNo");
        JSONArray pkIds = json.getJSONArray("pkIds");

        RedConfirmBillHandleRequest request = new RedConfirmBillHandleRequest(
                operateKey, pkIds.toArray(), statusDescription, json.getString("account"));
        // Only these five fields are loaded, so the update below writes back only batchstatus,
        // account and drawer changes.
        String fields = String.join(",", "batchstatus", "enteridentity", "confirmstatus", "account", "drawer");
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                fields, new QFilter("id", "in", pkIds).toArray());
        for (DynamicObject redConfirm : redConfirms) {
            // 销方待确认的单据, 用所选的账号和带开人覆盖原值
            if ("1".equals(redConfirm.getString("enteridentity"))
                    && RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(redConfirm.getString("confirmstatus"))
                    && StringUtils.isNotBlank(json.getString("drawer"))) {
                redConfirm.set("account", json.getString("account"));
                redConfirm.set("drawer", json.getString("drawer"));
            }
            // Every loaded row gets the in-progress label, for example "确认中" for batch_confirm, so
            // the list shows the batch state before the task runs.
            redConfirm.set("batchstatus", statusDescription);
        }
        // Puts a marker under taxNo + "batchSyncOperate" with a lifetime of 300 (5 * 60).
        CacheHelper.put(taxNo + "batchSyncOperate", "id", 5 * 60);
        // Rows are saved before the task is dispatched, so the batch status is already stored when
        // the task starts.
        SaveServiceHelper.update(redConfirms);
        RedConfirmBillHandleTask.dispatchTask(this, request);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Replaces the default hyperlink action for the invoiceno column with opening the matching
        // invoice.
        if ("invoiceno".equals(args.getFieldName())) {
            args.setCancel(true);
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();

            DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(),
                    "sim_red_confirm_bill", "invoiceno");
            // Looks up the invoice by number with an empty invoice code. If no invoice matches,
            // the click does nothing.
            QFilter qFilter = new QFilter("invoicecode", "=", "")
                    .and("invoiceno", "=", redConfirmBill.getString("invoiceno"));
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), qFilter.toArray());

            if (invoice != null) {
                // Reloads by primary key with the whole sim_vatinvoice form before passing it to
                // the invoice view.
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                InvoiceQueryControl.showInvoiceView(this, invoice);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        MessageBoxResult result = e.getResult();
        // Any answer other than Yes drops both flows; in the risk case the record is then not
        // unlocked.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        String callBackId = e.getCallBackId();
        if ("cancelOrRedArInvoice".equals(callBackId)) {
            JSONObject json = JSONObject.parseObject(getPageCache().get("cancelOrRedArInvoiceBillPks"));
            String confirmParamStr
                    = json.getString("cancelOrRedArInvoiceBillPks");
            // 调用botp冲销关联的财务应收单，并添加标记
            BotpHelper.writeOffArBillAndAddMark(confirmParamStr, "sim_red_confirm_bill");
            // 执行红冲操作
            new RedConfirmBillIssueControl().handlerRedConfirmIssue(this, JSONObject.parseObject(getPageCache().get("cancelOrRedArInvoiceBillPks")));
        } else if (callBackId.startsWith("risk_control_check_")) {
            // Recovers the button key from the callback id; for example,
            // "risk_control_check_btn_red" gives "btn_red".
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_")
                    + "risk_control_check_".length());
            BillRiskControlService.unlockRiskRecord(this);
            // After unlocking, the risk check is rerun with a synthetic event. The operation is
            // invoked under the button key only when that check passes, so the button key must
            // equal an operation key.
            BeforeItemClickEvent evt = new BeforeItemClickEvent(new Object(), key, key);
            beforeItemClick(evt);
            if (!evt.isCancel()) {
                getView().invokeOperation(key);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing either bill form refreshes the list even when it returns no data; every other
        // dialog needs non-null return data.
        if ("sim_red_confirm_bill".equals(closedCallBackEvent.getActionId())
                || "sim_red_confirmbill_issue".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
            return;
        }
        if (null == closedCallBackEvent.getReturnData()) {
            return;
        }
        switch (closedCallBackEvent.getActionId()) {
            case "sim_red_confirm_bill_add":
                // The add dialog returns a map that becomes the custom params of a new bill tab.
                Map<String, Object> returnData = (Map) closedCallBackEvent.getReturnData();
                openRedConfirmAddPage(this, returnData);
                break;
            case "bdm_tax_login":
                // The login response carries the JSON that was sent into login as its custom
                // params, so the batch resumes where the account step stopped.
                AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO) closedCallBackEvent.getReturnData();
                if (null != response) {
                    startExecuteBatchOperate(new JSONObject(response.getCustomParams()));
                }
                break;
            case "sim_red_confirm_bill_down": {
                AllEleRedConfirmDownLoadRequestDTO request = (AllEleRedConfirmDownLoadRequestDTO) closedCallBackEvent.getReturnData();
                // One task class serves both the download and the status update; only the title
                // changes with updateHead.
                new RedConfirmBillDownloadTask().dispatchTask(this, request,
                        request.getUpdateHead() ?
                                ResManager.loadKDString("红字确认单状态更新", "RedConfirmBillListPlugin_58", "imc-sim-formplugin") :
                                ResManager.loadKDString("红字确认单下载", "RedConfirmBillListPlugin_59", "imc-sim-formplugin")
                );
                break;
            }
            case "dispatchTask":
                // 后台任务的返回
                AbstractJobTask.dispatchTaskCloseCallback(this, closedCallBackEvent.getReturnData());
                break;
            case "dispatchTaskRedConfirm":
                // 红字确认单的后台任务的返回
                dispatchRedConfirmCallBack(closedCallBackEvent.getReturnData());
                break;
            case "sim_red_coinfirm_account": {
                JSONObject json = (JSONObject) closedCallBackEvent.getReturnData();
                // 补充销方税号
                json.put("salertaxno", json.getString("taxNo"));
                // 扫码登录
                if (AllEleServiceHelper.isNeedLogin(this, json)) {
                    return;
                }
                startExecuteBatchOperate(json);
                break;
            }
            default:
                break;

        }

    }

    /**
     * 后台任务的返回
     * @param returnData 任务返回数据
     */
    private void dispatchRedConfirmCallBack(Object returnData) {

        // The task return is a map whose "taskinfo" entry holds a JSON-serialized TaskInfo. A
        // blank entry does nothing.
        Map<String, Object> result = (Map<String, Object>) returnData;
        String taskInfoStr = (String) result.get("taskinfo");

        if (StringUtils.isNotBlank(taskInfoStr)) {
            TaskInfo taskInfo =
                    (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr,
                            TaskInfo.class);
            // Only an ended task with non-blank data is reported. The data map's "success" picks a
            // success notice lasting 6000 ms plus a list refresh, or an error notice; both show
            // the "errMsg" text.
            if(taskInfo.isTaskEnd() &&  StringUtils.isNotBlank(taskInfo.getData())){
                Map<String,Object> data =(Map<String,Object>) SerializationUtils.fromJsonString(taskInfo.getData(),Map.class);
                Boolean success = (Boolean)data.get("success");
                if(success){
                    getView().showSuccessNotification((String) data.get("errMsg"),6000);
                    getView().invokeOperation("refresh");
                }else{
                   getView().showErrorNotification((String) data.get("errMsg"));
                }
            }
        }
    }

    /**
     * Opens a new red confirmation bill in add mode in a main new tab, seeded with the given
     * params. The close callback id "sim_red_confirm_bill" makes closedCallBack refresh the list
     * when that plugin is this class.
     */
    public static void openRedConfirmAddPage(AbstractFormPlugin that, Map<String, Object> returnData) {
        BillShowParameter listParam = new BillShowParameter();
        listParam.setStatus(OperationStatus.ADDNEW);
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_red_confirm_bill");
        listParam.setCloseCallBack(new CloseCallBack(that, "sim_red_confirm_bill"));
        listParam.setCustomParams(returnData);
        that.getView().showForm(listParam);
    }

}
