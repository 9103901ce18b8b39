/*
 * Handles the confirmation boxes and child pages raised from the original-bill list, with each
 * public method bound by @CallBackAnnotation to an action id. CONFIRM handlers receive a
 * MessageBoxClosedEvent and act only on a Yes answer; CLOSED handlers receive a
 * ClosedCallBackEvent and read the child page's return data. Each handler gets the hosting plugin
 * as "that" and reads the current selection from its list view, loading full "sim_original_bill"
 * objects by primary key when bill fields are needed. The real work goes to helper classes, and
 * most handlers end in refreshList, which clears the selection and reloads the "billlistap" grid.
 */
package kd.imc.sim.formplugin.bill.originalbill.callback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.OriginalBillWithdrawHelper;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalBillPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;

/**
 * 原始单据回调
 */
public class InvoiceOriginalBillCallBack {


    /**
     * Only a Yes answer sends the withdraw notice; "that" is cast to AbstractListPlugin, so this
     * callback must be registered on a list plugin or the cast throws ClassCastException.
     */
    @CallBackAnnotation(value = "btn_bill_withdraw", callback =CallBackEnum.CONFIRM )
    public void billWithDrawConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event){

        if(event.getResult() == MessageBoxResult.Yes){
            OriginalBillWithdrawHelper.notice2BusSys((AbstractListPlugin) that);
        }
    }

    /**
     * On Yes, pushes the selected bills for issuing with the type stored in page cache key
     * "select_bill_issyetype"; on any other answer that key is removed, so the cached type does
     * not outlive the declined prompt.
     */
    @CallBackAnnotation(value = "bill_issuepush_check_remark", callback =CallBackEnum.CONFIRM )
    public void billIssuePushCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event){

        if(event.getResult() == MessageBoxResult.Yes){
            IListView listView = (IListView) that.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            // The set holds exactly one element, the cached type, which is null if the cache has
            // no entry for the key.
            HashSet<Object> typeSet = Sets.newHashSet();
            typeSet.add(that.getPageCache().get("select_bill_issyetype"));

            BillHelper.issuePushBill(that,selectedRows.getPrimaryKeyValues(),typeSet);
        }else {
            that.getPageCache().remove("select_bill_issyetype");
        }


    }

    /**
     * On Yes, the selected rows are loaded as complete bills and handed to the plugin's preview
     * flow; the host must be an InvoiceOriginalBillPlugin for the cast to succeed.
     */
    @CallBackAnnotation(value = "bill_preview_check_remark", callback =CallBackEnum.CONFIRM )
    public void billPreviewCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event){

        if(event.getResult() == MessageBoxResult.Yes){
            InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = (InvoiceOriginalBillPlugin)that;
            IListView listView = (IListView) that.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            invoiceOriginalBillPlugin.billProcessPreView(bills);
        }
    }



    /**
     * A null return means the issuing dialog closed without a result, so nothing is pushed;
     * otherwise the returned map goes to issuePush together with the primary keys still selected
     * in the list.
     */
    @CallBackAnnotation(value = "btn_clickopeninvoice",callback = CallBackEnum.CLOSED)
    public void issuePushClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        IListView listView = (IListView) that.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        OriginalBillPluginIssueControl.issuePush(that, selectedRows.getPrimaryKeyValues(), returnData);

    }

    /**
     * Same null guard as the issuing dialog; the returned map itself is changed by adding
     * step=preview before it is passed to openWorkBench with the loaded bills.
     */
    @CallBackAnnotation(value = "sim_ori_preview",callback = CallBackEnum.CLOSED)
    public void billProcessPrevies(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = (InvoiceOriginalBillPlugin)that;
        IListView listView = (IListView) that.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        returnData.put("step", "preview");
        DynamicObject[] bills = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        invoiceOriginalBillPlugin.openWorkBench(that, bills, returnData);

    }

    /**
     * Only refreshes the list; the quick-issue page's return data is not read.
     */
    @CallBackAnnotation(value = "quick_issue",callback = CallBackEnum.CLOSED)
    public void quickIssue(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }


    /**
     * The grid is refreshed here and again in refreshList, which also clears the selection; the
     * toast shows for 3000 ms only when the child returned the exact string "SUCCESS", so any
     * other value closes silently.
     */
    @CallBackAnnotation(value = "addrelateinvoice",callback = CallBackEnum.CLOSED)
    public void addRelateInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillList billList = (BillList) that.getView().getControl("billlistap");
        billList.refresh();
        refreshList(that);
        Object returnData = event.getReturnData();
        if("SUCCESS".equals(returnData)){
            that.getView().showSuccessNotification(ResManager.loadKDString("回填发票成功","InvoiceOriginalBillCallBack_0","imc-sim-formplugin",new Object[0]),
                    3000);
        }
    }


    /**
     * Any non-null return shows the import toast, and the list refreshes whether or not anything
     * was returned.
     */
    @CallBackAnnotation(value = "sim_original_bill_import",callback = CallBackEnum.CLOSED)
    public void importClosedCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            that.getView().showSuccessNotification(ResManager.loadKDString("导入成功！","InvoiceOriginalBillCallBack_1","imc-sim-formplugin",new Object[0]), 3000);
        }
        refreshList(that);
    }

    /**
     * Unlike the import callback, the refresh happens only inside the non-null branch, so closing
     * the preview without a result leaves the list and selection untouched.
     */
    @CallBackAnnotation(value = "sim_original_invs_preview",callback = CallBackEnum.CLOSED)
    public void invoicePreviewCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            that.getView().showSuccessNotification(ResManager.loadKDString("操作成功！","InvoiceOriginalBillCallBack_2","imc-sim-formplugin",new Object[0]), 3000);
            refreshList(that);
        }
    }


    /**
     * One handler serves both workbench pages; the selection is read before refreshList runs,
     * because refreshList clears it and clearWorkbench would then get no rows.
     */
    @CallBackAnnotation(value = {"sim_bill_process","sim_alle_bill_process"},callback = CallBackEnum.CLOSED)
    public void billProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillList list = (BillList) that.getView().getControl("billlistap");
        ListSelectedRowCollection selected = list.getSelectedRows();
        BillHelper.clearWorkbench(selected);
        refreshList(that);
    }

    @CallBackAnnotation(value ="sim_split_process",callback = CallBackEnum.CLOSED)
    public void billSplitProcessCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }

    /**
     * The return data is processed only when it is non-null and the action id is
     * "msg_inv_abolish"; the list is refreshed in every case.
     */
    @CallBackAnnotation(value = "msg_inv_abolish",callback = CallBackEnum.CLOSED)
    public void closeCancelInvoice(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if(returnData != null && "msg_inv_abolish".equals(event.getActionId())) {
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(that, returnData);
        }
        refreshList(that);
    }

    @CallBackAnnotation(value = "sim_cancel_relate_invoice_callkey",callback = CallBackEnum.CLOSED)
    public void cancelRelateInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }




    /**
     * On Yes, the special-code remark check runs on the loaded bills with the fixed type "-1"
     * instead of a cached one; any other answer removes the cached type key as the issue-push
     * prompt does.
     */
    @CallBackAnnotation(value = "isNotExsit",callback = CallBackEnum.CONFIRM )
    public void issusContinue(AbstractFormPlugin that, MessageBoxClosedEvent event){

        if(event.getResult() == MessageBoxResult.Yes){
            IListView listView = (IListView) that.getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));

            HashSet<Object> typeSet = Sets.newHashSet();
            typeSet.add("-1");
            BillHelper.checkIssuePushSpecialCodeRemark(that,dynamicObjects,typeSet );
        }else {
            that.getPageCache().remove("select_bill_issyetype");
        }
    }

    /**
     * Bill numbers are gathered before the answer is checked, so the finally block removes each
     * "closestatus"+billno cache entry whether the user confirmed, declined or closeBills threw;
     * for bills A1 and A2 the keys are "closestatusA1" and "closestatusA2".
     */
    @CallBackAnnotation(value = "closeBills",callback = CallBackEnum.CONFIRM)
    public void closeBills(AbstractFormPlugin that, MessageBoxClosedEvent event){
        ListSelectedRowCollection selectedRows = ((IListView) that.getView()).getSelectedRows();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),EntityMetadataCache.getDataEntityType("sim_original_bill"));
        //订单号
        JSONArray jsonArray = new JSONArray();
        for(DynamicObject dynamicObject : dynamicObjects){
            jsonArray.add(dynamicObject.getString("billno"));
        }
        try{
            if(event.getResult() == MessageBoxResult.Yes){
                BotpHelper.closeBills(dynamicObjects);
                that.getView().showSuccessNotification(ResManager.loadKDString("关闭成功","InvoiceOriginalBillCallBack_3","imc-sim-formplugin",new Object[0]));
                refreshList(that);
            }
        }finally {
            for(Object billNo : jsonArray){
                CacheHelper.remove("closestatus" + billNo);
            }
        }
    }

    /**
     * Closes the selected bills in the external EAS system and marks them closed locally only
     * after a successful reply; every exit path, including the early returns and thrown
     * exceptions, clears the "closestatus" cache entries in finally.
     */
    @CallBackAnnotation(value = "closeEASBills",callback = CallBackEnum.CONFIRM)
    public void closeEasBills(AbstractFormPlugin that, MessageBoxClosedEvent event){
        ListSelectedRowCollection selectedRows = ((IListView) that.getView()).getSelectedRows();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(),EntityMetadataCache.getDataEntityType("sim_original_bill"));
        //订单号
        List<String> billNos = Arrays.stream(dynamicObjects)
                .map(dynamicObject -> dynamicObject.getString("billno"))
                .collect(Collectors.toList());
        try{
            if(event.getResult() != MessageBoxResult.Yes){
                return;
            }
            // Only the first selected bill's systemsource picks the access and callback
            // configuration for the whole request, so at least one row must be selected.
            String systemSource = dynamicObjects[0].getString("systemsource");
            DynamicObject accessConfigObj = CallbackHelperUtil.getAccessConfig(systemSource);
            // A missing access configuration stops the close with a KDBizException whose message
            // carries the system code.
            if (null == accessConfigObj) {
                throw new KDBizException(String.format(ResManager.loadKDString("请先在[发票云]-[系统管理]-[业务系统]配置好业务系统编码[%s]", "InvoiceOriginalBillCallBack_4", "imc-sim-formplugin", new Object[0]), systemSource));
            }
            // The bill numbers are sent as one JSON array string, wrapped by the helper for action
            // "closeEASBills".
            String param = EasBusinessHelper.getEasRequestData(JSONObject.toJSONString(billNos), "closeEASBills");
            // The callback configuration is the single "invsm_callback_config" record whose
            // business_system_code matches the system source, loaded with all of its properties.
            QFilter systemSourceFilter = new QFilter("business_system_code", "=", systemSource);
            // 查询业务系统回调配置
            DynamicObject callBackConfig = BusinessDataServiceHelper.loadSingle("invsm_callback_config", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_config"),
                    systemSourceFilter.toArray());

            String result = CallbackHelperUtil.postEas(callBackConfig, param,systemSource);
            // An empty reply shows an error and returns without changing any bill's status.
            if(StringUtils.isEmpty(result)){
                that.getView().showErrorNotification(ResManager.loadKDString("关闭失败，异常信息[eas单据关闭返回结果为空]","InvoiceOriginalBillCallBack_5","imc-sim-formplugin",new Object[0]));
                return;
            }
            JSONObject jsonObject = JSON.parseObject(result);
            // The outer check reads key "errCode" and throws with the reply's description when it
            // is not the OK code.
            if (!ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errCode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("关闭失败 %s", "InvoiceOriginalBillCallBack_8", "imc-sim-formplugin", new Object[0]), jsonObject.getString("description")));
            }
            EasBusinessHelper.handleEasResponse(jsonObject);
            // After handleEasResponse, success is judged again on the separate key "errorCode";
            // only when it equals the OK code are the bills updated.
            if(ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errorCode"))){
                // Every loaded bill gets closestatus "1" and all are saved in one update call
                // before the success toast and refresh.
                Arrays.stream(dynamicObjects).forEach(dynamicObject -> dynamicObject.set("closestatus","1"));
                SaveServiceHelper.update(dynamicObjects);
                that.getView().showSuccessNotification(ResManager.loadKDString("关闭成功","InvoiceOriginalBillCallBack_3","imc-sim-formplugin",new Object[0]));
                refreshList(that);
                return;
            }
            // Reached when "errorCode" is not OK; the error shows the reply's message field and
            // the list is not refreshed.
            that.getView().showErrorNotification(String.format(ResManager.loadKDString("关闭失败，异常信息[eas单据关闭失败]%s","InvoiceOriginalBillCallBack_9","imc-sim-formplugin",new Object[0]),jsonObject.getString("message")));
        }finally {
            billNos.forEach(billNo -> CacheHelper.remove("closestatus" + billNo));
        }
    }

    /**
     * A non-null selection result opens the reverse workbench, whose page key and callback id are
     * both "sim_bill_process_reverse", so its close lands in reverseWorkbenchClose.
     */
    @CallBackAnnotation(value = "sim_origin_select",callback = CallBackEnum.CLOSED)
    public void selectInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Map<String, Object> param = (Map<String, Object>) event.getReturnData();
        if (Objects.nonNull(param)){
            ViewUtil.openDialog(that, param, "sim_bill_process_reverse", "sim_bill_process_reverse");
        }
    }



    @CallBackAnnotation(value = "sim_bill_process_reverse",callback = CallBackEnum.CLOSED)
    public void reverseWorkbenchClose(AbstractFormPlugin that, ClosedCallBackEvent event) {
        refreshList(that);
    }


    /**
     * The selection is cleared before reloading, so rows acted on earlier are not still selected
     * for the next action.
     */
    private void refreshList(AbstractFormPlugin that) {
        BillList billList = (BillList) that.getView().getControl("billlistap");
        billList.clearSelection();
        billList.refresh();
    }

}
