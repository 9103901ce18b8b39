/*
 * Runs a dialog that voids paper invoices passed in by key, showing them in an entry grid where
 * each row carries a void reason. On a click, doInvoiceAbolish validates the rows, checks
 * permissions and starts a background thread that voids each invoice through a helper chosen by
 * invoice kind and issue source. The worker writes progress and a final summary to caches keyed by
 * the page id. The progress control polls them through customEvent, and closeByErr finally returns
 * the summary to the parent form. The page cache holds three flags that link the event handlers:
 * PARENT_FORM, INVOICE_NUM and errorMsg.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.BwServerInvoiceHelper;
import kd.imc.sim.common.helper.HostModeInvoiceHelper;
import kd.imc.sim.common.helper.InvoiceCancelHelper;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang3.StringUtils;

/**  
 概述: 发票作废
 */
public class InvoiceAbolishPlugin extends AbstractFormPlugin implements SelectRowsEventListener, SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(InvoiceAbolishPlugin.class);
    private static final String ENTRYENTITY = "entryentity";
    private static final String DO_ABOLISH = "doabolish";
    private static final String COMPONENTFLEX = "epnamequery";
    /**
     * Prefix of the progress cache key; appending the page id gives each open dialog its own
     * progress record, holding printseq, invoice code, number and timeflag.
     */
    private static final String IMC_SIM_ABOLISH_CACHE = "imc_sim_abolish_cache_";
    /**
     * Prefix of the summary cache key, written only when the worker loop finishes without an
     * exception; closeByErr uses its presence to choose between returning data and showing an
     * error.
     */
    private static final String IMC_SIM_ABOLISH_ERRMSG_CACHE = "imc_sim_abolish_errmsg_cache_";

    private static final String ITEM_REASON = "reason";

    private static final String ITEM_OTHER_REASON = "otherreason";
    /**
     * Page-cache key whose value is the same string; it is set only when the caller is
     * sim_original_bill, and its presence makes doInvoiceAbolish work on selected rows and check
     * bill status.
     */
    private static final String PARENT_FORM = "PARENT_FORM";
    /**
     * Page-cache flag telling afterBindData to preselect the only row.
     */
    private static final String INVOICE_NUM = "invoice_num";

    @Override
    public void afterCreateNewData(EventObject e) {
        //还原弹后预览控件的默认状态
        getView().setVisible(false, COMPONENTFLEX);
        getView().setVisible(false, "abolishself");
        // printseq "0" shows the start message, and timeflag "1" leaves any existing progress
        // cache untouched.
        setComponentDiv("0", "************", "************", "1", "发票作废");
        FormShowParameter parameter = getView().getFormShowParameter();
        DynamicObject[] load = getDynamicObjectByKeys(parameter);

        Map<String, Object> customParams = parameter.getCustomParams();
        DynamicObject  originalBill = null;
        // From an original bill, the bill is loaded to prefill reasons and the doabolish button
        // and buyer columns are hidden, so the cancel button starts voiding; otherwise cancel and
        // close are hidden.
        if ("sim_original_bill".equals(customParams.get("ParentForm"))) {
            Long billId = (Long)parameter.getCustomParam("billId");
            originalBill = BusinessDataServiceHelper.loadSingle(billId, "sim_original_bill");
            getView().setVisible(false, DO_ABOLISH,"buyername", "buyertaxno");
        } else {
            getView().setVisible(false, "cancel", "close");
        }
        if (load.length > 0) {
            IDataModel modelDetail = getControl(ENTRYENTITY).getModel();
            BigDecimal totaltax = BigDecimal.ZERO, totalamount = BigDecimal.ZERO;
            for (DynamicObject object : load) {
                int index = getModel().createNewEntryRow(ENTRYENTITY);
                modelDetail.setValue("id", object.getPkValue(), index);
                modelDetail.setValue("invoicecode", object.get("invoicecode"), index);
                modelDetail.setValue("invoiceno", object.get("invoiceno"), index);
                modelDetail.setValue("buyername", object.get("buyername"), index);
                modelDetail.setValue("totaltax", object.get("totaltax"), index);
                modelDetail.setValue("buyertaxno", object.get("buyertaxno"), index);
                modelDetail.setValue("invoiceamount", object.get("invoiceamount"), index);
                modelDetail.setValue("totaltax", object.get("totaltax"), index);
                modelDetail.setValue("totalamount", object.get("totalamount"), index);
                modelDetail.setValue("invoicetype", object.get("invoicetype"), index);
                modelDetail.setValue("issuetime", object.get("issuetime"), index);
                modelDetail.setValue("invoicestatus", object.get("invoicestatus"), index);
                if ("sim_original_bill".equals(customParams.get("ParentForm"))) {
                    modelDetail.setValue("billstatus", object.get("billstatus"), index);
                    if(originalBill != null){
                        String abolishReason = originalBill.getString("abolishreason");
                        // A stored reason outside the preset list InvoiceAbolishPlugin_1 is split
                        // into reason "其他" plus free text; e.g. a stored "X" gives reason "其他" and
                        // otherreason "X", while a preset or blank reason is copied as is.
                        if(StringUtils.isNotBlank(abolishReason) && !InvoiceAbolishPlugin_1.contains(abolishReason)){
                            modelDetail.setValue(ITEM_REASON, "其他", index);
                            modelDetail.setValue(ITEM_OTHER_REASON, abolishReason, index);
                        }else {
                            modelDetail.setValue(ITEM_REASON, abolishReason, index);
                        }
                    }
                }
                // Totals are summed from the loaded entities, not from the grid, for the summary
                // label below.
                totaltax = totaltax.add(object.getBigDecimal("totaltax"));
                totalamount = totalamount.add(object.getBigDecimal("totalamount"));

            }
            // A lone invoice whose status is not "6" is flagged so that afterBindData selects it,
            // letting original-bill mode void it without a manual selection.
            if (load.length == 1 && !"6".equals(load[0].getString("invoicestatus"))) {
                getPageCache().put(INVOICE_NUM, INVOICE_NUM);
            }
            Label title = getControl("allaccount");
            // With several invoices from an original bill the label shows zero count and amounts
            // instead of the loaded totals.
            if ("sim_original_bill".equals(customParams.get("ParentForm")) && load.length != 1) {
                title.setText(String.format(ResManager.loadKDString("总计： 作废份数%1$s份，合计税额%2$s元，价税合计%3$s元",
                        "InvoiceAbolishPlugin_24", "imc-sim-formplugin"), 0, 0, 0));
            } else {
                // Amounts are rounded up to two decimals, e.g. a total tax of 10.001 is shown as
                // 10.01.
                title.setText(String.format(ResManager.loadKDString("总计： 作废份数%1$s份，合计税额%2$s元，价税合计%3$s元",
                        "InvoiceAbolishPlugin_24", "imc-sim-formplugin"), load.length, totaltax.setScale(2, BigDecimal.ROUND_UP), totalamount.setScale(2, BigDecimal.ROUND_UP)));

            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selecting row 0 here relies on the INVOICE_NUM flag set in afterCreateNewData, so it
        // happens only for a single loaded invoice.
        EntryGrid entryGrid = getControl(ENTRYENTITY);
        String num = getPageCache().get(INVOICE_NUM);
        if(StringUtils.isNotEmpty(num)){
            entryGrid.selectRows(0);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // doabolish and cancel both start voiding; batchfill copies the first row's reason.
        this.addClickListeners(new String[]{DO_ABOLISH, "cancel", "batchfill"});
        String cache = getPageCache().get(PARENT_FORM);
        // In original-bill mode the summary is rebuilt from the selected rows without rounding,
        // e.g. selected rows with tax 1.30 and 2.60 give a count of 2 and tax 3.90.
        if(StringUtils.isNotEmpty(cache)){
            int[] rows = ((EntryGrid) this.getView().getControl(ENTRYENTITY)).getSelectRows();
            BigDecimal totalTax = BigDecimal.ZERO, totaAmount = BigDecimal.ZERO;
            for (int row : rows) {
                totalTax = totalTax.add((BigDecimal) getModel().getValue("totaltax", row));
                totaAmount = totaAmount.add((BigDecimal) getModel().getValue("totalamount", row));
            }
            Label title = getControl("allaccount");
            title.setText(String.format(ResManager.loadKDString("总计： 作废份数%1$s份，合计税额%2$s元，价税合计%3$s元",
                    "InvoiceAbolishPlugin_24", "imc-sim-formplugin"), rows.length, totalTax, totaAmount));

        }

    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (DO_ABOLISH.equals(key) || "cancel".equals(key)) {
            doInvoiceAbolish();
        } else if ("batchfill".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            EntryData entryData = entryGrid.getEntryData();
            DynamicObject[] dataEntitys = entryData.getDataEntitys();
            // Without a reason on the first row nothing is copied, leaving the other rows
            // unchanged.
            if(dataEntitys[0].get(ITEM_REASON) == null){
                return;
            }
            IDataModel modelDetail = getControl(ENTRYENTITY).getModel();
            for (int i = 1; i < dataEntitys.length; i++) {
                modelDetail.setValue(ITEM_REASON, dataEntitys[0].get(ITEM_REASON), i);
                // otherreason follows the reason: cleared on each row unless the copied reason is
                // "其他", in which case the first row's free text is copied too.
                if(!"其他".equals(dataEntitys[0].get(ITEM_REASON))){
                    modelDetail.setValue(ITEM_OTHER_REASON, null, i);
                }else{
                    modelDetail.setValue(ITEM_OTHER_REASON, dataEntitys[0].get(ITEM_OTHER_REASON), i);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        // Only the first change in the set is handled.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        EntryGrid entryGrid = getView().getControl(ENTRYENTITY);
        int[] rows = entryGrid.getSelectRows();
        int editIndex = changeData.getRowIndex();
        // A negative row index from the change set falls back to the first selected row.
        if (editIndex < 0 && rows.length > 0) {
            editIndex = rows[0];
        }
        if (property.getName().equals(ITEM_REASON)) {
            // Any reason other than "其他" clears the free text on that row, so a stale custom
            // reason is never sent with a preset one.
            if (!"其他".equals(newValue)) {
                IDataModel modelDetail = getControl(ENTRYENTITY).getModel();
                modelDetail.setValue(ITEM_OTHER_REASON, null, editIndex);
            }
        }

    }

    private void setComponentDiv(String printseq, String invoicecode, String invoiceno, String timeflag, String printtype) {
        Map<String, Object> showMap = new HashMap<>(8);
        showMap.put("eventKey", "updatePrint");
        // Any printseq other than "0" is shown as the current position, e.g. "2" shows that the
        // second invoice is being voided.
        showMap.put("printseq", "0".equals(printseq) ? ResManager.loadKDString("开始准备发票作废", "InvoiceAbolishPlugin_9", "imc-sim-formplugin") : String.format(ResManager.loadKDString("正在作废第%s张发票...", "InvoiceAbolishPlugin_10", "imc-sim-formplugin"), printseq));
        showMap.put("invoicecode", invoicecode);
        showMap.put("invoiceno", invoiceno);
        showMap.put("timeflag", timeflag);
        showMap.put("printtype", printtype);
        //添加时间戳随机参数
        showMap.put("time", System.currentTimeMillis());
        CustomControl printControl = getControl(COMPONENTFLEX);
        printControl.setData(showMap);
        // timeflag "0" marks the end of a run; removing the progress cache here makes the next
        // foreachData poll find it empty and call closeByErr.
        if ("0".equals(timeflag)) {
            CacheHelper.remove(IMC_SIM_ABOLISH_CACHE + getView().getPageId());
        }
    }

    private DynamicObject[] getDynamicObjectByKeys(FormShowParameter formShowParameter) {
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // keys holds primary keys from the caller; type selects the entity via
        // PrintInvoiceControl.getFormId.
        JSONArray arr = (JSONArray) customParams.get("keys");
        if ("sim_original_bill".equals(customParams.get("ParentForm"))) {
            // Setting the original-bill flag here, during afterCreateNewData, makes it available
            // to the later handlers of this page.
            getPageCache().put(PARENT_FORM, PARENT_FORM);
        }
        Object[] arrs = arr.toArray();
        String formId = PrintInvoiceControl.getFormId((String) customParams.get("type"));
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(formId);
        return BusinessDataServiceHelper.load(arrs, dataEntityType);
    }

    private void doInvoiceAbolish() {
        // The progress control is shown before validation, so a validation exception leaves it
        // visible.
        getView().setVisible(true, COMPONENTFLEX);
        Map<String, Object> customParams = PaperPrintHelper.getCustomParams(this);
        String pageType = (String) customParams.get("type");
        IDataModel model = getModel();
        EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
        JSONArray keys = new JSONArray();

        HashMap<String, String> reasonMap = new HashMap<>();
        HashMap<String, String> reasonOtherMap = new HashMap<>();
        boolean isReasonBlank = false;
        // Original-bill mode works on the selected rows only and needs at least one; the other
        // mode voids every row in the grid.
        if (!StringUtils.isEmpty(getPageCache().get(PARENT_FORM))) {
            List<String> statusList = Arrays.asList(BillStatusEnum.NO_APPROVAL_REQUIRED.getCode(), BillStatusEnum.AUDIT_SUCCESS.getCode());
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                throw new KDBizException(ResManager.loadKDString("请先选择需要作废的发票", "InvoiceAbolishPlugin_11", "imc-sim-formplugin"));
            }
            for (int rowIndex : rows) {
                checkInvalidData((String) model.getValue("invoicetype", rowIndex), (Date) model.getValue("issuetime", rowIndex), (String) model.getValue("invoicestatus", rowIndex));
                //origin ：来源于原始单据的发票 才校验
                if(!StringUtils.isEmpty(getPageCache().get(PARENT_FORM))) {
                    // 单据状态 为无需审批 或者 审核成功才能作废
                    String billStatus = (String) model.getValue("billstatus", rowIndex);
                    String reason = (String)getModel().getValue("reason", rowIndex);
                    // The reason "打印错误" lets a row through whatever its bill status; any other
                    // reason needs a bill status in statusList.
                    if (!"打印错误".equals(reason) && !statusList.contains(billStatus)) {
                        throw new KDBizException(ResManager.loadKDString("仅可对“无需审批”、“已审核”状态的发票进行作废操作", "InvoiceAbolishPlugin_12", "imc-sim-formplugin"));
                    }
                }
                keys.add(getModel().getValue("id", rowIndex));
                // Reason maps are keyed by the id as a string, matching the getPkValue() + ""
                // lookup in the worker.
                if (getModel().getValue(ITEM_REASON, rowIndex) != null) {
                    reasonMap.put(getModel().getValue("id", rowIndex) + "", getModel().getValue(ITEM_REASON, rowIndex) + "");
                }
                if (getModel().getValue(ITEM_OTHER_REASON, rowIndex) != null) {
                    reasonOtherMap.put(getModel().getValue("id", rowIndex) + "", getModel().getValue(ITEM_OTHER_REASON, rowIndex) + "");
                }
            }

        } else {
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            for(DynamicObject dataEntity : dataEntitys){
                checkInvalidData(dataEntity.getString("invoicetype"), dataEntity.getDate("issuetime"), dataEntity.getString("invoicestatus"));
                keys.add(dataEntity.get("id"));
                if (dataEntity.get(ITEM_REASON) != null) {
                    reasonMap.put(dataEntity.get("id") + "", dataEntity.get(ITEM_REASON)+ "");
                }else{
                    // isReasonBlank is set only in this branch, so the required-reason check below
                    // applies only outside original-bill mode.
                    isReasonBlank = true;
                }
                if (dataEntity.get(ITEM_OTHER_REASON) != null) {
                    reasonOtherMap.put(dataEntity.get("id") + "", dataEntity.get(ITEM_OTHER_REASON) + "");
                }
            }
        }
        String formId = PrintInvoiceControl.getFormId(pageType);
        // Invoices are reloaded from storage by id, so the worker uses stored values rather than
        // grid values.
        DynamicObject[] invoiceList = BusinessDataServiceHelper.load(keys.toArray(), EntityMetadataCache.getDataEntityType(formId));
        //作废权限校验
        for (DynamicObject invoice : invoiceList) {
            if("sim_vatinvoice_vehicles".equals(formId)) {
                PermissionHelper.checkPermission("sim", "sim_vatinvoice_vehicles", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")),
                        ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE);
            } else {
                PermissionHelper.checkPermission("sim", "sim_invoice_valid_list", DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")),
                        ImcPermItemEnum.INV_ABOLISH);
            }
        }
        // The first invoice's entity type decides isVatInvoice for the whole batch.
        boolean isVatInvoice = "sim_vatinvoice".equals(invoiceList[0].getDataEntityType().getName());
        // A VAT invoice flagged as electronic paper cannot be voided while any row lacks a reason.
        if ("sim_vatinvoice".equals(invoiceList[0].getDataEntityType().getName())
                && AllEleAuthHelper.isElePaper(invoiceList[0].getString("iselepaper")) && isReasonBlank) {
	    	throw new KDBizException(ResManager.loadKDString("数电纸票作废原因必填", "InvoiceAbolishPlugin_13", "imc-sim-formplugin"));
	    }
        if(isVatInvoice && BotpHelper.needCancelShowArTip(invoiceList)){
            getView().showTipNotification(BotpHelper.getArFiTip(),8000);
        }
        // Both caches for this page are cleared before a run, so polls never read a previous run's
        // progress or summary.
        String catchKey = IMC_SIM_ABOLISH_CACHE + getView().getPageId();
        String errCatchKey = IMC_SIM_ABOLISH_ERRMSG_CACHE + getView().getPageId();
        CacheHelper.remove(catchKey);
        CacheHelper.remove(errCatchKey);
        String invoiceType = invoiceList[0].getString("invoicetype");
        // When the first invoice is electronic paper or an all-electronic vehicle invoice and a
        // login is needed, the method returns before any invoice is locked or changed.
        if ((isVatInvoice && AllEleAuthHelper.isElePaper(invoiceList[0].getString("iselepaper")))
                || InvoiceUtils.isAllEVehicleInv(invoiceType)) {
            // 如果是数电或机动车需要在操作前校验是否需要登录
            HashMap<String, Object> param = Maps.newHashMap();
            param.put("salertaxno", invoiceList[0].getString("salertaxno"));
            boolean isNeedlogin = AllEleServiceHelper.isNeedLogin(this, param);
            LOGGER.info("是否进行了登录" + isNeedlogin);
            if (isNeedlogin) {
                return;
            }

        }
        // The request context is captured on the UI thread and copied into the worker, where
        // RequestContext.get() supplies the operator name for the void calls and status updates.
        RequestContext context = RequestContext.get();
        ThreadPools.executeOnce("for:paper-abolish", () -> {
            RequestContext.copyAndSet(context);
            int successFlag = 0;
            // The first progress update shows the first invoice before its lock is taken.
            setComponentDiv("1", invoiceList[0].getString("invoicecode"), invoiceList[0].getString("invoiceno"), "1", "发票作废");
            JSONObject jObject = JSONObject.parseObject("{}");
            JSONArray errMsgArray = JSONArray.parseArray("[]");
            boolean success = true;
            for (DynamicObject dynamicObject : invoiceList) {
                // A distributed lock per orderno is tried for up to 5 seconds; failing to get it
                // throws a MsgException, which the catch below turns into the end of the whole
                // run.
                try (DLock lock = DLock.create("imc_invalid_"+dynamicObject.getString("orderno"));){
                    boolean isGetLock = lock.tryLock(5 * 1000);
                    if (!isGetLock) {
                        throw new MsgException(ResManager.loadKDString("该发票正在作废中，请稍后再试", "InvoiceAbolishPlugin_15", "imc-sim-formplugin"));
                    }
                    // successFlag is the 1-based position of the invoice being processed, e.g. 3
                    // while the third invoice is voided, whether or not earlier ones succeeded.
                    successFlag++;
                    jObject.put("printseq", successFlag);
                    jObject.put("invoicecode", dynamicObject.getString("invoicecode"));
                    jObject.put("invoiceno", dynamicObject.getString("invoiceno"));
                    jObject.put("timeflag", "1");
                    jObject.put("printtype", "发票作废");
                    //存入缓存
                    CacheHelper.put(catchKey, jObject.toJSONString(), 600);
                    String invalidReason = reasonMap.get(dynamicObject.getPkValue() + "");
                    // "其他" is replaced by its free text when present; a missing free text keeps
                    // "其他" as the reason sent.
                    if ("其他".equals(invalidReason)) {
                        String other = reasonOtherMap.get(dynamicObject.getPkValue() + "");
                        if (!StringUtils.isEmpty(other)) {
                            invalidReason = other;
                        }
                    }
                    //先改成"作废中"
                    setNormal2Cancling(dynamicObject);
                    MsgResponse msgResponse = new MsgResponse();
                    //全电发票走全电作废接口
                    if((isVatInvoice && AllEleAuthHelper.isElePaper(dynamicObject.getString("iselepaper"))) || InvoiceUtils.isAllEVehicleInv(dynamicObject.getString("invoicetype"))){
                        msgResponse = AllEleServiceHelper.elePaperInvoiceAbolish(dynamicObject, invalidReason);
                    } else {
                        String issuesource = dynamicObject.getString("issuesource");
                        switch(issuesource){
                            // Issue source "3" counts as success without any external call.
                            case "3":
                                msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
                                break;
                            case "4":
                            case "6":
                            case "7":
                                HostModeInvoiceHelper.invoiceAbolish(dynamicObject, msgResponse);
                                break;
                            case "8":
                                BwServerInvoiceHelper.invoiceAbolish(dynamicObject, msgResponse);
                                break;
                            case "9":
                            case "10":
                            case "11":
                                LyServerInvoiceHelper.invoiceAbolish(dynamicObject, RequestContext.get().getUserName(), msgResponse);
                                break;
                            default:
                                // Other issue sources post to the component URL found by the jqbh
                                // value; errcode "6011" is treated as success, and any other code
                                // takes the description as the error.
                                String reqParam = makeInvAbolishComponentParams(dynamicObject).toJSONString();
                                String componentUrl = ComponentServiceHelper.getComponentRequestUrl(dynamicObject.getString("jqbh"));
                                LOGGER.info("发票作废调用http请求数据：" + reqParam);
                                JSONObject jsonObject;
                                // In unit tests the HTTP call is skipped and a "6011" reply is
                                // faked.
                                if(UnitTestHelper.isUnitTest()){
                                    jsonObject = new JSONObject();
                                    jsonObject.put("errcode", "6011");
                                }else{
                                    jsonObject = ComponentServiceHelper.doPost(componentUrl, reqParam);
                                }

                                LOGGER.info("发票作废调用http请求的返回数据：" + jsonObject);
                                if ("6011".equals(jsonObject.getString("errcode"))) {
                                    msgResponse.setErrorCode(ErrorType.SUCCESS.getCode());
                                } else {
                                    msgResponse.setErrorMsg(jsonObject.getString("description"));
                                }
                                break;
                        }

                    }
                    // On success the stored status and reason are updated; a failure only adds
                    // "invoice number: message" to errMsgArray, and the loop goes on.
                    if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
                        InvoiceCancelHelper.updateInvoiceAbolishStatus(dynamicObject, RequestContext.get().getUserName(), invalidReason, formId);
                    } else {
                        errMsgArray.add(String.format(ResManager.loadKDString("发票号码：%1$s:%2$s", "InvoiceAbolishPlugin_25", "imc-sim-formplugin"), dynamicObject.getString("invoiceno"), msgResponse.getErrorMsg()));
                    }

                } catch (Exception e) {
                    // Any exception ends the loop early, marks the progress finished and stores
                    // the message in the page cache; no summary is written, so closeByErr will
                    // show this error.
                    success = false;
                    jObject.put("timeflag", "0");
                    CacheHelper.put(catchKey, jObject.toJSONString(), 600);
                    LOGGER.error("componentInvoiceAbolishFailed ", e);
                    getPageCache().put("errorMsg", e instanceof MsgException ? ((MsgException) e).getErrorMsg() : e.getMessage());
                    break;
                }
            }
            if (success) {
                JSONObject objMsg = JSONObject.parseObject("{}");
                // success holds the full invoice count, failures included; e.g. three invoices
                // with one failure give success 3 and defeat 1.
                objMsg.put("success", invoiceList.length);
                objMsg.put("defeat", errMsgArray.size());
                objMsg.put("errmsg", errMsgArray);
                CacheHelper.put(errCatchKey, objMsg.toJSONString(), 600);
                // timeflag "0" tells the next poll that the run is over; the summary is cached
                // first so closeByErr can find it.
                jObject.put("timeflag", "0");
                //存入缓存
                CacheHelper.put(catchKey, jObject.toJSONString(), 600);
            }
        });
    }

    private void checkInvalidData(String invoiceType, Date issueTime, String invoiceStatus){
        // The first rule that fails throws a KDBizException: electronic invoices are rejected, and
        // so are invoices not issued this month.
        if(InvoiceUtils.isEtcInvoice(invoiceType)){
            throw new KDBizException(ResManager.loadKDString("只能对纸质发票进行作废操作，请重新选择","InvoiceAbolishPlugin_19", "imc-sim-formplugin"));
        }
        // Months are compared as yyyyMM strings, so an invoice issued on the last day of a month
        // cannot be voided on the first day of the next.
        if(!DateUtils.format(new Date(),"yyyyMM").equals(DateUtils.format(issueTime,"yyyyMM"))){
            throw new KDBizException(ResManager.loadKDString("只有当月的发票才允许作废，请重新选择","InvoiceAbolishPlugin_20", "imc-sim-formplugin"));
        }
        // Only status "0" and "7" pass, which the message names as normal and cancelling, so a run
        // that stopped midway can be retried.
        Set<String> invoiceStatusSet = Sets.newHashSet("0", "7");
        if(!invoiceStatusSet.contains(invoiceStatus)){
            throw new KDBizException(ResManager.loadKDString("只有发票状态为'正常'或者'作废中'的发票才允许作废，请重新选择","InvoiceAbolishPlugin_21", "imc-sim-formplugin"));
        }
    }

    /**
     * 发票作废前先将正常状态的发票改为"作废中"。
     */
    private void setNormal2Cancling(DynamicObject invoice){
        // Invoices that are not plainly normal, including ones already cancelling, are left
        // untouched and not saved again.
        if(!InvoiceStatus.isAbsoluteNormal(invoice.getString("invoicestatus"))){
            return;
        }
        //更新发票状态为“作废中”
        invoice.set("invoicestatus", "7");
        ImcSaveServiceHelper.update(invoice);
    }

    private JSONObject makeInvAbolishComponentParams(DynamicObject dObject) {
        JSONObject result = JSONObject.parseObject("{}");
        JSONObject param = JSONObject.parseObject("{}");
        // The request wraps the invoice fields in sjd under an operation type czlx; hxbzdh is sent
        // only for sim_vatinvoice entities, as an empty string when terminalno is blank.
        result.put("czlx", "6");
        if("sim_vatinvoice".equals(dObject.getDynamicObjectType().getName())) {
            result.put("hxbzdh", StringUtils.isEmpty(dObject.getString("terminalno")) ? "" : dObject.getString("terminalno"));
        }
        // kpzl maps the invoice type to its code with InvoiceType.getTypeCodeHx; zfr is the
        // current operator.
        param.put("kpzl", InvoiceType.getTypeCodeHx(dObject.getString("invoicetype")));
        param.put("fpdm", dObject.getString("invoicecode"));
        param.put("fphm", dObject.getString("invoiceno"));
        param.put("zfr", RequestContext.get().getUserName());
        result.put("sjd", param);
        return result;
    }

    @Override
    public void customEvent(CustomEventArgs e){
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        String catchKey = IMC_SIM_ABOLISH_CACHE + getView().getPageId();
        switch (eventName){
            // On each poll, cached progress with non-blank args refreshes the control; an empty
            // cache means the run ended or was cleared, so the dialog closes or reports an error.
            case "foreachData":
                String data = CacheHelper.get(catchKey);
                if(StringUtils.isNotBlank(data)){
                    JSONObject dObject = JSONObject.parseObject(data);
                    if(StringUtils.isNotBlank(args)){
                        setComponentDiv(dObject.getString("printseq"), dObject.getString("invoicecode"), dObject.getString("invoiceno"), dObject.getString("timeflag"),dObject.getString("printtype"));
                    }
                }else{
                    closeByErr();
                }
                break;
            case "closePrint":
                // While progress exists, closing is refused unless abolishflag is "1", which
                // closeByErr sets after a failed run; the last progress is then redrawn and the
                // flag reset to "0".
                if(StringUtils.isNotBlank(CacheHelper.get(catchKey))) {
                    if (getModel().getValue("abolishflag").toString().equals("1")) {
                        JSONObject dObject = JSONObject.parseObject(CacheHelper.get(catchKey));
                        setComponentDiv(dObject.getString("printseq"), dObject.getString("invoicecode"), dObject.getString("invoiceno"), dObject.getString("timeflag"), dObject.getString("printtype"));
                        getModel().setValue("abolishflag", "0");
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("发票作废执行中，请勿强行关闭", "InvoiceAbolishPlugin_22", "imc-sim-formplugin"));
                    }
                }else {
                    // With no progress cached, "finish" goes to closeByErr and "close" only hides
                    // the control; other args do nothing.
                    if (args.equals("finish")) {
                        closeByErr();
                    }else if(args.equals("close")){
                        getView().setVisible(false, COMPONENTFLEX);
                    }
                }
                break;
        }
    }

    private void closeByErr(){
        getView().setVisible(false, COMPONENTFLEX);
        String errCatchKey = IMC_SIM_ABOLISH_ERRMSG_CACHE + getView().getPageId();
        // A summary means the worker finished its loop: it is removed, returned to the parent with
        // success, defeat and errmsg as strings, and the dialog closes.
        if(CacheHelper.get(errCatchKey) != null){
            JSONObject result = JSONObject.parseObject(CacheHelper.get(errCatchKey));
            result.put("success", result.getString("success"));
            result.put("defeat", result.getString("defeat"));
            result.put("errmsg", result.getString("errmsg"));
            CacheHelper.remove(errCatchKey);
            getView().returnDataToParent(result);
            getView().close();
        } else {
            // Without a summary the error saved by the worker is shown, and abolishflag "1" lets
            // the next closePrint event redraw the progress control.
            getModel().setValue("abolishflag", "1");
            getView().showErrorNotification(String.format(ResManager.loadKDString("发票作废执行失败，请重试 %s","InvoiceAbolishPlugin_26", "imc-sim-formplugin"),getPageCache().get("errorMsg")));
        }
    }

}
