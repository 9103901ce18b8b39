/*
 * Drives the entry form for a red confirmation bill. When opened with a source invoice id, it
 * fills the bill from that invoice and locks item columns according to the red reason. Edits to
 * item amounts, prices, quantity, tax and tax rate are passed to RedConfirmBillAddControl, except
 * tax, which is recalculated here. The submit, confirm and red buttons first pass a risk-control
 * check, and submit also saves and checks login before it proceeds. The page cache links the
 * steps: "org" is written at creation and read at bind time, "save" marks a save started by
 * submit, and "cancelOrRedArInvoiceBillPks" carries the red-issue result across a confirmation
 * dialog.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.bdm.file.util.Handle;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.RimLqptQueryHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.helper.RimInvoiceHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.AllESpecialTypeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillAddControl;
import kd.imc.sim.formplugin.redconfirm.control.RedConfirmBillIssueControl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Registers itself as both the before and after F7 listener on the goodsid and taxratecodeid
 * controls, so the two F7 handlers below serve both fields.
 */
public class RedConfirmBillAddPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
        BeforeF7SelectListener {
    /**
     * Custom parameter naming the entity the source invoice is loaded from; when absent it
     * defaults to "sim_vatinvoice".
     */
    private static final String BILL_KEY = "billKey";
    private static final String BTN_ADDROW = "addrow";
    private static final String EDIT_TAX = "edittax";
    private static final String BTN_SUBMIT = "btn_submit";
    /**
     * Default item columns locked on a bill built from an invoice when the red reason matches none
     * of the three reasons checked in afterBindData.
     */
    private static final String[] ITEM_DISABLE_KEY = {"num", "taxamount"};

    private static final Log LOGGER = LogFactory.getLog(RedConfirmBillAddPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        // Applicant and red reason are copied before the invoice id is checked, so a bill opened
        // without a source invoice still gets them.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object applicant = customParams.get("applicant");
        this.getModel().setValue("applicant",applicant);
        Object redReason = customParams.get("redreason");
        this.getModel().setValue("redreason",redReason);
        String invoiceIdStr = (String) customParams.get("id");
        if (StringUtils.isBlank(invoiceIdStr)) {
            return;
        }
        // A non-numeric id makes Long.parseLong throw; an id of 0 counts as no source invoice, as
        // a blank one does.
        long invoiceId = Long.parseLong(invoiceIdStr);
        if (0 == invoiceId) {
            return;
        }

        // 从发票中带出来数据
        String billKey = (String)customParams.getOrDefault(BILL_KEY, "sim_vatinvoice");
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(invoiceId, billKey);

        // Any bill key other than "sim_vatinvoice" is first converted through
        // RimInvoiceHelper.createInvoiceByRim, and the initializer then receives the converted
        // object.
        if (!"sim_vatinvoice".equals(billKey)) {
            invoice = RimInvoiceHelper.createInvoiceByRim(invoice);
        }
        RedConfirmBillHelper.initRedConfirmBillFromInvoice(this,invoice, billKey);
        // For these converted invoices the tax column is disabled on every item row.
        if (!"sim_vatinvoice".equals(billKey)) {
            // 含税模式
            setItemTaxEnable(false);
        }

        //公司不为空，设置默认
        String orgId = (String) customParams.get("org");
        if (StringUtils.isNotBlank(orgId)) {
            // The org is only stored here; afterBindData reads this cache key and writes it into
            // org, useorg and createorg.
            this.getPageCache().put("org", orgId);
        }

        // Must run after initRedConfirmBillFromInvoice, because it reads the original invoice
        // type, number, code, issue time and tax numbers from the model.
        this.queryLqOriginalInvoiceIssueTime();
    }

    /**
     * 原蓝票开票时间的时分秒为0时，通过乐企渠道查询并回填开票时间
     */
    private void queryLqOriginalInvoiceIssueTime() {
        // Every exception is caught and only logged at info level, so a failed lookup leaves the
        // issue time as it was and does not stop the form from opening.
        try {
            String accountingQuery = ImcConfigUtil.getValue("bdm_lqpt", "open_rim_invoice_account_query");
            // The lookup is switched on only when the config value is exactly "1"; a missing or
            // other value returns at once.
            if (!"1".equals(accountingQuery)) {
                return;
            }
            String originalInvoiceType = (String) this.getModel().getValue("originalinvoicetype");
            if (StringUtils.isBlank(originalInvoiceType)) {
                return;
            }
            if (InvoiceUtils.isAllEInvoice(originalInvoiceType)) {
                return;
            }
            Date originalIssueTime = (Date) this.getModel().getValue("originalissuetime");
            if (originalIssueTime == null) {
                return;
            }
            // Only an issue time whose time of day is exactly midnight is looked up: 00:00:00
            // formats as "000000" and goes on, while 09:15:30 gives "091530" and returns.
            String hhmmss = DateUtils.format(originalIssueTime, "HHmmss");
            if (!"000000".equals(hhmmss)) {
                return;
            }
            String taxNo = (String) this.getModel().getValue("salertaxno");//销方为本公司，取销方识别码
            // Uses the seller tax number by default; enteridentity "1" switches to the buyer tax
            // number for the channel check and the query.
            if ("1".equals(this.getModel().getValue("enteridentity"))) {
                taxNo = (String) this.getModel().getValue("buyertaxno");
            }
            if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                return;
            }
            InvoiceStatusQueryResponse statusQueryResponse = new RimLqptQueryHelper()
                    .invoiceAccountingQuery(taxNo, originalInvoiceType,
                            (String) this.getModel().getValue("originalinvoicecode"),
                            (String) this.getModel().getValue("originalinvoiceno"),
                            originalIssueTime);
            // The stored time is replaced only when the response carries a non-null kprq.
            if (statusQueryResponse.getKprq() != null) {
                this.getModel().setValue("originalissuetime", statusQueryResponse.getKprq());
            }

        } catch (Exception e) {
            LOGGER.info("税控票设置原蓝票日期失败"+e.getMessage());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Reads the org saved by afterCreateNewData; a non-numeric value makes Long.parseLong
        // throw.
        String orgStr = this.getPageCache().get("org");
        if(StringUtils.isNotBlank(orgStr)){
            long orgId = Long.parseLong(orgStr);
            this.getModel().setValue("org", orgId);
            this.getModel().setValue("useorg", orgId);
            this.getModel().setValue("createorg", orgId);
        }

        AllESpecialTypeControl.showOrHideFields(this, true);
        AllESpecialTypeControl.dealShowOrHideSpecailAreaMethod(this);

        //初始化后的赋值不算作用户修改
        this.getModel().setDataChanged(false);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String invoiceIdStr = (String) formShowParameter.getCustomParam("id");

        // Uses the same condition as afterCreateNewData, a non-empty and non-zero id, so columns
        // are locked only on bills built from an invoice.
        if (StringUtils.isNotEmpty(invoiceIdStr)) {
            long invoiceId = Long.parseLong(invoiceIdStr);
            if (0 != invoiceId) {
                // 根据红冲原因锁定明细的字段
                Object redReason = this.getModel().getValue("redreason");
                // Trace of the choice: sales return locks only taxamount; service cut passes null,
                // so only the zero-quantity rule applies; sales discount locks num; any other
                // reason locks both num and taxamount.
                String[] disableKey = ITEM_DISABLE_KEY;
                if (RedConfirmBillRedReasonEnum.SALES_RETURN.getCode().equals(redReason)) {
                    // 销售退回
                    disableKey = new String[]{"taxamount"};
                } else if (RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redReason)) {
                    // 服务中止
                    disableKey = null;
                } else if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
                    // 销售折让
                    disableKey = new String[]{"num"};
                }
                setItemValueAndDisable(disableKey);
            }
        }
        Object applicant = this.getModel().getValue("applicant");
        //销方为本公司（商品和服务税收分类编码）
        if ("1".equals(applicant + "")) {
            setItemZZSTSGKEnable();
        }
        Object uploadStatus = this.getModel().getValue("uploadstatus");
        // An uploadstatus of "1" hides the submit button.
        boolean uploadFlag = "1".equals(uploadStatus);
        this.getView().setVisible(!uploadFlag, BTN_SUBMIT);

        //税号
        String taxNo = (String) this.getModel().getValue("salertaxno");
        // Once the bill is uploaded, the seller tax number is kept whatever enteridentity says.
        if(!uploadFlag){
            //只有未上传才需要切换税号
            if ("1".equals(this.getModel().getValue("enteridentity"))) {
                taxNo = (String) this.getModel().getValue("buyertaxno");
            }
        }
        // For a tax number on this channel the account field is hidden, and the method returns
        // before the account dropdown is filled.
        if(EnterpriseHelper.isLqptChannel(taxNo)){
            this.getView().setVisible(Boolean.FALSE, "account");
            return;
        }
        this.getView().setVisible(Boolean.TRUE, "account");
        //根据税号获取账号
        DynamicObject accountObj = AllEleAuthHelper.getAccountByTaxNo(taxNo);
        // The map half of the returned pair becomes the option list of the account dropdown.
        Pair<String, Map<String, String>> accountList = AllEleAuthHelper.getAccountList(accountObj, true);
        ViewUtil.setDropDownViewData(this,"account",accountList.getValue());
        //优先传的上送账号
        String account = (String) getView().getFormShowParameter().getCustomParam("account");
        // An account passed in the show parameters overrides the default selection.
        if (StringUtils.isNotBlank(account)) {
            this.getModel().setValue("account", account);
        }
    }

    /**
     * Applies the locks chosen in afterBindData to every item row, and also disables num on any
     * row whose quantity is null or zero, even when disableKey is null.
     */
    private void setItemValueAndDisable(String[] disableKey) {
        boolean emptyFlag = false;
        Object redReason = this.getModel().getValue("redreason");
        // Under sales discount, quantity and both unit prices are blanked on every row before the
        // zero-quantity check runs.
        if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
            // 销售折让
            emptyFlag = true;
        }
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            DynamicObject itemObject = (DynamicObject) itemList.get(i);
            // 销售折让
            if (emptyFlag) {
                itemObject.set("num", "");
                itemObject.set("unitprice", "");
                itemObject.set("taxunitprice", "");
            }
            if (MathUtils.isNullOrZero(itemObject.getBigDecimal("num"))) {
                this.getView().setEnable(Boolean.FALSE, i, "num");
            }
            if (null != disableKey) {
                this.getView().setEnable(Boolean.FALSE, i, disableKey);
            }
        }
        // Writes the edited collection back and refreshes the grid so the blanked values show on
        // screen.
        this.getModel().setValue("items", itemList);
        this.getView().updateView("items");
    }

    @Override
    public void registerListener(EventObject e) {
        // Item click listeners go on both toolbars, plain click listeners on goodscode and
        // goodsname, and F7 listeners on goodsid and taxratecodeid.
        addItemClickListeners("tbmain","advcontoolbarap");
        addClickListeners("goodscode","goodsname");
        addF7SelectListener("goodsid", "taxratecodeid");
    }

    /**
     * Keys with no matching control in the view are skipped by the null check.
     */
    private void addF7SelectListener(String ... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The edittax toolbar item enables the tax column on every item row.
        if (EDIT_TAX.equals(itemKey)) {
            setItemTaxEnable(true);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // For submit, confirm and red, the risk check gets the callback key "risk_control_check_"
        // plus the button key; confirmCallBack later removes that prefix to rerun the same button.
        if (BTN_SUBMIT.equals(itemKey) || "btn_confirm".equals(itemKey) || "btn_red".equals(itemKey)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            List<DynamicObject> list = Collections.singletonList(dataEntity);
            String callbackKey = "risk_control_check_" + itemKey;
            RiskControlRecordConstant.ExecuteActionEnum executeAction = RiskControlRecordConstant.ExecuteActionEnum
                    .getExecuteActionEnumByButtonKey(itemKey);
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(list,
                    "sim_red_confirm_bill",
                    executeAction,
                    this,
                    callbackKey);
            // A true result from the risk check cancels the click, and the button is resumed only
            // through confirmCallBack.
            if (antiReplayControlFlag) {
                evt.setCancel(true);
                return;
            }
        }
        // Only btn_submit goes on to the save and login checks below.
        if (!BTN_SUBMIT.equals(evt.getItemKey())) {
            return;
        }
        switch (itemKey) {
            case EDIT_TAX:
                setItemTaxEnable(true);
                break;
            case BTN_SUBMIT:
                submitRedConfirm(evt);
                break;
            case BTN_ADDROW:
            default:
                break;
        }
    }

    /**
     * Toggles the tax column row by row; it is called with false after a successful save or submit
     * and for converted invoices, and with true from edittax.
     */
    private void setItemTaxEnable(boolean editAble) {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            this.getView().setEnable(editAble, i, "tax");
        }
    }



    /**
     * Disables zzstsgl on every row, then enables it again only where rowtype is non-empty and not
     * "1", zzstsgl is empty, and taxpremark is "1".
     */
    private void setItemZZSTSGKEnable() {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("items");
        for (int i = 0; i < itemList.size(); i++) {
            this.getView().setEnable(Boolean.FALSE, i, "zzstsgl");
            if(!Handle.isEmpty(itemList.get(i).getString("rowtype"))&&
                    !"1".equals(itemList.get(i).getString("rowtype"))&&
                    !Handle.isNotEmpty(itemList.get(i).getString("zzstsgl"))&&
                    !Handle.isEmpty(itemList.get(i).getString("taxpremark"))&&
                    "1".equals(itemList.get(i).getString("taxpremark"))){
                this.getView().setEnable(Boolean.TRUE, i, "zzstsgl");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        EntryGrid entryGrid = this.getView().getControl("items");
        int[] rows = entryGrid.getSelectRows();
        // Only the first entry of the change set is handled; a negative row index, as for a header
        // field, falls back to the first selected grid row.
        int editIndex = e.getChangeSet()[0].getRowIndex();
        if (editIndex < 0 && rows.length > 0) {
            editIndex = rows[0];
        }
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (name) {
            // New and old values are cast to BigDecimal for the numeric item columns, so each
            // handler receives both to restore or compare.
            case "num":
                RedConfirmBillAddControl.editNum(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "amount":
                RedConfirmBillAddControl.editAmount(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "unitprice":
                RedConfirmBillAddControl.editUnitPrice(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxunitprice":
                RedConfirmBillAddControl.editTaxUnitPrice(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxamount":
                RedConfirmBillAddControl.editTaxAmount(this, editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "tax":
                this.editTax(editIndex, (BigDecimal) newValue, (BigDecimal) oldValue);
                break;
            case "taxrate":
                RedConfirmBillAddControl.editTaxRate(this, editIndex, (String) newValue);
                break;
            // The invoice type is copied into originalinvoicetype, and iselepaper is set to "1"
            // for paper types and "0" for any other.
            case "invoicetype":
                this.getModel().setValue("originalinvoicetype", newValue);
                if (InvoiceUtils.isPaperInvoice((String) newValue)){
                    this.getModel().setValue("iselepaper","1");
                }else {
                    this.getModel().setValue("iselepaper","0");
                }
                break;
            default:break;
        }
    }

    private void editTax(int editIndex, BigDecimal newTax, BigDecimal oldTax) {
        // Init mode is on while tax is reverted or amount is set, so these writes do not start
        // another round of propertyChanged.
        this.getModel().beginInit();
        try {
            // A positive tax is rejected and the old value is put back; zero and negative values
            // pass.
            if (BigDecimalUtil.greaterZero(newTax)) {
                this.getView().showTipNotification(ResManager.loadKDString("明细税额不能大于0", "RedConfirmBillAddPlugin_2", "imc-sim-formplugin", new Object[0]), 3000);
                this.getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            BigDecimal itemTaxAmount = (BigDecimal)this.getModel().getValue("taxamount", editIndex);
            // Example: tax-inclusive amount -113 with new tax -15 passes, since 113 >= 15, and
            // gives amount -113 - (-15) = -98; a tax of -120 would be rejected and reverted.
            if (itemTaxAmount.abs().compareTo(newTax.abs()) < 0) {
                this.getView().showTipNotification(ResManager.loadKDString("明细税额绝对值不能大于含税金额绝对值", "RedConfirmBillAddPlugin_3", "imc-sim-formplugin", new Object[0]), 3000);
                this.getModel().setValue("tax", oldTax, editIndex);
                return;
            }
            BigDecimal itemAmount = itemTaxAmount.subtract(newTax); //含税金额 - 税额 = 金额
            this.getModel().setValue("amount", itemAmount, editIndex);
        } finally {
            // The finally block ends init mode even on the early returns above.
            this.getModel().endInit();
        }
        // These run only on the accepted path, because the returns inside try leave the method
        // right after the finally block.
        RedConfirmBillAddControl.updateField(this, editIndex, null);
        RedConfirmBillAddControl.countHeadAmount(this);
    }

    /**
     * 提交审核
     *
     * @param evt 按钮点击前事件
     */
    private void submitRedConfirm(BeforeItemClickEvent evt) {
        //基础校验
        this.getPageCache().put("save", "save");
        // The "save" marker is set just for this call, so afterDoOperation can tell that this save
        // came from submit, hide its message and skip the refresh.
        OperationResult operationResult = this.getView().invokeOperation("save", OperateOption.create());
        this.getPageCache().remove("save");
        // A failed save shows its error and cancels the submit click.
        if (!operationResult.isSuccess()) {
            this.getView().showErrorNotification(OperationConstant.getErrorMsg(operationResult));
            evt.setCancel(true);
            return;
        }
        //校验登录信息
        Map<String, Object> params = new HashMap<>(4);
        String taxNo;
        //判断销方是否是企业
        if("2".equals(this.getModel().getValue("applicant"))){
            taxNo = (String) this.getModel().getValue("salertaxno");
        }else{
            taxNo = (String) this.getModel().getValue("buyertaxno");
        }
        params.put("salertaxno", taxNo);
        params.put("account", this.getModel().getValue("account"));

        // When login is needed the click is cancelled; closedCallBack runs btn_submit again once
        // the login form returns data.
        if (AllEleServiceHelper.isNeedLogin(this, params)) {
            evt.setCancel(true);
        }
    }

    /**
     * 操作前
     * @param args 参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (!"save".equals(operateKey)) {
            // For btn_red, the createorg id is passed to the operation as the string option
            // variable "org"; other non-save operations pass unchanged.
            if ("btn_red".equals(operateKey)) {
                operate.getOption().setVariableValue("org", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("createorg"))));
            }
            return;
        }
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        String billNo = dynamicObject.getString("orderno");
        DynamicObjectCollection itemObjectCollection = dynamicObject.getDynamicObjectCollection("items");
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("travelers");
        // On save, the traveler and item checks run in turn, and any exception they throw is
        // rethrown as KDBizException with the same message, which stops the save.
        try{
            //校验差旅费明细和非差旅费明细的限制
            InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo, itemObjectCollection, dynamicObjectCollection);
            //校验交通工具类型维护
            InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        switch (args.getOperateKey()) {
            case "btn_submit":
                // The form refreshes after every submit, successful or not; the tax column is
                // locked only on success.
                this.getView().invokeOperation("refresh");
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "save":
                //提交前触发的保存不显示保存提示
                if (StringUtils.isNotBlank(this.getPageCache().get("save"))) {
                    args.getOperationResult().setShowMessage(false);
                } else {
                    this.getView().invokeOperation("refresh");
                }
                if (args.getOperationResult().isSuccess()) {
                    setItemTaxEnable(false);
                }
                break;
            case "btn_red":
                OperationResult operationResult = args.getOperationResult();
                // The default message is suppressed; a failure shows its error as a tip and ends
                // here.
                operationResult.setShowMessage(false);
                if (!operationResult.isSuccess()) {
                    this.getView().showTipNotification(OperationConstant.getErrorMsg(operationResult));
                    return;
                }
                String message = operationResult.getMessage();
                // On success, the operation message is parsed as JSON, and the operation key and
                // successful primary keys are added before it is passed on.
                JSONObject json = JSONObject.parseObject(message);
                //记录单据 Ids
                json.put("operateKey", args.getOperateKey());
                json.put("pkIds", operationResult.getSuccessPkIds());
                // When the result reports linked receivables, the JSON waits in the page cache
                // while the user confirms; confirmCallBack with "cancelOrRedArInvoice" reads it
                // back and continues the issue.
                if (json.containsKey("cancelOrRedArInvoiceBillPks")) {
                    getPageCache().put("cancelOrRedArInvoiceBillPks", json.toJSONString());
                    ViewUtil.openNormalConfirm(this, ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？",
                            "RedConfirmBillListPlugin_55", "imc-sim-formplugin", new Object[0]), "cancelOrRedArInvoice");
                    return;
                }
                RedConfirmBillIssueControl redConfirmBillIssueControl = new RedConfirmBillIssueControl();
                redConfirmBillIssueControl.handlerRedConfirmIssue(this,json);
                break;
            case "deleteentry":
                // 需要重新计算金额
                RedConfirmBillAddControl.countHeadAmount(this);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Returning from the login form with data runs submit again; this check comes before the
        // null return below.
        if ("bdm_tax_login".equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            this.getView().invokeOperation(BTN_SUBMIT);
        }
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        // Return data from this action id is cast to JSONObject and handed to executeBatchRed.
        if ("sim_red_coinfirm_account".equals(closedCallBackEvent.getActionId())) {
            JSONObject json = (JSONObject) closedCallBackEvent.getReturnData();
            RedConfirmBillIssueControl redConfirmBillIssueControl = new RedConfirmBillIssueControl();
            redConfirmBillIssueControl.executeBatchRed(this, json);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        EntryGrid grid = this.getControl("items");
        // With no selected row there is no row to write to, so nothing is done.
        if (grid.getSelectRows().length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];
        switch (key) {
            case "goodsid":
                RedConfirmBillAddControl.editGoodsId(this, event, selectRow);
                break;
            case "taxratecodeid":
                //同步相关开票项目编号
                DynamicObject taxCode = (DynamicObject) this.getModel().getValue("taxratecodeid", selectRow);
                // Copies the mergecode of the chosen tax rate code into goodscode on the same row.
                this.getModel().setValue("goodscode",taxCode.get("mergecode"), selectRow);
                break;
            default:
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((Control) e.getSource()).getKey();
        if ("goodsid".equals(key)) {
            // Goods selection is blocked until the hsbz flag holds a non-blank value.
            if(StringUtils.isBlank((String) this.getModel().getValue("hsbz"))){
                this.getView().showTipNotification(ResManager.loadKDString("请先设置含税标志", "RedConfirmBillAddPlugin_4", "imc-sim-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }

	@Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // A cancelled dialog does nothing, whichever callback it belongs to.
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        // defaultString turns a null callback id into "", so the startsWith check cannot throw.
        String callBackId = StringUtils.defaultString(messageBoxClosedEvent.getCallBackId());
        if (callBackId.startsWith("risk_control_check_")) {
            // 风控处理通过后调用操作,由"risk_control_check_xxx" 获取"xxx"操作key 值
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            // 处理防重表记录
            BillRiskControlService.unlockRiskRecord(this);
            // A synthetic click event runs beforeItemClick again, including the save and login
            // steps for btn_submit, and the operation is invoked only if nothing cancels it.
            BeforeItemClickEvent evt = new BeforeItemClickEvent(new Object(), key, key);
            this.beforeItemClick(evt);
            if (!evt.isCancel()) {
                this.getView().invokeOperation(key);
            }
        } else if ("cancelOrRedArInvoice".equals(callBackId)) {
            new RedConfirmBillIssueControl()
                    .handlerRedConfirmIssue(this, JSONObject.parseObject(getPageCache().get("cancelOrRedArInvoiceBillPks")));
        }
    }


}
