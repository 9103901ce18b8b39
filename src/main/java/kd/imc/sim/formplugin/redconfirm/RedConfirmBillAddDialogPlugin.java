/*
 * Drives a dialog where the user picks an organization, the applicant side, an original invoice
 * type and the original blue invoice, then checks that invoice and hands the choice back to the
 * calling form. Clicking the invoice number or code field opens a list page: the input invoice
 * pool when applicant is "1", the sales invoice list otherwise. closedCallBack copies the picked
 * row's code and number back into the fields. On OK, checkOriInvoice loads and checks the invoice
 * and stores its primary key and form id in the page cache, and goAddRedConfirmBill reads them
 * from there to build the data returned to the parent.
 */
package kd.imc.sim.formplugin.redconfirm;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 新建红字确认单对话框插件
 */
public class RedConfirmBillAddDialogPlugin extends AbstractFormPlugin {

    /**
     * Applicant value that sends lookups and list pages to the input pool forms; any other value,
     * including null, uses sim_vatinvoice.
     */
    private static final String BUYER_APPLY = "1";
    /**
     * Form ids of the three input pool bills; closedCallBack also matches them as action ids when
     * a picker list closes.
     */
    private static final String electric_billKey = "rim_inv_electric";
    private static final String special_billKey = "rim_inv_special";
    private static final String ordinary_billKey = "rim_inv_ordinary";

    @Override
    public void afterCreateNewData(EventObject e) {
        // With an invoice passed in "data", the dialog is pre-filled and locked to that invoice's
        // number, type and org; without one, only the org passed in "org" is set.
        JSONObject invoice = (JSONObject) this.getView().getFormShowParameter().getCustomParam("data");
        this.getView().setVisible(false, "accountflex");
        if (invoice != null) {
            this.getModel().setValue("originalinvoiceno", invoice.getString("invoiceno"));
            this.getModel().setValue("originalinvoicetype", invoice.getString("invoicetype"));
            this.getView().setVisible(false, "originalinvoicetype", "originalinvoicecode");
            this.getView().setEnable(false, "originalinvoiceno", "applicant", "originalinvoicetype", "org");
            // orgid arrives as a nested JSON object, so only its id is written to the org field.
            JSONObject org = (JSONObject) invoice.get("orgid");
            if (Objects.nonNull(org)) {
                this.getModel().setValue("org", org.get("id"));
            }
        } else {
            this.getModel().setValue("org", this.getView().getFormShowParameter().getCustomParam("org"));
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object org = this.getModel().getValue("org");
        if (org != null) {
            // The account dropdown is filled from the sales tax number of the chosen org; with no
            // org the lookup is skipped.
            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
            SelectDeviceUtil.setAccount(this, saleInfo.getSaleTaxNo());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners("btnok");
        // The number and code text fields get click listeners so a click opens the picker list
        // through click().
        TextEdit invoiceNoEdit = (TextEdit) this.getView().getControl("originalinvoiceno");
        invoiceNoEdit.addClickListener(this);
        TextEdit invoiceCodeEdit = (TextEdit) this.getView().getControl("originalinvoicecode");
        invoiceCodeEdit.addClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "originalinvoicetype":
            case "applicant":
                // Both fields are cleared because a number picked from one source form would be
                // looked up in a different form after the applicant or type changes.
                this.getModel().setValue("originalinvoiceno", null);
                this.getModel().setValue("originalinvoicecode", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            case "originalinvoicecode":
            case "originalinvoiceno":
                openVatInvoiceListView();
                break;
            case "btnok":
                goAddRedConfirmBill();
                break;
            default:
                break;
        }
    }

    /**
     * Checks run in order: org, invoice number, the invoice itself, red reason, then permission;
     * checkOriInvoice must run before the page cache reads below, since it is what stores id and
     * billKey.
     */
    private void goAddRedConfirmBill() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("组织不能为空", "RedConfirmBillAddDialogPlugin_0", "imc-sim-formplugin"));
        }
        String originalInvoiceNo = (String) this.getModel().getValue("originalinvoiceno");
        if (StringUtils.isBlank(originalInvoiceNo)) {
            this.getView().showErrorNotification(ResManager.loadKDString("对应蓝票号码不能为空", "RedConfirmBillAddDialogPlugin_1", "imc-sim-formplugin"));
            return;
        }
        String originalInvoiceCode = (String) this.getModel().getValue("originalinvoicecode");
        // Throws KDBizException on any failed check, which ends the OK action before anything is
        // returned or the dialog closes.
        checkOriInvoice(originalInvoiceCode, originalInvoiceNo);

        String redReason = (String) this.getModel().getValue("redreason");
        if (StringUtils.isBlank(redReason)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择红冲原因", "RedConfirmBillAddDialogPlugin_2", "imc-sim-formplugin"));
            return;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        // Permission is checked for the chosen org against the new-item permission of
        // sim_red_confirm_bill.
        PermissionHelper.checkPermission("sim", "sim_red_confirm_bill", orgId, ImcPermItemEnum.ITEM_NEW);
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.put("applicant", this.getModel().getValue("applicant"));
        returnData.put("org", String.valueOf(orgId));
        String pk = this.getPageCache().get("id");
        if (StringUtils.isBlank(pk)) {
            // 新增
            returnData.put("id", "0");
        } else {
            returnData.put("id", pk);
        }
        returnData.put("billKey", this.getPageCache().get("billKey"));
        returnData.put("redreason", this.getModel().getValue("redreason"));
        returnData.put("account", this.getModel().getValue("account"));
        // The parent receives applicant, the org id as text, the invoice id and its form id, the
        // red reason and the account; the dialog then closes.
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

    /**
     * Loads the original invoice from the form that matches the applicant, checks it and caches
     * its primary key and form id for goAddRedConfirmBill.
     */
    private void checkOriInvoice(String originalInvoiceCode, String oriInvoiceNo) {
        Object applicant = this.getModel().getValue("applicant");
        if (BUYER_APPLY.equals(applicant)) {
            // 进项票池发票
            String billKey = getRimBillFormId();
            QFilter filter = new QFilter("invoice_no", "=", oriInvoiceNo);
            // Special and ordinary forms also match on invoice code; the electric form is matched
            // on the number alone.
            if (billKey.equals(special_billKey) || billKey.equals(ordinary_billKey)) {
                filter.and("invoice_code", "=", originalInvoiceCode);
            }
            DynamicObject rimInvoice = BusinessDataServiceHelper.loadSingle(billKey, PropertieUtil.getAllPropertiesSplitByComma(billKey), filter.toArray());
            if (rimInvoice == null) {
                throw new KDBizException(ResManager.loadKDString("进项票池未查询到该发票",
                        "RedConfirmBillAddDialogPlugin_3", "imc-sim-formplugin"));
            }
            // 只能选择蓝字发票
            Object type = rimInvoice.get("type");
            // type and invoice_status must both be "0" and the buyer tax number must match, the
            // same three conditions getRimCommonFilter puts on the picker list.
            if (!"0".equals(type)) {
                throw new KDBizException(ResManager.loadKDString("进项票池中该发票非蓝字发票",
                        "RedConfirmBillAddDialogPlugin_4", "imc-sim-formplugin"));
            }

            if (!"0".equals(rimInvoice.get("invoice_status"))) {
                throw new KDBizException(ResManager.loadKDString("进项票池中该发票状态不是正常状态",
                        "RedConfirmBillAddDialogPlugin_5", "imc-sim-formplugin"));
            }

            SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")));
            String taxNo = saleInfo.getSaleTaxNo();
            // The org's sales tax number is compared against the invoice's buyer tax number.
            if (!taxNo.equals(rimInvoice.get("buyer_tax_no"))) {
                throw new KDBizException(ResManager.loadKDString("进项票池中该发票购方税号和所选组织税号不一致",
                        "RedConfirmBillAddDialogPlugin_6", "imc-sim-formplugin"));
            }
            // Cached so goAddRedConfirmBill can return the id and form id to the parent.
            this.getPageCache().put("id", rimInvoice.getPkValue().toString());
            this.getPageCache().put("billKey", billKey);
        } else {
            // 销方管理发票
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(originalInvoiceCode, oriInvoiceNo).toArray());
            // Sales branch: the invoice found by code and number must belong to the chosen org, be
            // normal or partly reddened, be a blue invoice and still have an amount left to
            // redden.
            if (invoice == null) {
                throw new KDBizException(ResManager.loadKDString("未找到该发票",
                        "RedConfirmBillAddDialogPlugin_7", "imc-sim-formplugin"));
            }
            // 判断发票组织
            if (!Objects.equals(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")),
                    DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")))) {
                throw new KDBizException(ResManager.loadKDString("当前发票号码不在所选组织下",
                        "RedConfirmBillAddDialogPlugin_8", "imc-sim-formplugin"));
            }
            // 判断发票状态
            if (!InvoiceStatus.isNormalInvIncludePartRed(invoice.getString("invoicestatus"))) {
                throw new KDBizException(ResManager.loadKDString("当前发票号码非正常状态",
                        "RedConfirmBillAddDialogPlugin_9", "imc-sim-formplugin"));
            }
            // 判断是否为蓝字发票
            if (!IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
                throw new KDBizException(ResManager.loadKDString("当前发票号码非蓝字发票",
                        "RedConfirmBillAddDialogPlugin_10", "imc-sim-formplugin"));
            }

            // 判断剩余可红冲金额
            BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount");
            if (BigDecimalUtil.compareZero(remainRedAmount)) {
                throw new KDBizException(ResManager.loadKDString("当前所选号码可红冲金额为0",
                        "RedConfirmBillAddDialogPlugin_11", "imc-sim-formplugin"));
            }
            String redReason = (String) this.getModel().getValue("redreason");
            BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceamount");
            // The invoice-error reason needs the full amount still open; for example invoiceamount
            // 100 with remainredamount 40 means 60 was already reddened, so this reason is
            // rejected.
            if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(redReason)
                    && invoiceAmount.compareTo(remainRedAmount) != 0) {
                throw new KDBizException(ResManager.loadKDString("当前所选号码已进行部分红冲，不支持红冲原因为【开票有误】！",
                        "RedConfirmBillAddDialogPlugin_12", "imc-sim-formplugin"));
            }
            // When the remaining amount still equals the invoice amount,
            // IssueInvoiceService.setBlueInvoiceRemainRedAmount is applied and the invoice is
            // saved to sim_vatinvoice before its id is cached.
            if (invoiceAmount.compareTo(remainRedAmount) == 0) {
                IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
                SaveServiceHelper.update(invoice);
            }

            this.getPageCache().put("id", invoice.getPkValue().toString());
            this.getPageCache().put("billKey", "sim_vatinvoice");
        }
    }

    /**
     * Opens the picker list for the current applicant; the org must be set first because every
     * filter below depends on it.
     */
    private void openVatInvoiceListView() {
        Object org = this.getModel().getValue("org");
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("请先选择组织!", "RedConfirmBillAddDialogPlugin_15", "imc-sim-formplugin"));
        }
        Object applicant = this.getModel().getValue("applicant");

        if (BUYER_APPLY.equals(applicant)) {
            // rim进项发票
            Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
            // The input pool needs the type first, because the type decides which of the three
            // forms is listed.
            if (null == originalInvoiceType) {
                throw new KDBizException(ResManager.loadKDString("请先选择原发票类型",
                        "RedConfirmBillAddDialogPlugin_19", "imc-sim-formplugin"));
            }
            String billKey = getRimBillFormId();
            // Any exception while building the filter or opening the list shows a "no data to
            // choose" tip instead of an error.
            try {
                QFilter qFilter = getRimCommonFilter();
                // 查询进项表数据
                QueryServiceHelper.exists(billKey, qFilter.toArray());
                Map<String, Object> customParams = new HashMap<>(4);
                RedConfirmBillHelper.openListPage(this, qFilter, billKey, billKey, customParams,
                        ResManager.loadKDString("进项发票池", "RedConfirmBillAddDialogPlugin_20", "imc-sim-formplugin"));
            } catch (Exception e) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据选择",
                        "RedConfirmBillAddDialogPlugin_17", "imc-sim-formplugin"));
            }

        } else {
            // 销项发票
            Object originalInvoiceType = this.getModel().getValue("originalinvoicetype");
            // The sales list is limited to invoices of the selected type in a normal status, under
            // the chosen org and with a remaining amount above zero; its close action id is
            // "originalinvoiceno".
            QFilter baseFilter = new QFilter("invoicetype", "=", originalInvoiceType);
            QFilter qFilter = baseFilter
                    .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                    .and("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org")))
                    .and("remainredamount", ">", BigDecimal.ZERO);
            RedConfirmBillHelper.openListPage(this, qFilter, "sim_choose_vatinvoice",
                    "originalinvoiceno", null, ResManager.loadKDString("销项开票列表",
                            "RedConfirmBillAddDialogPlugin_21", "imc-sim-formplugin"));
        }
    }

    /**
     * Starts from the electric form: a type InvoiceUtils treats as special maps to
     * rim_inv_special, one it treats as normal maps to rim_inv_ordinary, and any other type stays
     * rim_inv_electric.
     */
    private String getRimBillFormId() {
        String originalInvoiceType = (String) this.getModel().getValue("originalinvoicetype");
        String billKey = electric_billKey;
        if (InvoiceUtils.isSpecialInvoice(originalInvoiceType)) {
            billKey = special_billKey;
        } else if (InvoiceUtils.isNormalInvoice(originalInvoiceType)) {
            billKey = ordinary_billKey;
        }
        return billKey;
    }

    /**
     * Input pool filter: type "0", invoice_status "0" and buyer tax number equal to the chosen
     * org's sales tax number.
     */
    private QFilter getRimCommonFilter() {
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("org"));
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        return new QFilter("type", "=", "0")
                .and("invoice_status", "=", "0")
                .and("buyer_tax_no", "=", saleInfo.getSaleTaxNo());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // actionId tells which list closed; null return data means nothing was picked, so the
        // fields stay unchanged.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case electric_billKey:
            case ordinary_billKey:
            case special_billKey:
                if (closedCallBackEvent.getReturnData() != null) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    DynamicObject dynamicObject;
                    if (actionId.equals(ordinary_billKey) || actionId.equals(special_billKey)) {
                        // Only the first selected primary key is used, and invoice code is read
                        // only for the special and ordinary forms.
                        dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0], actionId,
                                "invoice_code,invoice_no");
                        this.getView().getModel().setValue("originalinvoicecode", dynamicObject.get("invoice_code"));
                    } else {
                        dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0], actionId,
                                "invoice_no");
                    }
                    this.getView().getModel().setValue("originalinvoiceno", dynamicObject.get("invoice_no"));
                }
                break;
            case "originalinvoiceno":
                if (closedCallBackEvent.getReturnData() != null) {
                    ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                    // Rows from the sales picker are loaded from sim_vatinvoice, which names its
                    // fields invoicecode and invoiceno.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0], "sim_vatinvoice",
                            "invoicecode,invoiceno");
                    this.getView().getModel().setValue("originalinvoicecode", dynamicObject.get("invoicecode"));
                    this.getView().getModel().setValue("originalinvoiceno", dynamicObject.get("invoiceno"));
                }
                break;
            default:
        }
    }
}
