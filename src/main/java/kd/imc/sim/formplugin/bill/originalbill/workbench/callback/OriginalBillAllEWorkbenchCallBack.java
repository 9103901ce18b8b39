/*
 * Handlers for callbacks on the workbench page, each tagged by @CallBackAnnotation with the id it
 * answers. CLOSED handlers take the return data of a closed child page; CONFIRM handlers take the
 * answer from a message box. Closed handlers turn the returned data into page-cache entries or
 * saved match bills. They then send a reply event to the custom control through
 * updateCustomControl. Confirm handlers stop on Cancel and otherwise pass the work to one of the
 * tab event classes. The page cache holds the shared state, keyed by bill id plus a suffix or by
 * match bill id.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

import org.apache.commons.lang3.StringUtils;

public class OriginalBillAllEWorkbenchCallBack {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillAllEWorkbenchCallBack.class);

    @CallBackAnnotation(value = "sim_bill_split_quantity", callback = CallBackEnum.CLOSED)
    public void splitByQuantityCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        // Null return data means the child page was closed without returning anything, and in that
        // case the control gets no reply.
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // The split-by-quantity map is built by the builder in OriginalBillWorkbenchCallBack.
            // Its result is sent to the control as a change of split rule.
            Map<String, Object> alleMap = new OriginalBillWorkbenchCallBack().getSplitByQuantityMap(formPlugin, returnData, true);
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, alleMap, "process/positive/changeSplitRule");
        }
    }

    @CallBackAnnotation(value = "process/positive/openFixedQuantity", callback = CallBackEnum.CLOSED)
    public void fixedQuantityCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        // Unlike the other closed handlers, this one also replies when no data comes back: it
        // sends an error for the same event name, so the control gets an answer either way.
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, returnData, "process/positive/openFixedQuantity");
        } else {
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControlError(formPlugin, null, "process/positive/openFixedQuantity");
        }
    }

    @CallBackAnnotation(value = "sim_process_custom_split_amount", callback = CallBackEnum.CLOSED)
    public void customAllESplitAmountCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();

            // 缓存单据对应的发票以及发票张数
            Map<String, Object> invoiceMap = (Map<String, Object>) returnData.get("invoiceList");
            // Each key of "invoiceList" is a bill id mapped to its invoice list. For example, bill
            // "1001" with 3 invoices yields "1001invoice" holding the JSON array and "1001count"
            // holding "3".
            Set<Map.Entry<String, Object>> entries = invoiceMap.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                List<Map<String, Object>> invoiceList = (List<Map<String, Object>>) entry.getValue();
                AbstractAllEBillWorkbenchCustomEvent.putPageCache(formPlugin, entry.getKey() + "invoice", SerializationUtils.toJsonString(invoiceList));
                AbstractAllEBillWorkbenchCustomEvent.putPageCache(formPlugin, entry.getKey() + "count", String.valueOf(invoiceList.size()));
            }

            // remove is used instead of get, so the relation map is not sent to the control inside
            // returnData at the end. Each relation entry is cached as JSON under its key plus
            // "relation".
            Map<String, Object> invoiceRelationMap = (Map<String, Object>) returnData.remove("invoiceRelationMap");
            Set<Map.Entry<String, Object>> relationEntries = invoiceRelationMap.entrySet();
            for (Map.Entry<String, Object> entry : relationEntries) {
                AbstractAllEBillWorkbenchCustomEvent.putPageCache(formPlugin, entry.getKey() + "relation", SerializationUtils.toJsonString(entry.getValue()));
            }

            // "billNoMap" is also dropped before returnData is forwarded.
            returnData.remove("billNoMap");

            formPlugin.getView().showSuccessNotification(ResManager.loadKDString("本单据已切换成自定义金额拆分，请在右侧查看单据对应发票",
                    "OriginalBillWorkbenchCallBack_0",
                    "imc-sim-formplugin", new Object[]{}));

            // The control gets the remaining data under the same change-split-rule event that the
            // quantity split uses.
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, returnData, "process/positive/changeSplitRule");
        }
    }

    @CallBackAnnotation(value = "process/positive/queryBuyer", callback = CallBackEnum.CLOSED)
    public void queryBuyerCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            // These are the buyer fields read from the invoice-title record.
            String filed = "taxno,name,addr,openingbank,mobilephone,email,idcode,buyertype";
            // Only the first selected row is used; its primary key picks the record.
            DynamicObject buyer = QueryServiceHelper.queryOne("bdm_invice_title_strate", filed, new QFilter("id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());
            Map<String, Object> buyerMap = DynamicObjectUtil.dynamicObjectToMap(buyer);
            // The JSON cached for this event is merged over the queried fields. Because putAll
            // overwrites, a cached key with the same name replaces the database value.
            buyerMap.putAll(JSONObject.parseObject(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(formPlugin, "process/positive/queryBuyer")));
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, buyerMap, "process/positive/queryBuyer");
        }
    }

    /**
     * 开票地点
     *
     * @param formPlugin
     * @param event
     */
    @CallBackAnnotation(value = "process/positive/queryPlace", callback = CallBackEnum.CLOSED)
    public void openQueryPlaceListCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        // The shared utility handles the chosen place and is given the event name to answer with.
        BillProcessTabUtil.handleCustomEventopenQueryPlaceList(formPlugin, event, "process/positive/queryPlace");
    }

    /**
     * 指定发票页面关闭后，保存所选的匹配单
     *
     * @param formPlugin
     * @param event
     */
    @CallBackAnnotation(value = "specify", callback = CallBackEnum.CLOSED)
    public void openSpecifyPageCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            AllEBillProcessNegativeTabCustomEvent allEBillProcessNegativeTabCustomEvent = new AllEBillProcessNegativeTabCustomEvent();
            // The return data is the list of match bills picked on the specify page. They are
            // saved first, and then the control is told the specify step has returned.
            allEBillProcessNegativeTabCustomEvent.saveMatchInvioce(formPlugin, (List<DynamicObject>) event.getReturnData());
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, null, "process/negative/invSpecify/return");
        }
    }

    /**
     * 选择红冲原因后，发起自动匹配任务
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "chooseRedReason", callback = CallBackEnum.CLOSED)
    public void autoMatchChooseRedReason(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> params = (Map<String, Object>) event.getReturnData();
            // Both counts are unboxed from Integer values in the returned map.
            int manuallySize = (Integer) params.get("manuallySize");
            int allSize = (Integer) params.get("allSize");
            // The auto-match task is dispatched before any tip is shown, whatever the counts are.
            new AutoBillMatchTask().formDispatchTask(formPlugin,
                    params,
                    ResManager.loadKDString("自动匹配","OriginalBillAllEWorkbenchProcessPlugin_2","imc-sim-formplugin",new Object[0]),
                    AutoBillMatchTask.class.getName());

            // The tip appears only when some rows were specified by hand. With allSize 10 and
            // manuallySize 3, it reports 3 manual rows and 7 rows that can be auto-matched.
            if (manuallySize != 0) {
                formPlugin.getView().showTipNotification(String.format(
                        ResManager.loadKDString("已手工指定%1$s条数据，可自动匹配%2$s条。", "AllEBillPreviewNegativeTabCustomEvent_15",
                                "imc-sim-service", new Object[0]), manuallySize, allSize - manuallySize));
            }
        }
    }

    /**
     * 自动匹配任务结束后，保存匹配成功的匹配单
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "dispatchTask", callback = CallBackEnum.CLOSED)
    public void autoMatchCallBack(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> result = (Map<String, Object>) event.getReturnData();
            String taskInfoStr = (String) result.get("taskinfo");
            // Results are handled only when the task has ended and has data. Otherwise the control
            // still gets the autoMatch return reply below.
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                if (taskInfo.isTaskEnd() && StringUtils.isNotBlank(taskInfo.getData())) {
                    Map<String, Object> data = SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                    // The "success" flag in the task data decides whether the match bills are
                    // rebuilt or an error tip is shown.
                    Boolean success = (Boolean) data.get("success");
                    if (success) {
                        // The list starts empty and grows as bills are added.
                        List<DynamicObject> matchBillSuccessList = Lists.newArrayListWithCapacity(0);
                        List<String> matchBillSuccessListStr = (List<String>) data.get("matchBillList");
                        // Each entry of "matchBillList" is a JSON string, which is rebuilt into a
                        // new sim_match_bill object together with its items before saving.
                        for (String matchBillJson : matchBillSuccessListStr) {
                            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                            DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillJson), matchBill, true);
                            matchBillSuccessList.add(matchBill);
                        }
                        AllEBillProcessNegativeTabCustomEvent allEBillProcessNegativeTabCustomEvent = new AllEBillProcessNegativeTabCustomEvent();
                        allEBillProcessNegativeTabCustomEvent.saveMatchInvioce(formPlugin, matchBillSuccessList);
                    } else {
                        // On failure, the task's "errMsg" is shown and nothing is saved.
                        formPlugin.getView().showTipNotification((String) data.get("errMsg"));
                    }
                }
            }
            // This reply is sent for every non-null return, whether the match succeeded, failed or
            // was still running.
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, null, "process/negative/autoMatch/return");
        }
    }

    /**
     * 更改了红字对应蓝票后，如果匹配单不存在，则取消关联
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "process/negative/modifyMatchBill", callback = CallBackEnum.CLOSED)
    public void modifyMatchBill(AbstractFormPlugin formPlugin, ClosedCallBackEvent event) {
        // The page cache under "modifyId" must hold the match bill id as a decimal string;
        // parseLong fails on any other value.
        Long matchBillId = Long.parseLong(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(formPlugin, "modifyId"));
        // If the bill still exists, it is reloaded and its cache entry, keyed by its id, is
        // refreshed. If it does not exist, its relations in the cached relation list are
        // cancelled.
        if (QueryServiceHelper.exists("sim_match_bill", new QFilter("id", "=", matchBillId).toArray())) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(matchBillId, EntityMetadataCache.getDataEntityType("sim_match_bill"));
            AbstractAllEBillWorkbenchCustomEvent.putPageCache(formPlugin, String.valueOf(matchBillId), SerializationUtils.toJsonString(bill));
        } else {
            List<BillRelationDTO> matchRelationList = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(formPlugin);
            AllEBillProcessNegativeTabCustomEvent tabCustomEvent = new AllEBillProcessNegativeTabCustomEvent();
            tabCustomEvent.notExsitMatchBillCancel(formPlugin, matchRelationList, matchBillId);
        }
        // This handler runs even when the closed page returns no data, and it answers with the
        // same event as auto-match.
        AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(formPlugin, null, "process/negative/autoMatch/return");
    }

    /**
     * Only Cancel is checked, so any other answer lets the next step go on.
     */
    @CallBackAnnotation(value = "nextstep", callback = CallBackEnum.CONFIRM)
    public void nextStep(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        AllEBillTabCustomEvent tabCustomEvent = new AllEBillTabCustomEvent();
        tabCustomEvent.nextStep(formPlugin);
    }

    @CallBackAnnotation(value = "close0", callback = CallBackEnum.CONFIRM)
    public void close0(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // Closes the workbench view itself.
        formPlugin.getView().close();
    }

    /**
     * 取消匹配
     *
     * @param formPlugin
     * @param event
     */
    @CallBackAnnotation(value = "cancel_match", callback = CallBackEnum.CONFIRM)
    public void cancelMatch(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        AllEBillProcessNegativeTabCustomEvent tabCustomEvent = new AllEBillProcessNegativeTabCustomEvent();
        // The negative process tab handles the cancel once the user confirms.
        tabCustomEvent.cancelMatch(formPlugin);
    }


    /**
     * 拒绝红字确认单
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "refuse", callback = CallBackEnum.CONFIRM)
    public void refuse(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        AllEBillPreviewNegativeTabCustomEvent tabCustomEvent = new AllEBillPreviewNegativeTabCustomEvent();
        // Confirming refuses the red confirmation form through the negative preview tab.
        tabCustomEvent.refuseRedConfirm(formPlugin);
    }

    /**
     * 撤回申请
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "revoke", callback = CallBackEnum.CONFIRM)
    public void revoke(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        AllEBillPreviewNegativeTabCustomEvent tabCustomEvent = new AllEBillPreviewNegativeTabCustomEvent();
        // Confirming revokes the application through the negative preview tab.
        tabCustomEvent.revokeRedConfirm(formPlugin);
    }

    /**
     * 上传红字确认单
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "confirm_apply", callback = CallBackEnum.CONFIRM)
    public void uploadAndConfirmRed(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        AllEBillPreviewNegativeTabCustomEvent tabCustomEvent = new AllEBillPreviewNegativeTabCustomEvent();
        // Confirming uploads the red confirmation form through the same preview tab.
        tabCustomEvent.uploadRedConfirm(formPlugin);
    }


    /**
     * 开具负数发票
     *
     * @param formPlugin 当前表单
     * @param event      自定回调事件
     */
    @CallBackAnnotation(value = "issue_negative", callback = CallBackEnum.CONFIRM)
    public void issueNegative(AbstractFormPlugin formPlugin, MessageBoxClosedEvent event) {
        //如果点击了取消按钮则直接返回，不执行后续方法
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        AllEBillPreviewNegativeTabCustomEvent tabCustomEvent = new AllEBillPreviewNegativeTabCustomEvent();
        // Confirming issues the negative invoice, with an empty string given as the second
        // argument.
        tabCustomEvent.negativeIssue(formPlugin, "");
    }

}
