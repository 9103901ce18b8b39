/*
 * Reacts to the dialogs and confirmation boxes opened from the red information list once they
 * close. Each public method carries a CallBackAnnotation whose value names the dialog or confirm
 * key and whose kind is CLOSED or CONFIRM. The method receives the list plugin as that, plus the
 * closing event. Closed handlers act on the dialog's return data and refresh the list. Confirm
 * handlers act only on a Yes answer. The heaviest path, cancelOrRedCallBack, validates the
 * selected records, writes off receivable bills, issues red invoices one by one and saves each
 * result. The org-edit path reassigns the org and then fills device and operator fields through
 * dealSetOpUserBySelectOrg.
 */
package kd.imc.sim.formplugin.redinfo.callback;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillRollbackHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.redinfo.RedInfoListPlugin;

import org.apache.commons.lang3.StringUtils;

public class RedInfoListCallBack {
    /**
     * Only dealSetOpUserBySelectOrg writes to this logger.
     */
    private static final Log LOGGER = LogFactory.getLog(RedInfoListCallBack.class);

    /**
     * 新增红字信息表弹窗关闭后打开编辑页面
     *
     * @param that                that
     * @param closedCallBackEvent closedCallBackEvent
     */
    @CallBackAnnotation(value = "sim_red_info_dialog", callback = CallBackEnum.CLOSED)
    public void redInfoAddCallBack(AbstractFormPlugin that, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
            //新增的也是在初始请求出页面标识的。
            String pageId = (String) map.get("pageId");
            // The tab id is the returned pageId, or the current user id when pageId is blank, with
            // the form key appended. The whole returned map is passed to the edit form as its
            // parameters.
            ViewUtil.openMainNewTabPage(that, ((StringUtils.isBlank(pageId) ? RequestContext.get().getUserId() : pageId) + "sim_red_info_edit"), map, "sim_red_info_edit", "sim_red_info_edit");
        }
    }

    /**
     * 编辑红冲的跳转页面
     *
     * @param that
     * @param closedCallBackEvent closedCallBackEvent
     */
    @CallBackAnnotation(value = "sim_red_info_edit", callback = CallBackEnum.CLOSED)
    public void redInfoEditCallBack(AbstractFormPlugin that, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            // The notice and refresh happen only when the edit page returned data; closing it
            // without a result leaves the list as it was.
            that.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "RedInfoListCallBack_0", "imc-sim-formplugin", new Object[0]));
            IListView listView = (IListView) that.getView();
            listView.refresh();
        }
    }

    /**
     * 下载转换发票的回调操作
     *
     * @param that
     * @param closedCallBackEvent closedCallBackEvent
     */
    @CallBackAnnotation(value = "sim_red_info_download", callback = CallBackEnum.CLOSED)
    public void redInfoDownloadCallBack(AbstractFormPlugin that,ClosedCallBackEvent closedCallBackEvent){
        if (closedCallBackEvent.getReturnData() != null) {
            // The download dialog's return data is cast to String and shown verbatim as the
            // success message, so that dialog must return text.
            String message = (String) closedCallBackEvent.getReturnData();
            that.getView().showSuccessNotification(message);
            IListView listView = (IListView) that.getView();
            listView.refresh();
        }
    }
    /**
     * 转开票的回调
     *
     * @param that
     * @param closedCallBackEvent closedCallBackEvent
     */
    @CallBackAnnotation(value = "sim_red_info_openinvoice", callback = CallBackEnum.CLOSED)
    public void redInfoOpenInvoiceCallBack(AbstractFormPlugin that,ClosedCallBackEvent closedCallBackEvent){
        // No message is shown here; a non-null result only triggers a refresh.
        if (closedCallBackEvent.getReturnData() != null) {
            IListView listView = (IListView) that.getView();
            listView.refresh();
        }
    }

    /**
     * 导入红字信息表的回调
     *
     * @param that
     * @param closedCallBackEvent closedCallBackEvent
     */
    @CallBackAnnotation(value = "sim_red_info_import", callback = CallBackEnum.CLOSED)
    public void redInfoImportCallBack(AbstractFormPlugin that,ClosedCallBackEvent closedCallBackEvent){
        if (closedCallBackEvent.getReturnData() != null) {
            that.getView().showSuccessNotification(ResManager.loadKDString("导入成功！", "RedInfoListCallBack_1", "imc-sim-formplugin", new Object[0]));
        }
        // Unlike the other closed handlers, this refresh runs even when the import dialog returned
        // nothing.
        IListView listView = (IListView) that.getView();
        listView.refresh();
    }

    /**
     * 发票回滚的回调操作
     *
     */
    @CallBackAnnotation(value = "rollbackori", callback = CallBackEnum.CONFIRM)
    public void rollBackCallBack(AbstractFormPlugin that, MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
            // Only the org field is loaded, which is all the permission and same-org check needs
            // before the rollback runs on the same primary keys.
            DynamicObject[] redInfos = BusinessDataServiceHelper.load("sim_red_info", "org",
                    new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(that, ImcPermItemEnum.IMC_SIM_ROLLBACK_1, redInfos);
            BillRollbackHelper billRollbackHelper = new BillRollbackHelper();
            billRollbackHelper.rollback(that, rows.getPrimaryKeyValues(), "sim_red_info");
        }
        // The list is refreshed and its selection cleared whether the user answered Yes or No.
        refreshList(that);
    }


    private void refreshList(AbstractFormPlugin that) {
        // Clearing the selection before the refresh keeps rows that may have changed state from
        // staying selected for the next action.
        BillList list = (BillList) that.getControl("billlistap");
        list.clearSelection();
        list.refresh();

    }

    /**
     * 红字发票开具的回调操作
     *
     * @param e
     */
    @CallBackAnnotation(value = "SPECIAL_GOODSCODE_REMARK_CHECK", callback = CallBackEnum.CONFIRM)
    public void redInfoInvoiceOpenCallBack(AbstractFormPlugin that, MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            // The cast assumes this callback is registered by RedInfoListPlugin. A Yes answer
            // hands control back to its issueRedInvoice.
            RedInfoListPlugin redInfoListPlugin = (RedInfoListPlugin) that;
            redInfoListPlugin.issueRedInvoice();
        }
        refreshList(that);
    }

    /**
     * 作废或红冲应收发票的回调操作
     *
     * @param that
     * @param e
     */
    @CallBackAnnotation(value = "cancelOrRedArInvoice", callback = CallBackEnum.CONFIRM)
    public void cancelOrRedCallBack(AbstractFormPlugin that, MessageBoxClosedEvent e) {
        if (e.getResult().equals(MessageBoxResult.Yes)) {
            // The cached keys are read and removed before any validation, so a validation failure
            // below still leaves the cache entry gone.
            String paramStr = (String) that.getPageCache().get("cancelOrRedArInvoiceBillPks");
            that.getPageCache().remove("cancelOrRedArInvoiceBillPks");
            ListSelectedRowCollection rows = ((IListView) that.getView()).getSelectedRows();
            DynamicObject[] redInfoDynamicObjects = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_red_info"));
            boolean showTip = false;
            for (DynamicObject dynamicObject : redInfoDynamicObjects) {
                // Validation covers every record before anything is written. The first record
                // whose checkParams returns a message aborts the whole batch with a
                // KDBizException, before any write-off or issue.
                String errorMsg = InvoiceCheckService.checkParams(dynamicObject, false);
                if (!StringUtils.isEmpty(errorMsg)) {
                    throw new KDBizException(errorMsg);
                }
                // showTip becomes true if any record needs the receivable tip. Once it is set,
                // further records are not asked.
                if (!showTip && BotpHelper.isRedConfirmOrInfoNeedShowArTip(dynamicObject)) {
                    showTip = true;
                }
            }
            // The write-off runs once for the whole batch, using the keys taken from the page
            // cache, before any invoice is issued.
            BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_red_info");
            // A set is used so identical failure messages from several records are reported only
            // once.
            Set<String> errMsg = new HashSet<>(redInfoDynamicObjects.length);
            int successNum = 0;
            //逐张开具红字发票
            for (DynamicObject redInfoDynamicObject : redInfoDynamicObjects) {
                // Any waiting invoice already linked to this info code is deleted first. This
                // keeps the conversion and issue below from leaving a second invoice for the same
                // record.
                RedInfoHelper.queryWaitInvoiceByInfoCodeThenDelete(redInfoDynamicObject);
                DynamicObject invoiceObj = RedInfoHelper.redInfoToInvoice(redInfoDynamicObject);
                MsgResponse response = IssueInvoiceService.doIssueInvoice(invoiceObj);
                // Success is judged solely by the error code matching ErrorType.SUCCESS. On
                // success, the code, number and issue time are read from the JSON response data
                // and status is set to "4".
                if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                    JSONObject json = JSONObject.parseObject(response.getRespData());
                    redInfoDynamicObject.set("invoicecode", json.get("invoicecode"));
                    redInfoDynamicObject.set("invoiceno", json.get("invoiceno"));
                    redInfoDynamicObject.set("status", "4");
                    Object issueTime = json.get("issuetime");
                    // If the response has no issuetime, the current time is stored. Otherwise the
                    // value's string form is converted by handleIssueTime.
                    if (issueTime == null) {
                        redInfoDynamicObject.set("issuetime", new Date());
                    } else {
                        redInfoDynamicObject.set("issuetime", IssueInvoiceService.handleIssueTime(String.valueOf(json.get("issuetime"))));
                    }
                    // Each successful record is saved immediately, so a later failure in the loop
                    // does not undo earlier issues.
                    SaveServiceHelper.update(redInfoDynamicObject);
                    successNum++;
                } else {
                    errMsg.add(response.getErrorMsg());
                }
            }
            refreshList(that);
            //反馈提示
            if (!CollectionUtils.isEmpty(errMsg)) {
                String errMsgs = String.join(",", errMsg);
                if (showTip && successNum > 0) {
                    String msg = ResManager.loadKDString("部分红冲失败原因:", "RedInfoListCallBack_3", "imc-sim-formplugin", new Object[0]);
                    errMsgs = BotpHelper.getRedFiTip() + System.lineSeparator() + msg + errMsgs;
                }
                that.getView().showErrorNotification(errMsgs);
            } else if (showTip && successNum > 0) {
                that.getView().showTipNotification(BotpHelper.getRedFiTip(), 8000);
            }
        }
    }



    /**
     * 编辑红字信息表组织回调
     *
     * @param that
     * @param closedCallBackEvent closedCallBackEvent
     */
    @CallBackAnnotation(value = "EDIT_ORG_CALLBACK", callback = CallBackEnum.CLOSED)
    public void redInfoEditOrgCallBack(AbstractFormPlugin that, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            Object[] primaryKeyValues=((IListView)that.getView()).getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] redInfos = BusinessDataServiceHelper.load(primaryKeyValues,
                    EntityMetadataCache.getDataEntityType("sim_red_info"));
            // Permission is checked against the org of the first selected record only, before any
            // record is changed.
            PermissionHelper.checkPermission("sim", "sim_red_info",DynamicObjectUtil.getDynamicObjectLongValue(redInfos[0].get("org")),
                    ImcPermItemEnum.IMC_SIM_RED_INFO_EDIT_ORG);
            // The return data is treated as a ListSelectedRowCollection from an org picker. Its
            // first row's primary key identifies the new org, which is loaded from the bos_org
            // cache.
            Object orgId = closedCallBackEvent.getReturnData();
            for (DynamicObject redInfo : redInfos) {
                redInfo.set("org", BusinessDataServiceHelper.loadSingleFromCache(((ListSelectedRowCollection) orgId).get(0).getPrimaryKeyValue(), "bos_org"));
                // The org is set before this call, so when the helper returns early the record
                // still gets the new org but keeps its old device and operator fields.
                dealSetOpUserBySelectOrg(orgId, redInfo);
            }
            // All records are saved in one update after every one has been modified.
            SaveServiceHelper.update(redInfos);
            that.getView().showSuccessNotification(ResManager.loadKDString("组织修改成功","RedInfoListCallBack_2", "imc-sim-formplugin", new Object[0]),3000);
        }
        // The refresh and selection clearing run even when the org picker was closed without a
        // choice.
        refreshList(that);
    }

    /**
     * select 配置当组织变更，赋予新的操作人信息
     */
    private void dealSetOpUserBySelectOrg(Object object, DynamicObject redInfo) {
        if (object != null) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) object;
            // A null or empty selection leaves the record's device and operator fields untouched.
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                return;
            }
            ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
            Object orgId = listSelectedRow.getPrimaryKeyValue();
            if (orgId == null) {
                return;
            }
            // The key is parsed from its string form, so a non-numeric key would throw
            // NumberFormatException here.
            Long org_id = Long.parseLong(orgId.toString());
            LOGGER.info("dealSetOpUserBySelectOrg, org_id:{}", org_id);
            DynamicObject devDynamicObject = EquipmentUtil.getDefaultDev(org_id);
            // Without a default device for the org, nothing is set, not even the device number.
            if (devDynamicObject == null) {
                return;
            }
            DrawerStrategyDTO drawerStrategyDTO = DrawerStrategyHelper.getDrawerStrategyFromCache(org_id);
            // Both the device and the drawer strategy must exist before any field is written.
            // Missing either one returns without changes.
            if (drawerStrategyDTO == null) {
                return;
            }
            // The device number is always copied once both lookups succeed, independent of the
            // strategy values below.
            redInfo.set("jqbh", devDynamicObject.getString("equipmentno"));
            String drawerstrategy = drawerStrategyDTO.getDrawerStrategy();
            String payeeStrategy = drawerStrategyDTO.getPayeeStrategy();
            String reviewerStrategy = drawerStrategyDTO.getReviewerStrategy();
            LOGGER.info("dealSetOpUserBySelectOrg, drawerstrategy:{}, payeeStrategy:{}, reviewerStrategy:{}", new Object[]{drawerstrategy, payeeStrategy, reviewerStrategy});
            // Drawer, payee and reviewer are each copied from the device only when their own
            // strategy equals "2". Any other value keeps whatever the record already holds.
            if ("2".equals(drawerstrategy)) {
                redInfo.set("drawer", devDynamicObject.getString("drawer"));
            }
            if ("2".equals(payeeStrategy)) {
                redInfo.set("payee", devDynamicObject.getString("payee"));
            }

            if ("2".equals(reviewerStrategy)) {
                redInfo.set("reviewer", devDynamicObject.getString("reviewer"));
            }
        }
    }
}
