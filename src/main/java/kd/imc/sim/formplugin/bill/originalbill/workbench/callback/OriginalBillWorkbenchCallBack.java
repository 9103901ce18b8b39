/*
 * Handles the closing of dialogs and message boxes opened from the original-bill processing
 * workbench. Each handler is bound by CallBackAnnotation to a callback id, and its kind is CLOSED
 * for dialogs that return data or CONFIRM for Yes/No boxes. Handlers receive the calling plugin as
 * `that` and either pass the event to BillProcessTabUtil or read JSON that the opening code stored
 * in the page cache. They then push results to the front end through updateCustomControl, or
 * updateCustomControlError on failure, using an event key the page listens for. Saving data is the
 * only step that runs inside a transaction with bill locks.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.allele.AllEleTaxPlatformResponseDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.utils.BillOperationLockUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillIssueResultTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.BillPreviewTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 原始单据处理工作台，弹框回调处理
 */
public class OriginalBillWorkbenchCallBack {
    /**
     * Shared logger for callback progress, save timings and errors.
     */
    private static final Log LOGGER = LogFactory.getLog(OriginalBillWorkbenchCallBack.class);

    /**
     * The blue-invoice code dialog close is passed straight to BillProcessTabUtil, as are most
     * one-line handlers here.
     */
    @CallBackAnnotation(value = "blueinvoicecode", callback = CallBackEnum.CLOSED)
    public void blueInvoiceCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventBlueCode(that, event);
    }

    /**
     * 选择销方地址回调
     */
    @CallBackAnnotation(value = "preview/change_saler_address", callback = CallBackEnum.CLOSED)
    public void selectSalerAddrCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventSelectSalerAddr(that, event);
    }

    @CallBackAnnotation(value = "sim_red_info", callback = CallBackEnum.CLOSED)
    public void redInfoCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleRedInfoCallBack(that, event);
    }

    /**
     * 保存数据回调
     */
    @CallBackAnnotation(value = "sim_data_save_tip", callback = CallBackEnum.CLOSED)
    public void saveDataCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventSaveData(that, event);
    }

    /**
     * 自定义金额回调
     */
    @CallBackAnnotation(value = "sim_process_custom_split_amount", callback = CallBackEnum.CLOSED)
    public void customSplitAmountCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Null return data means the dialog was closed without confirming, so nothing is sent to
        // the front end.
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            that.getView().showSuccessNotification(ResManager.loadKDString("本单据已切换成自定义金额拆分，请在右侧查看单据对应发票",
                "OriginalBillWorkbenchCallBack_0", "imc-sim-formplugin"));

            // Uses the same "process/changeSplitRule" key as splitByQuantityCallBack, so both rule
            // switches reach the same front-end handler.
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/changeSplitRule");
        }
    }
    /**
     * 打印提示弹框回调
     */
    @CallBackAnnotation(value = "sim_inv_print_tipCALLBACK", callback = CallBackEnum.CLOSED)
    public void printCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Non-null data other than the cancel marker reopens the print tip. A null or
        // "InvPrintTipCancel" result ends the loop and reports under "issue/showDetail".
        if(!"InvPrintTipCancel".equals(event.getReturnData()) && null != event.getReturnData()){
            if (event.getReturnData() != null) {
                Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
                // Reopens with the same callback id, so this handler runs again each time the tip
                // closes until it is cancelled.
                ViewUtil.openDialog(that, returnData, "sim_inv_print_tip", "sim_inv_print_tipCALLBACK");
            }
        }else {
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that,null,"issue/showDetail");
        }


    }

    /**
     * 拆分合并确定按钮回调：按钮直接关闭界面
     */
    @CallBackAnnotation(value = "bill/mergebill", callback = CallBackEnum.CONFIRM)
    public void mergeConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only Yes closes the workbench; any other answer leaves it open.
        if (event.getResult() == MessageBoxResult.Yes) {
            that.getView().close();
        }
    }

    /**
     * 通用弹出框回调处理
     */
    @CallBackAnnotation(value = "common/show_confirm", callback = CallBackEnum.CONFIRM)
    public void showConfirmConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        BillProcessTabUtil.handleCustomEventShowConfirm(that, event);
    }

    /**
     * 单据进入下一步提醒回调
     */
    @CallBackAnnotation(value = "bill_process_check_remark", callback = CallBackEnum.CONFIRM)
    public void billProcessNextCheckSpecialCodeRemarkConfirmCallBack(AbstractFormPlugin that,
        MessageBoxClosedEvent event) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("进入单据处理备注检查回调");
        }

        // Next-step parameters were cached as JSON before the confirmation was shown.
        String ars = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "select_bill_next_param");
        if (event.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> processnextstep =
                BillProcessTabUtil.processnextstep(that, JSONObject.parseObject(ars));
            // An empty result means nothing to display, so statistics refresh and HTML binding are
            // both skipped.
            if (!processnextstep.isEmpty()) {
                // 刷新统计数据
                AbstractBillWorkbenchCustomEvent.openPreviewStatistics(that);
                ViewUtil.bindDataToHtml(that, processnextstep, "workbench");
            }
            // The cached parameters are removed on both answers, so a later confirmation cannot
            // reuse them.
            that.getPageCache().remove("select_bill_next_param");
        } else {
            that.getPageCache().remove("select_bill_next_param");
        }
    }

    /**
     * 工作台退出回调：按钮直接关闭界面
     */
    @CallBackAnnotation(value = "workbrach_checkout", callback = CallBackEnum.CONFIRM)
    public void workOutConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            that.getView().close();
        }
    }

    /**
     * 保存数据确认回调
     */
    @CallBackAnnotation(value = "data_save", callback = CallBackEnum.CONFIRM)
    public void saveDataConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Yes) {
            // The save payload was cached as JSON under "saveDataJsonArs" when the confirmation
            // box was opened.
            String saveDataJsonArs = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "saveDataJsonArs");
            JSONObject jsonArs = JSONObject.parseObject(saveDataJsonArs);
            List<String> billNos = BillPreviewTabCustomEvent.getBillNoList(jsonArs);
            String orgId = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "currentOrg");
            // All writes below commit or roll back together when the handle is closed in finally.
            TXHandle tx = TX.required();
            long dataSaveStartTime = System.currentTimeMillis();
            try {
                // Bills are locked before any write, and the finally block unlocks them by org and
                // bill numbers even when locking or saving throws. The org id must parse as a
                // long, otherwise the catch reports the failure.
                BillOperationLockUtil.getBillsLock(billNos, jsonArs.getBoolean("previewDataSave"),
                    Long.parseLong(orgId));

                LOGGER.info(String.format("workbench开始保存数据，开始时间:%s", dataSaveStartTime + ""));
                // Both "redInfoList" and "invoiceList" are read from the result below. A missing
                // key ends in the catch block and rolls back.
                Map<String, List<DynamicObject>> jsonList = BillProcessTabUtil.json2Array(that, jsonArs);
                // 并且把数据保存在发票/红冲确认表
                BillProcessTabUtil.saveInvoiceData(jsonList);
                // 处理原始单据数量差异，存在发票数据时按发票处理，否则按红信数据处理
                DynamicObject[] dealArray = jsonList.get("redInfoList").toArray(new DynamicObject[0]);
                // Invoices take priority for quantity differences. For example, 2 invoices and 1
                // red info entry means the 2 invoices are processed; an empty invoice list falls
                // back to the red info entries.
                boolean isInvoice = jsonList.get("invoiceList").size() > 0;
                if (isInvoice) {
                    dealArray = jsonList.get("invoiceList").toArray(new DynamicObject[0]);
                }
                ItemMerge2OneHelper.dealOriginalBillNumDifference(dealArray);
                long dataSaveEndTime = System.currentTimeMillis();
                long dataSaveUseTime = dataSaveEndTime - dataSaveStartTime;
                LOGGER.info(
                    String.format("workbench结束保存数据，结束时间:%s 耗时(单位：ms)：%s", dataSaveEndTime + "", dataSaveUseTime + ""));

                // Feeds the "sim_data_save_tip" dialog, whose close is handled by
                // saveDataCallBack.
                Map<String, Object> customMap = Maps.newHashMap();
                customMap.put("data", jsonArs.getJSONArray("treatmentShowBillList"));
                customMap.put("splitrule", jsonArs.getJSONArray("splitrule"));
                customMap.put("orgId", orgId);

                ViewUtil.openDialog(that, customMap, "sim_data_save_tip", "sim_data_save_tip");
            } catch (Throwable e) {
                LOGGER.error("提交开票异常", e);
                that.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("保存失败:%s", "OriginalBillWorkbenchCallBack_5",
                        "imc-sim-formplugin"), e.getMessage()));
                AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "preview/save_data");
                tx.markRollback();
            } finally {
                tx.close();
                // The "being_save_bill" cache entry is cleared on success, on failure and on a No
                // answer.
                that.getPageCache().remove("being_save_bill");
                // 解锁
                BillOperationLockUtil.unOperationLook(orgId, billNos);
            }
        } else {
            // On No, nothing was locked or written; the front end is only told the save ended.
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "preview/save_data");
            that.getPageCache().remove("being_save_bill");
        }
    }

    /**
     * 根据数量拆分回调
     */
    @CallBackAnnotation(value = "sim_bill_split_quantity", callback = CallBackEnum.CLOSED)
    public void splitByQuantityCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            // Passes false to take the standard workbench split path, which uses the machine
            // number "jqbh".
            Map<String, Object> splitByQuantityMap = getSplitByQuantityMap(that, returnData, false);
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, splitByQuantityMap, "process/changeSplitRule");
        }
    }

    /**
     * Rebuilds one original bill from the page cache and applies the chosen split rule to it. It
     * then splits through either the all-electronic or the standard workbench helper and returns
     * that map with ruleCode added. A success notice naming the rule is shown as a side effect.
     */
    public Map<String, Object> getSplitByQuantityMap(AbstractFormPlugin that, Map<String, Object> returnData,
        boolean isAllEWorkbench) {
        // The bill's field map was cached as JSON under its own id, so the returned "id" must
        // match a cache key.
        Map<String, Object> billMap =
            SerializationUtils.fromJsonString(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that,
                (String)returnData.get("id")), Map.class);
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        DynamicObjectUtil.map2DynamicObject(billMap, bill);
        bill.set("splitrule", returnData.get("ruleCode"));
        MergeResponseDTO request = new MergeResponseDTO();
        request.setBillNoMap((Map)returnData.get("billNoMap"));
        // Only this one bill is split; merge relations come from the cached "mergeRelations" list.
        request.setBills(Collections.singletonList(bill));
        request.setRelations(JSONObject
            .parseArray(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "mergeRelations"), BillRelationDTO.class));
        SplitRequestDTO splitRequest = new SplitRequestDTO();
        // "num" must be an Integer and "fixednumber" a Boolean in the returned map, or these casts
        // throw.
        splitRequest.setNum((Integer)returnData.get("num"));
        splitRequest.setFixedNumber((Boolean)returnData.get("fixednumber"));
        Map<String, Object> map;
        if (isAllEWorkbench) {
            map = AbstractAllEBillWorkbenchCustomEvent.splitCacheAllEBill(that, request, splitRequest);
        } else {
            map = AbstractBillWorkbenchCustomEvent.splitCacheBill(that, request, (String)returnData.get("jqbh"),
                splitRequest);
        }
        // The rule code is echoed so the front end knows which rule produced the split.
        map.put("ruleCode", returnData.get("ruleCode"));
        that.getView().showSuccessNotification(
            String.format(ResManager.loadKDString("本单据已切换成%s，请在右侧查看单据对应发票", "OriginalBillWorkbenchCallBack_6",
                "imc-sim-formplugin"), returnData.get("ruleName")));
        return map;
    }

    /**
     * 固定份数拆分回调
     */
    @CallBackAnnotation(value = "sim_bill_fixed_quantity", callback = CallBackEnum.CLOSED)
    public void fixedQuantityCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>)event.getReturnData();
            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/openFixedQuantity");
        } else {
            // A null return still sends an error under "process/openFixedQuantity" so the front
            // end can leave that state.
            AbstractBillWorkbenchCustomEvent.updateCustomControlError(that, null, "process/openFixedQuantity");
        }

    }

    /**
     * Runs after the tax-platform login dialog and continues the invoice issue that needed the
     * login.
     */
    @CallBackAnnotation(value = "bdm_tax_login", callback = CallBackEnum.CLOSED)
    public void autoAllLoginCallback(AbstractFormPlugin that, ClosedCallBackEvent event) {
        try {
            AllEleTaxPlatformResponseDTO response = (AllEleTaxPlatformResponseDTO)event.getReturnData();
            // 当点击取消时:会传递null到此回调：
            if (null == response) {
                throw new KDBizException(
                    ResManager.loadKDString("税局账号登录异常，提交开票失败，请到待开重新提交开票", "OriginalBillWorkbenchCallBack_8",
                        "imc-sim-formplugin"));
            }

            Map<String, Object> customParams = response.getCustomParams();
            // A reissue request resubmits the invoices found by "reopenid" to the queue and
            // returns early, skipping batch issuing.
            if ("issue/reIssue".equals(customParams.get("eventkey"))) {
                // 待开工作台重新开具
                String reopenid = (String)customParams.get("reopenid");
                DynamicObject[] invObjs = BillIssueResultTabCustomEvent.getInvObjsByInvId(reopenid);
                IssueInvoiceMqHelper.submitInvoice2MQ(invObjs);
                that.getView().showSuccessNotification(
                    ResManager.loadKDString("已提交重新开票", "OriginalBillWorkbenchCallBack_7", "imc-sim-formplugin"), 3000);
                return;
            }

            // "invoiceIds" must hold a List of Long ids; all their properties are loaded before
            // batch issuing.
            List<Long> ids = (List<Long>)customParams.get("invoiceIds");
            DynamicObject[] invoiceList =
                BusinessDataServiceHelper.load("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("id", "in", ids).toArray());

            BatchInvoiceControl.doBatchInvoice("", "", invoiceList);

            // 发票开具结果
            HashMap<String, Object> showDataMap = Maps.newHashMap();
            // Custom params are copied back so the front end gets the same context with the issue
            // result.
            showDataMap.putAll(customParams);

            AbstractBillWorkbenchCustomEvent.updateCustomControl(that, showDataMap, "preview/confirm_issues");
        } catch (KDBizException e) {
            LOGGER.error(e);
            throw new KDBizException(e.getMessage());
        } catch (Exception e) {
            LOGGER.error(e);
            throw new KDBizException(
                ResManager.loadKDString("税局账号登录异常，提交开票失败，请到待开重新提交开票", "OriginalBillWorkbenchCallBack_8",
                    "imc-sim-formplugin"));
        }
    }

    /**
     * 红字确认单选择回调，将确认单信息回填到待冲红发票
     */
    @CallBackAnnotation(value = "queryRedConfirmBill", callback = CallBackEnum.CLOSED)
    public void queryRedConfirmBillCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // No selection, or an empty one, leaves the page unchanged.
        if (null == event.getReturnData()) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection)event.getReturnData();
        if (list.size() == 0) {
            return;
        }
        // Only the first selected row is used.
        Object confirmPk = list.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", confirmPk);
        DynamicObject redConfirmBill =
            BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), filter.toArray());
        // If the confirmation bill no longer exists, the callback returns without updating the
        // page.
        if (redConfirmBill == null) {
            return;
        }
        String redConfirmNo = redConfirmBill.getString("number");
        // 查询红信表是否已经存在
        RedConfirmHelper.checkInvoiceExistConfirmBillNo(redConfirmNo);
        // 红字确认单中数据
        String originalInvoiceNo = redConfirmBill.getString("originalinvoiceno");
        String oriInvoiceType = redConfirmBill.getString("originalinvoicetype");
        Date oriIssueTime = redConfirmBill.getDate("originalissuetime");
        String redReason = redConfirmBill.getString("redreason");
        // The confirmation bill's red reason is matched by RedConfirmHelper into the value stored
        // on the invoice.
        String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);

        // 原发票的数据
        String jsonStr = AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "workbenchOpenRedConfirmBillList");
        JSONObject arsJson = JSONObject.parseObject(jsonStr);
        JSONObject invoice = arsJson.getJSONObject("invoice");
        invoice.put("infocode", redConfirmNo);
        invoice.put("originalinvoiceno", originalInvoiceNo);
        invoice.put("originalissuetime", oriIssueTime);
        invoice.put("originalinvoicetype", oriInvoiceType);
        invoice.put("redreason", billRedReason);
        // 更新关联单对象id和票号
        String billNo = String.valueOf(invoice.get("billno"));
        JSONObject relationMap = (JSONObject)arsJson.get("invoiceRelationMap");
        // Each relation whose target bill number equals the invoice's billno is pointed at the
        // chosen confirmation bill, with its id, table and push type -1. For example, with
        // {"101":[{tbillno:"B1"},{tbillno:"B2"}]} and billno "B1", only the first entry is
        // rewritten.
        for (String sBillId : relationMap.keySet()) {
            JSONArray array = relationMap.getJSONArray(sBillId);
            for (Object relation : array) {
                JSONObject relationJson = (JSONObject)relation;
                String tBillNo = relationJson.getString("tbillno");
                if (Objects.equals(billNo, tBillNo)) {
                    relationJson.put("tbillid", String.valueOf(confirmPk));
                    relationJson.put("tbillno", invoice.get("billno"));
                    relationJson.put("pushtype", "-1");
                    relationJson.put("ttable", "sim_red_confirm_bill");
                }
            }
        }
        HashMap<String, Object> newParam = new HashMap<>();
        newParam.put("invoice", invoice);
        newParam.put("invoiceRelationMap", relationMap);
        // Sends the filled invoice and rewritten relations back under
        // "process/queryredconfirmbill".
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, newParam, "process/queryredconfirmbill");
    }

    /**
     * 查询列表选择回调
     */
    @CallBackAnnotation(value = "process/queryPlace", callback = CallBackEnum.CLOSED)
    public void openQueryPlaceListCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventopenQueryPlaceList(that, event, "process/queryPlace");
    }

    /**
     * 买方信息
     */
    @CallBackAnnotation(value = "process/openbuyerlist", callback = CallBackEnum.CLOSED)
    public void queryBuyerCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A null return means the buyer list was closed without a choice.
        if (event.getReturnData() != null) {
            queryBuyerReturn(that, (ListSelectedRowCollection)event.getReturnData());
        }
    }
    /**
     * Looks up the first selected buyer's tax number, name, address, bank, phone, email, id code
     * and type. It then merges the cached "process/openbuyerlist" parameters into that map.
     */
    void queryBuyerReturn(AbstractFormPlugin that, ListSelectedRowCollection returnData) {
        DynamicObject buyer = QueryServiceHelper.queryOne("bdm_invice_title_strate",
                "taxno,name,addr,openingbank,mobilephone,email,idcode,buyertype",
                new QFilter("id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());
        Map<String, Object> buyerMap = DynamicObjectUtil.dynamicObjectToMap(buyer);
        // putAll runs after the buyer fields are loaded, so cached keys with the same name
        // override them.
        buyerMap.putAll(JSONObject
                .parseObject(AbstractBillWorkbenchCustomEvent.getPageCacheVal(that, "process/openbuyerlist")));
        // 将选中的买方信息回传前端
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, buyerMap, "process/openbuyerlist");
    }

}
