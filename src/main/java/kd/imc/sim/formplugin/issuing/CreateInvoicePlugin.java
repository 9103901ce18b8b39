/*
 * Sets up and drives a single-invoice issuing form. It picks how to fill a new form from the
 * launch parameter it was opened with: a batch wait record, a red reversal, a copy, a
 * void-and-reissue, a scan, or a plain blue invoice. It then reacts to field changes, toolbar
 * clicks, confirmation dialogs, closed child forms and custom events from an embedded HTML
 * control, handing most work to the CreateInvoice*Control and IssueInvoice* helpers. The page
 * cache is the state shared between these callbacks: flags such as has_change_issue_type,
 * has_change_zsfs, batchSave, invoiceBatchFid and issueItemData are written in one event and read
 * in a later one. Issuing runs from the HTML control's openinvoice event, through a risk-control
 * check and a remark check, into IssueInvoiceHelper.
 */
package kd.imc.sim.formplugin.issuing;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.EstateLeaseConstant;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.model.TailCheckResult;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ComboEditUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.formplugin.bill.originalbill.InvoiceOriginalFormPlugin;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceBaseControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCopyControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceCustomViewControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceEditControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoicePropertyChangeControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceRedControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceScanControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceHelper;
import kd.imc.sim.formplugin.issuing.helper.TailDifferenceHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang3.ObjectUtils;

public class CreateInvoicePlugin extends AbstractFormPlugin implements ClickListener, BeforeF7SelectListener, AfterF7SelectListener {

    private final static Log LOGGER = LogFactory.getLog(CreateInvoicePlugin.class);

    /**
     * Toolbar whose item clicks are routed to itemClick once registerListener has attached this
     * plugin.
     */
    private static final String KEY_TOOL_BAR = "toolbarap";

    /**
     * Builds the lookup filters for F7 pickers. For salebasedata and specialindustrynumber, the
     * real-estate base records are narrowed by the form's specialtype code: E03 gives estatetype
     * buildInfo, E06 gives estateLeaseInfo, E05 gives estateSaleInfo, and any other code adds no
     * filter. For orgid, users without all-org permission see only the orgs the permission service
     * returns. The list is always set on the event, so an empty list leaves the picker unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> list = new ArrayList<>(4);
        // The permission lookup runs on every F7 open, whichever control raised it, and needs the
        // request user id to parse as a long.
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        Control source = (Control) beforeF7SelectEvent.getSource();
        switch (source.getKey()) {
            case "salebasedata":
            case "specialindustrynumber":
                // The switch on this value requires specialtype to be set whenever the two
                // real-estate pickers are opened.
                String specialType = (String) this.getModel().getValue("specialtype");
                switch (specialType) {
                    case "E03":
                        list.add(new QFilter("estatetype", QCP.equals, "buildInfo"));
                        break;
                    case "E06":
                        list.add(new QFilter("estatetype", QCP.equals, "estateLeaseInfo"));
                        break;
                    case "E05":
                        list.add(new QFilter("estatetype", QCP.equals, "estateSaleInfo"));
                        break;
                }
                break;
        }
        if (!userHasPermOrgs.hasAllOrgPerm() && "orgid".equals(source.getKey())) {
            list.add(new QFilter("id", QCP.in, userHasPermOrgs.getHasPermOrgs()));
            beforeF7SelectEvent.setCustomQFilters(list);
        }
        beforeF7SelectEvent.setCustomQFilters(list);
    }

    /**
     * Attaches this plugin as listener for toolbar items, the saleraddr button, the orgid picker,
     * the more and saleprincename click controls, and both F7 events of the real-estate pickers;
     * without these registrations click, itemClick and the F7 callbacks would never fire.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(KEY_TOOL_BAR);
        TextEdit edit = this.getView().getControl("saleraddr");
        edit.addButtonClickListener(this);
        BasedataEdit basedataEdit = this.getView().getControl("orgid");
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners("more");
        InvoiceOriginalFormControl.addTextEditClickListener(this, "saleprincename");
        addF7SelectListener("specialindustrynumber", "salebasedata");
    }

    /**
     * Registers both F7 listeners on each named base-data control. Keys whose control is not on
     * the form are skipped, so a layout without the real-estate pickers still loads.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = this.getView().getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Asks the client to call back with setNextInvoiceCodeNo after 100 ms, so clientCallBack
        // fills or hides the next invoice code and number once bound data is on the page.
        this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
    }

    /**
     * Fills a fresh form. Fixed defaults are set first, then exactly one launch branch runs, then
     * shared steps (red reason, seller data, equipment, electronic-paper flag, taxation style,
     * electronic header, account, bank display) that later steps read back from the model, so
     * their order matters.
     */
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "baritemap2");

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // When the caller passes a data object, its orgid.id is kept in page cache under invOrg; a
        // data object is expected to carry an orgid entry.
        JSONObject data = (JSONObject) formShowParameter.getCustomParam("data");
        if (Objects.nonNull(data)) {
            JSONObject orgId = (JSONObject) data.get("orgid");
            Object org = orgId.get("id");
            if (Objects.nonNull(org)) {
                this.getPageCache().put("invOrg", org.toString());
            }
        }

        // Each of these parameters selects one branch below. They are tested in a fixed order, so
        // if several are present the earliest wins: batch, then red, then copy, then
        // void-and-reissue, then scan. For example, a form opened with both redInvoiceFid and
        // copyissueid is set up as a red invoice.
        Object invoiceBatchFid = formShowParameter.getCustomParam("invoiceBatchShowFid");
        Object redInvoiceFid = formShowParameter.getCustomParam("redInvoiceFid");
        Object copyIssueId = formShowParameter.getCustomParam("copyissueid");
        Object singleInvalidFid = formShowParameter.getCustomParam("invalidPrimaryKey");
        Object scanPk = formShowParameter.getCustomParam("scan_pk");
        Object redReason = formShowParameter.getCustomParam("redreason");
        String allEAccount = (String) formShowParameter.getCustomParam("account");
        String waitFromBill = (String) formShowParameter.getCustomParam("waitFromBill");
        if (!StringUtils.isEmpty(waitFromBill)) {
            this.getPageCache().put("waitFromBill", waitFromBill);
        }
        // 生成订单号并设置
        String orderNo = UUID.next();
        // This order number is also passed to bindViewFromReIssue in the void-and-reissue branch,
        // so the reissued invoice carries it.
        LOGGER.info("单张开票预制orderNo_" + orderNo);
        this.getModel().setValue("orderno", orderNo);
        //默认开票时间当前时间
        this.getModel().setValue("issuetime", new Date());

        //默认购方类型企业
        this.getModel().setValue("buyertype", "0");

        // 设置当前开票为当前组织
        this.getModel().setValue("orgid", RequestContext.get().getOrgId());

        // 设置默认值
        getView().setEnable(Boolean.FALSE, "salertaxno", "specialtype", "inventorymark");
        getView().setVisible(Boolean.FALSE, "taxdiffflex", "customsalername", "terminalno", "cardtype", "reductiontaxtype");
        // 设置发票类型
        ComboEditUtil.setComboEditDefault(this, "invoicetype");
        // allowChangeOrg ends false for batch, red and void-and-reissue launches, which locks
        // orgid below. newInitView is true only for scan and plain blue launches and gates the
        // full seller, drawer and custom-view setup.
        boolean allowChangeOrg = true;
        boolean newInitView = false;
        if (invoiceBatchFid != null) {
            allowChangeOrg = false;
            this.getPageCache().put("invoiceBatchFid", String.valueOf(invoiceBatchFid));
            //初始化批量开票数据
            CreateInvoiceControl.batchJumpShowView(invoiceBatchFid, this);
            //电票不让改特殊票种
            if (InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper((String) getModel().getValue("iselepaper"))) {
                // For all-electronic or electronic-paper invoices loaded from a batch record,
                // specialtype is made visible but kept read-only.
                getView().setVisible(Boolean.TRUE, "specialtype");
                getView().setEnable(Boolean.FALSE, "specialtype");
            }
        } else if (redInvoiceFid != null) {
            //不能改组织
            allowChangeOrg = false;
            CreateInvoiceRedControl.initRedInvoice(this, redInvoiceFid);
        } else if (null != copyIssueId) {
            CreateInvoiceBaseControl.enableInventoryMark(this);
            CreateInvoiceCopyControl.initCopyIssueView(this, copyIssueId, getModel());
            // The copy branch returns at once, so the org lock, red reason, seller setup,
            // equipment, electronic-paper and bank display steps below never run for a copied
            // invoice.
            return;
        } else if (null != singleInvalidFid) {
            allowChangeOrg = false;
            CreateInvoiceBaseControl.enableInventoryMark(this);
            CreateInvoiceControl.bindViewFromReIssue(orderNo, singleInvalidFid, CreateInvoicePlugin.this);
        } else if (null != scanPk) {
            newInitView = true;
            //初始化扫码数据
            CreateInvoiceScanControl.initScanInvoice(scanPk.toString(), this, this.getView());
        } else {
            // 初始化蓝票
            newInitView = true;
            // fromSingleIssue marks a plain blue launch; it is read after the try block to restore
            // the invoice type chosen on the previous page.
            this.getPageCache().put("fromSingleIssue", "yes");
            CreateInvoiceBaseControl.enableInventoryMark(this);
        }
        if (!allowChangeOrg) {
            this.getView().setEnable(Boolean.FALSE, "orgid");
        }


        // Errors in this block are only logged, so the form still opens partly filled, and the
        // finally block still builds the custom view for new views.
        try {
            // 初始化红冲原因
            this.getModel().setValue("redreason", redReason);
            if (newInitView) {
                //初始化发票数据
                CreateInvoiceControl.normalBlueInvoiceInitData(CreateInvoicePlugin.this);
                // Seller info comes from the org set earlier in this method, which is the
                // request's current org, not from the invOrg cached from the data param.
                SaleInfo saleInfo = CreateInvoiceBaseControl.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(this.getModel().getValue("orgid")), this.getView());
                //初始化销方银行信息
                CreateInvoiceBaseControl.initSellerData(this, saleInfo, false);
                CreateInvoiceBaseControl.initSpecialTypeView(this, (String) this.getModel().getValue("salertaxno"), this.getModel().getValue("invoicetype"));
                CreateInvoiceControl.initDrawer(this);
            } else {
                this.getView().setEnable(Boolean.FALSE, "buyerproperty");
            }
            // When page cache holds an equipment number under waitInvoiceJQBH and EquipmentHelper
            // reports it enabled for the seller tax number, it becomes the jqbh value; a cached
            // terminal number is copied only when present.
            String waitInvoiceJQBH = this.getPageCache().get("waitInvoiceJQBH");
            if (StringUtils.isNotEmpty(waitInvoiceJQBH)) {
                Object sellerTaxNo = this.getModel().getValue("salertaxno");
                Boolean isEnable = EquipmentHelper.isEnable(sellerTaxNo, waitInvoiceJQBH);
                if (isEnable) {
                    this.getModel().setValue("jqbh", this.getPageCache().get("waitInvoiceJQBH"));
                    if (this.getPageCache().get("waitInvoiceTerminalNo") != null)
                        this.getModel().setValue("terminalno", this.getPageCache().get("waitInvoiceTerminalNo"));
                }
            }
        } catch (Exception ex) {
            LOGGER.info("单张开票 error ", ex);
        } finally {
            if (newInitView) {
                CreateInvoiceCustomViewControl.initCustomViewData(this, "0", "0", null);
            }
        }
        //蓝票发票类型需要和上个页面的选择一致
        if (this.getPageCache().get("fromSingleIssue") != null) {
            // The type comes from a shared cache key owned by CreateInvoiceBaseControl, so a plain
            // blue form opens with the type picked on the previous page. An empty entry keeps the
            // combo default set above.
            String invoiceType = CacheHelper.get(CreateInvoiceBaseControl.getSingleIssueCacheInvoiceTypeKey());
            if (StringUtils.isNotEmpty(invoiceType)) {
                this.getModel().setValue("invoicetype", invoiceType);
                CreateInvoiceBaseControl.updateInvoiceTypeView(InvoiceUtils.isSpecialInvoice(invoiceType), invoiceType, this.getView());
            }
        }
        if (newInitView) {
            // 根据发票类型项设置“是否电子纸票”
            Object sellerTaxNo = this.getModel().getValue("salertaxno");
            Object invoiceType = this.getModel().getValue("invoicetype");
            // Runs after the type restore above, so the electronic-paper flag is decided from the
            // final invoice type.
            if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                this.getModel().setValue("iselepaper", "1");
            }
        }
        // Electronic-paper invoices carry no equipment or terminal number, so both are cleared
        // whichever branch ran, including any values set from waitInvoiceJQBH above.
        if (AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
            this.getModel().setValue("jqbh", null);
            this.getModel().setValue("terminalno", null);
        }
        //根据发票类型项初始化征收方式
        CreateInvoiceBaseControl.initInvoiceTaxationStyle(this, (String) this.getModel().getValue("invoicetype"));
        //电票表头信息初始化
        CreateInvoiceEInvoiceControl.initAllEInvoice(this, newInitView, copyIssueId, invoiceBatchFid);
        //全电账号
        if (StringUtils.isNotEmpty(allEAccount)) {
            // An empty account parameter leaves the field as the earlier steps set it.
            this.getModel().setValue("account", allEAccount);
        }
        // Runs last so it reads the org that the branch and init steps left on the form.
        showBankInPlugin(this);
    }

    /**
     * Copies the org's showbuyerbank and showsalerbank system parameters into same-named fields.
     * It does nothing when no org is selected, and reads the org through the passed plugin's view
     * but writes through this plugin's model.
     */
    private void showBankInPlugin(AbstractFormPlugin plugin) {
        DynamicObject org = (DynamicObject) plugin.getView().getModel().getValue("orgid");
        if (org == null) {
            return;
        }
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org.getPkValue());
        this.getModel().setValue("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank"));
        this.getModel().setValue("showsalerbank", SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank"));

    }

    /**
     * Dispatches toolbar buttons. The issue and red buttons first run a permission check for the
     * view's org, then hand off to CreateInvoiceControl.doIssueInvoice with an empty map.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String item = evt.getItemKey();
        Map<String, Object> showDataMap = new HashMap<>(4);
        switch (item) {
            case "openinvoice":
                PermissionHelper.checkPermission("sim", "sim_create_invoice", CreateInvoiceBaseControl.getOrgIdByView(this), ImcPermItemEnum.IMC_SIM_INVOICE);
                CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                break;
            case "btnred":
                PermissionHelper.checkPermission("sim", "sim_red_invoice_list", CreateInvoiceBaseControl.getOrgIdByView(this), ImcPermItemEnum.SIM_RED);
                // 税控普通发票红票，且关联了蓝票
                Object issueType = this.getModel().getValue("issuetype");
                Object invoiceType = this.getModel().getValue("invoicetype");
                Object isElePaper = this.getModel().getValue("iselepaper");
                Object redInvoiceFid = this.getView().getFormShowParameter().getCustomParam("redInvoiceFid");
                if (InvoiceUtils.isTaxControlNormalInvoice(invoiceType, isElePaper) && InvoiceUtils.isRed((String) issueType) && null != redInvoiceFid) {
                    DynamicObject blueInvoiceDO = BusinessDataServiceHelper.loadSingle(redInvoiceFid, "sim_vatinvoice");
                    JSONObject param = BotpHelper.cancelOrRedArInvoice(new DynamicObject[]{blueInvoiceDO}, CancelRedEum.ISSUE_RED_NORMAL);
                    Integer billPksSize = param.getInteger("billPksSize");
                    if (billPksSize > 0) {
                        this.getPageCache().put("cancelOrRedArInvoiceBillPks", param.toJSONString());
                        ViewUtil.openNormalConfirm(this,
                                ResManager.loadKDString("开票申请单已确认应收，红冲发票将冲销开票申请单所关联的财务应收单，是否继续？", "CreateInvoicePlugin_13", "imc-sim-formplugin"),
                                "cancelOrRedArInvoice");
                        return;
                    }
                }
                CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                break;
            case "btnflush":
                CreateInvoiceControl.flushPageData(this);
                break;
            case "btnsave":
                // Save sets batchSave and asks the HTML control to run its openinvoice event. The
                // control's reply comes back through customEvent, and startIssueInvoice then sees
                // batchSave and saves the wait record instead of issuing; while the flag is set,
                // jqbh changes are also ignored.
                this.getPageCache().put("batchSave", "1");
                showDataMap.put("eventkey", "openinvoice");
                ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                break;
            case "edit":
                //点击编辑，设置界面为可编辑；隐藏开票、返回按钮，显示保存按钮
                CreateInvoiceEditControl.clickEdit(this);
                break;
            case "cancel":
                // 取消页面可编辑标记
                getPageCache().remove("click_edit");
                //点击返回，隐藏开票、返回按钮，显示编辑按钮
                getView().setVisible(Boolean.TRUE, "edit");
                // Hides the issue, cancel and save buttons together, so only edit stays visible
                // after leaving edit mode.
                getView().setVisible(Boolean.FALSE, "openinvoice", "cancel", "btnsave");
                //刷新页面
                getView().invokeOperation("refresh");
                break;
        }
    }

    /**
     * saleraddr opens the seller address and bank settings list filtered by seller tax number,
     * unless specialtype is 02; the choice comes back in closedCallBack under
     * close_call_back_seller_bank_addr. more shows the flexoperator panel. saleprincename opens an
     * administrative-division list.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        if ("saleraddr".equals(source.getKey()) && !"02".equals(this.getModel().getValue("specialtype"))) {
            QFilter qFilter = new QFilter("taxno", QCP.equals, this.getModel().getValue("salertaxno"));
            ViewUtil.openListPage(this, qFilter, "sim_invoice_setting"
                    , "close_call_back_seller_bank_addr"
                    , ResManager.loadKDString("销方地址银行配置列表", "CreateInvoicePlugin_2", "imc-sim-formplugin"));
        } else if ("more".equals(source.getKey())) {
            // 更多
            this.getView().setVisible(Boolean.TRUE, "flexoperator");
        } else if ("saleprincename".equals(source.getKey())) {
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false,
                    2, true);
            // The control key is the action id, which closedCallBack matches in its saleprincename
            // case to fill province and city.
            showParameter.setCloseCallBack(new CloseCallBack(this, source.getKey()));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Reacts to field changes. The taxedtype and issuetype cases use page-cache flags to tell a
     * user edit from a value that confirmCallBack writes back after the user declines, so a revert
     * does not raise a second dialog.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        Map<String, Object> showDataMap = new HashMap<>(4);
        int selectRow = 0;
        // 电票房地产单选表格切换时处理
        if ("E05".equals(this.getModel().getValue("specialtype")) && InvoiceUtils.isAllEInvoice(this.getModel().getValue("invoicetype").toString())) {
            EntryGrid entry = this.getView().getControl("estatesales");
            if (entry.getSelectRows().length != 0) {
                selectRow = entry.getSelectRows()[0];
            }
        }

        switch (e.getProperty().getName()) {
            case "hsbz":
                // The inclusive-tax flag is cached and pushed to the HTML control as a sethsbz
                // event.
                this.getPageCache().put("hsbz", String.valueOf(e.getChangeSet()[0].getNewValue()));
                showDataMap.put("eventkey", "sethsbz");
                showDataMap.put("hsbz", e.getChangeSet()[0].getNewValue());
                ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                break;

            case "taxedtype"://征收方式切换
                Object newValue = e.getChangeSet()[0].getNewValue();
                String invoiceType = (String) this.getModel().getValue("invoicetype");
                // Reduced-levy collection with a special invoice type is rejected: the field is
                // cleared, a two-second tip is shown, and the return skips the HTML update and the
                // caches below.
                if (TaxedTypeEnum.subtract.getValue().equals(newValue) && InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    this.getModel().setValue("taxedtype", null);
                    this.getView().showTipNotification(ResManager.loadKDString("减按计征不能开专票，请重新选择", "CreateInvoicePlugin_3", "imc-sim-formplugin"), 2000);
                    return;
                }
                // has_change_zsfs is yes only when confirmCallBack restored the old value after a
                // No, so that change is not sent back to the HTML control for checking. The flag
                // is cleared below in every case, so the next user change is checked again.
                String hasConfirm = this.getPageCache().get("has_change_zsfs");
                if (!org.apache.commons.lang3.StringUtils.equals(hasConfirm, "yes")) {
                    showDataMap.put("eventkey", "setzsfs");
                    showDataMap.put("zsfs", newValue);
                    showDataMap.put("check", "1");
                    ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
                }
                // reductiontaxtype is shown only for the all_e_reduced_tax style and is emptied
                // for any other style.
                this.getView().setVisible(TaxedTypeEnum.all_e_reduced_tax.getValue().equals(newValue), "reductiontaxtype");
                if (!TaxedTypeEnum.all_e_reduced_tax.getValue().equals(newValue)) {
                    this.getModel().setValue("reductiontaxtype", null);
                }
                this.getPageCache().put("has_change_zsfs", "");
                // New and old values are cached for confirmCallBack's taxedtype case, which
                // applies the new style on Yes or writes the old one back on No.
                this.getPageCache().put("taxedtype", String.valueOf(e.getChangeSet()[0].getNewValue()));
                this.getPageCache().put("taxedtypeold", String.valueOf(e.getChangeSet()[0].getOldValue()));
                break;

            case "issuetype": // 切换开票类型触发事件
                // A user change asks whether to clear data and caches the new and old types for
                // confirmCallBack. A change made while has_change_issue_type is set only clears
                // the flag. Example: the user switches blue to red and answers No; the flag
                // becomes yes, the old value is written back, this case runs again, clears the
                // flag, and no second dialog appears.
                if (StringUtils.isEmpty(this.getPageCache().get("has_change_issue_type"))) {
                    ViewUtil.openNormalConfirm(this, ResManager.loadKDString("需要清空数据,是否继续操作？", "CreateInvoicePlugin_4", "imc-sim-formplugin"), "issuetype");
                    this.getPageCache().put("issuetype", String.valueOf(e.getChangeSet()[0].getNewValue()));
                    this.getPageCache().put("issue_type_old_value", String.valueOf(e.getChangeSet()[0].getOldValue()));
                } else {
                    this.getPageCache().put("has_change_issue_type", "");
                }
                break;
            case "invoicetype":
                //切换发票类型
                CreateInvoiceControl.changeInvoiceType(String.valueOf(e.getChangeSet()[0].getNewValue()), this);
                CreateInvoiceCustomViewControl.updateItemEnable(this);
                SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(CreateInvoiceBaseControl.getOrgIdByView(this));
                CreateInvoiceBaseControl.initSellerData(this, saleInfo, false);
                break;
            case "jqbh":
                // Equipment changes are ignored while a batch save is pending or when the new
                // value is empty; ObjectUtils turns a null new value into an empty string first.
                if (!StringUtils.isEmpty(getPageCache().get("batchSave"))) {
                    return;
                }
                String equipmentNo = ObjectUtils.defaultIfNull(e.getChangeSet()[0].getNewValue(), "").toString();
                if (StringUtils.isEmpty(equipmentNo)) {
                    return;
                }
                // A known equipment type is cached as pageCacheNewEquipmentType and announced. The
                // terminal number and drawer are then refreshed, and the next code and number are
                // requested again through setNextInvoiceCodeNo.
                String equipmentType = EquipmentHelper.getEquipmentTypeByNo(equipmentNo);
                if (StringUtils.isNotEmpty(equipmentType)) {
                    this.getPageCache().put("pageCacheNewEquipmentType", equipmentType);
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("当前设备切换为%s", "CreateInvoicePlugin_5", "imc-sim-formplugin"), EquipmentType.getNameByCode(equipmentType)));
                }
                EquipmentUtil.showTerminalNo(this, equipmentNo, (String) this.getModel().getValue("salertaxno"), "terminalno", false);
                CreateInvoiceControl.initDrawer(this);
                this.getView().addClientCallBack("setNextInvoiceCodeNo", 100);
                break;
            case "checkboxtobacco":
                Object value = this.getModel().getValue("checkboxtobacco");
                // Value 11 forces normal taxation and specialtype 11 and locks taxedtype; any
                // other non-null value unlocks it. With no break, this case runs on into the
                // specialtype case, so estate fields are cleared here too.
                if (null != value && "11".equals(String.valueOf(value))) {
                    this.getModel().setValue("taxedtype", TaxedTypeEnum.normal.getValue());
                    this.getModel().setValue("specialtype", "11");
                    this.getView().setEnable(Boolean.FALSE, "taxedtype");
                }
                if (null != value && !"11".equals(String.valueOf(value))) {
                    this.getView().setEnable(Boolean.TRUE, "taxedtype");
                }
                // 切换特行信息，重置项目信息
            case "specialtype":
                // All real-estate fields and simpleaddress are emptied before the special type
                // change is applied, so details from the previous type do not carry over.
                this.setValue(EstateLeaseConstant.ESTATE_ALL_INFO_STRING, null);
                CreateInvoicePropertyChangeControl.changeSpecialType(this, e);
                CreateInvoiceCustomViewControl.updateItemEnable(this);
                break;
            // On an org change, bank info is switched, the current invoice type's controls are
            // reapplied for the new org, and the bank display parameters are reloaded.
            case "orgid": // 切换当前组织
                //根据当前选择组织切换银行信息
                CreateInvoicePropertyChangeControl.changeOrg(this, e);
                //切换组织后部分控件初始化
                CreateInvoiceControl.changeInvoiceType((String) this.getModel().getValue("invoicetype"), this);
                showBankInPlugin(this);
                break;
            case "specialindustrynumber"://项目编码赋值到项目信息中
                // Clearing the picker changes nothing. Otherwise the full estate record with that
                // number is loaded, and its estatetype decides which field group setValue copies;
                // a missing record or unknown estatetype leaves the fields untouched.
                DynamicObject specialIndustry = (DynamicObject) this.getModel().getValue("specialindustrynumber");
                if (specialIndustry == null) {
                    break;
                }
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("bdm_estatelease_info", PropertieUtil.getAllPropertiesSplitByComma("bdm_estatelease_info", false),
                        new QFilter("number", QCP.equals, specialIndustry.getString("number")).toArray());
                if (dynamicObject != null) {
                    switch (dynamicObject.getString("estatetype")) {
                        case "buildInfo":
                            setValue(EstateLeaseConstant.BUILD_INFO_STRING, dynamicObject);
                            break;
                        case "estateLeaseInfo":
                            setValue(EstateLeaseConstant.ESTATE_LEASE_INFO_STRING, dynamicObject);
                            break;
                        case "estateSaleInfo":
                            setValue(EstateLeaseConstant.ESTATE_SALE_INFO_STRING, dynamicObject);
                            break;
                    }
                }
                break;
            case "salebasedata": // 切换不动产基础信息
                // The row index of the change tells InvoiceOriginalFormPlugin which estate sales
                // row to fill.
                InvoiceOriginalFormPlugin.setEstateSalesValue(this, e.getChangeSet()[0].getRowIndex());
                break;
            case "account":
                String accountStr = this.getModel().getValue("account") + "";
                String salertaxno = this.getModel().getValue("salertaxno") + "";
                if (StringUtils.isEmpty(accountStr)) {
                    return;
                }
                //根据账号设置开票人
                String drawer = AllEleAuthHelper.getDrawerByAccount(salertaxno, accountStr);
                this.getModel().setValue("drawer", drawer);
                break;
        }
    }

    /**
     * Copies each named property of the record into the same-named model field as a string, and
     * simpleaddress as its raw value. A null record clears the same fields instead. The caller
     * picks the field group from the EstateLeaseConstant arrays.
     */
    public void setValue(String[] strings, DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            for (String string : strings) {
                this.getModel().setValue(string, dynamicObject.getString(string));
            }
            this.getModel().setValue("simpleaddress", dynamicObject.get("simpleaddress"));
        } else {
            for (String string : strings) {
                this.getModel().setValue(string, null);
            }
            this.getModel().setValue("simpleaddress", null);
        }
    }


    public void confirmCallBack(MessageBoxClosedEvent e) {
        // A null callback id becomes an empty string before the prefix check and the switch.
        String callBackId = org.apache.commons.lang3.StringUtils.defaultString(e.getCallBackId());
        // Yes on a risk-control dialog unlocks the risk record and resumes issuing with the event
        // args that antiReplayControl cached under this same key.
        if (e.getResult() == MessageBoxResult.Yes && callBackId.startsWith("risk_control_check_")) {
            BillRiskControlService.unlockRiskRecord(this);
            String param = this.getView().getPageCache().get(callBackId);
            checkSpecialGoodCodeRemark(this, param);
            return;
        }
        switch (callBackId) {
            case "taxedtype": {
                String oldValue = this.getPageCache().get("taxedtypeold");
                // Yes applies the cached taxation style and clears deduction. No sets
                // has_change_zsfs and writes the old style back, which propertyChanged then treats
                // as a revert.
                if (e.getResult() == MessageBoxResult.Yes) {
                    CreateInvoiceControl.changeZsff(this.getPageCache().get("taxedtype"), this, this.getView());
                    this.getView().getModel().setValue("deduction", null);
                } else {
                    this.getPageCache().put("has_change_zsfs", "yes");
                    this.getModel().setValue("taxedtype", oldValue);
                }
                break;
            }
            case "issuetype": {
                String newValueIssueType = this.getPageCache().get("issuetype");
                String oldValueIssueType = this.getPageCache().get("issue_type_old_value");
                // Yes applies the cached new issue type. No sets has_change_issue_type before
                // writing the old type back, so propertyChanged skips the dialog for that revert.
                if (e.getResult() == MessageBoxResult.Yes) {
                    confirmChangeIssueType(newValueIssueType);
                    break;
                } else {
                    this.getPageCache().put("has_change_issue_type", "yes");
                    this.getModel().setValue("issuetype", oldValueIssueType);
                }
                break;
            }
            case "pre_check_special_goodcode_remark":
                // Yes continues issuing with the items cached in issueItemData. No undoes the
                // in-progress state: it hides loading, re-enables the issue button and drops the
                // cached items.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    String itemArs = this.getPageCache().get("issueItemData");
                    startIssueInvoice(this, itemArs);
                } else {
                    this.getView().hideLoading();
                    this.getView().setEnable(Boolean.TRUE, "openinvoice");
                    this.getPageCache().remove("issueItemData");
                }
                break;
            case "LYOpenInvoiceCommitCallBack":
                CreateInvoiceControl.flushPageData(this);
                break;
            case "cancelOrRedArInvoice":
                // Yes writes off the linked receivable bills cached by itemClick, then issues the
                // red invoice. No leaves the form as it is without issuing.
                if (MessageBoxResult.Yes == e.getResult()) {
                    String paramStr = this.getPageCache().get("cancelOrRedArInvoiceBillPks");
                    BotpHelper.writeOffArBillAndAddMark(paramStr, "sim_vatinvoice");
                    //走开票逻辑
                    HashMap<String, Object> showDataMap = new HashMap<>(4);

                    CreateInvoiceControl.doIssueInvoice(this, showDataMap);
                }
                break;
        }
    }

    //切换类型重新选择
    private void confirmChangeIssueType(String newValueIssueType) {
        // The invoice type is captured before any flush so the blue branch can put it back at the
        // end.
        Object invoiceType = this.getModel().getValue("invoicetype");
        // Red is refused for all-electronic, electronic-paper and special VAT invoices: the flag
        // is set, the issue type is forced back to blue without a second dialog, and an error
        // points to another page. Other red invoices open the sim_input_red_invoice dialog with
        // the invoice type and org id.
        if (IssueType.RED_INVOICE.getTypeCode().equals(newValueIssueType)) {
            if (InvoiceUtils.isAllEInvoice((String) getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                this.getPageCache().put("has_change_issue_type", "yes");
                this.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
                this.getView().showErrorNotification(ResManager.loadKDString("数电票请到红字确认单页面进行红冲", "CreateInvoicePlugin_6", "imc-sim-formplugin"));
                return;
            } else if (InvoiceUtils.isSpecialInvoice((String) this.getModel().getValue("invoicetype"))) {
                this.getPageCache().put("has_change_issue_type", "yes");
                this.getModel().setValue("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
                this.getView().showErrorNotification(ResManager.loadKDString("增值税专用发票请到红字信息表页面进行红冲", "CreateInvoicePlugin_7", "imc-sim-formplugin"));
                return;
            }
            HashMap<String, Object> params = new HashMap<>();
            params.put("invoicetype", this.getModel().getValue("invoicetype"));
            Long orgIdByView = CreateInvoiceBaseControl.getOrgIdByView(this);
            params.put("orgId", String.valueOf(orgIdByView));
            ViewUtil.openDialog(this, params, "sim_input_red_invoice", "callback_sim_input_red_invoice");
        } else {
            // Blue clears the flag, flushes the page and reselects a blue invoice for the current
            // type.
            this.getPageCache().put("has_change_issue_type", "");
            CreateInvoiceControl.flushPageData(this);
            CreateInvoiceControl.selectBlueInvoice(String.valueOf(this.getModel().getValue("invoicetype")), this, this.getView());
            // Restores the invoice type read at the start of this method, after the flush and
            // selection above.
            this.getModel().setValue("invoicetype", invoiceType);
        }
    }

    /**
     * Handles closed child forms by action id. Print confirmation and volume selection return
     * early; the place and saleprincename cases fall through to
     * CreateInvoiceViewCloseCallBackControl, like every action id not handled here.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId == null) {
            return;
        }
        if ("callback_sim_invoice_print_confirm".equals(actionId)) {
            // Print confirmation data is handled only when returned, and the page is flushed
            // either way.
            if (null != event.getReturnData()) {
                IssueInvoiceHelper.handleInvoicePrinterConfirm(this, event);
            }
            CreateInvoiceControl.flushPageData(this);
            return;
        }
        if ("callback_sim_invoice_volumn_info_and_issueinvoice".equals(actionId)) {
            // Closing the volume dialog without a choice stops issuing. Otherwise the volume is
            // applied and the items cached in issueItemData are issued.
            if (event.getReturnData() == null) {
                return;
            }
            CreateInvoiceControl.handleSelectInvoiceVolumn(event, this);
            new IssueInvoiceHelper().singleIssueInvoice(this, this.getView(), this.getPageCache().get("issueItemData"));
            return;
        }
        if ("queryPlace".equals(actionId)) {
            // 行政区划
            ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
            // The selected division name is merged into the JSON cached under the page id plus the
            // action id and sent back to the HTML control as setPlace.
            Map<String, Object> showDataMap = new HashMap<>(JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "queryPlace")));
            showDataMap.put("eventkey", "setPlace");
            showDataMap.put("place", admindivision.getString("name"));
            ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
        } else if ("queryTravelerPlace".equals(actionId)) {
            // 机票
            ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
            // Same flow as queryPlace, but read from its own cache key and sent as
            // setTravelerPlace.
            Map<String, Object> showDataMap = new HashMap<>(JSONObject.parseObject(this.getPageCache().get(this.getView().getPageId() + "queryTravelerPlace")));
            showDataMap.put("eventkey", "setTravelerPlace");
            showDataMap.put("place", admindivision.getString("name"));
            ViewUtil.bindDataToHtml(this, showDataMap, "customcontrolap");
        } else if ("saleprincename".equals(actionId)) {
            // 不动产销售方地址
            ListSelectedRowCollection list = (ListSelectedRowCollection) event.getReturnData();
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
            EntryGrid entryGrid = this.getControl("estatesales");
            String address = admindivision.getString("name");
            // The division name is split into province and city, which are written to the first
            // selected row of estatesales; a row must be selected when this picker returns.
            Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(address);
            String provinceName = adrressMap.get("province");
            String cityName = adrressMap.get("city");
            this.getModel().setValue("saleprincename", provinceName, entryGrid.getSelectRows()[0]);
            this.getModel().setValue("salecityname", cityName, entryGrid.getSelectRows()[0]);
        }
        CreateInvoiceViewCloseCallBackControl.handleCloseCallBack(this, event);
    }

    /**
     * An openinvoice event from the HTML control goes through risk control first. When that
     * blocks, the button is re-enabled and issuing waits for confirmCallBack; otherwise the remark
     * check and issue run at once. Every other event goes to the custom view control.
     */
    public void customEvent(CustomEventArgs e) {
        String event = e.getEventName();
        String ars = e.getEventArgs();
        if ("openinvoice".equals(event)) {
            if (antiReplayControl(e)) {
                this.getView().setEnable(Boolean.TRUE, "openinvoice");
                return;
            }
            checkSpecialGoodCodeRemark(this, ars);
            return;
        }
        CreateInvoiceCustomViewControl.handleCustomViewEvent(this, event, ars);
    }

    /**
     * Runs the special-type remark check on the items in the event args, caches them as
     * issueItemData, then starts issuing with those items.
     */
    private static void checkSpecialGoodCodeRemark(AbstractFormPlugin formPlugin, String ars) {
        new IssueInvoiceControlHelper().checkSpecialTypeRemark(formPlugin.getView(), CreateInvoiceBaseControl.getItemsArs(ars));
        //写入缓存 issueItemData
        CreateInvoiceBaseControl.putItemsCacheFromArs(ars, formPlugin);
        startIssueInvoice(formPlugin, CreateInvoiceBaseControl.getItemsArs(ars));
    }

    /**
     * Runs the last checks and then saves or issues. Pages opened from a wait bill without qdhp
     * get a tail-difference check on the cached items, and a failure stops with its description.
     * With batchSave set, the wait record is saved instead. Otherwise issuing starts only if
     * preIssueInvoice passes. Any exception message is shown, and the finally block re-enables the
     * button and hides loading on every path.
     */
    public static void startIssueInvoice(AbstractFormPlugin formPlugin, String itemArs) {
        try {
            LOGGER.info(String.format("singleIssueInvoice items: %s", itemArs));
            IssueInvoiceHelper issueInvoiceHelper = new IssueInvoiceHelper();

            // The tail check reads the items from page cache, not the itemArs argument.
            String invoiceItems = formPlugin.getPageCache().get("issueItemData");
            if (!StringUtils.isEmpty(formPlugin.getPageCache().get("waitFromBill")) && StringUtils.isBlank(formPlugin.getPageCache().get("qdhp"))) {
                JSONArray itemJSONArray = JSONObject.parseArray(invoiceItems);
                TailCheckResult tailCheckResult = TailDifferenceHelper.checkTailDifference(formPlugin, itemJSONArray);
                if (!tailCheckResult.isCheckSuccess()) {
                    formPlugin.getView().showErrorNotification(tailCheckResult.getFailDescription());
                    return;
                }
            }
            //批量保存
            if (!StringUtils.isEmpty(formPlugin.getPageCache().get("batchSave"))) {
                CreateInvoiceWaitControl helper = new CreateInvoiceWaitControl();
                helper.batchEditSave(formPlugin);
            } else {
                //共用发票前校验
                if (issueInvoiceHelper.preIssueInvoice(formPlugin)) {
                    BotpHelper.checkSingleIssuePartRed(formPlugin, itemArs);
                    formPlugin.getView().showLoading(new LocaleString(ResManager.loadKDString("正在开票中", "CreateInvoicePlugin_11", "imc-sim-formplugin")));
                    issueInvoiceHelper.singleIssueInvoice(formPlugin, formPlugin.getView(), itemArs);
                }
            }
        } catch (Exception ex) {
            formPlugin.getView().showErrorNotification(ex.getMessage());
        } finally {
            formPlugin.getView().setEnable(Boolean.TRUE, "openinvoice");
            formPlugin.getView().hideLoading();
        }
    }

    public void clientCallBack(ClientCallBackEvent e) {
        // The buyer title query is answered before the hasIssueInvoice test, so it works on every
        // page.
        if ("queryTitle".equals(e.getName())) { // 购方抬头查询
            CreateInvoiceControl.queryBuyerTitle((String) this.getModel().getValue("buyername"),
                    "querytitlediy", this, this.getView().getPageId());
            return;
        }
        // Any hasIssueInvoice launch parameter stops code and number handling.
        Object hasIssueInvoice = this.getView().getFormShowParameter().getCustomParam("hasIssueInvoice");
        if (hasIssueInvoice != null) {
            return;
        }
        if ("setNextInvoiceCodeNo".equals(e.getName())) {
            // All-electronic and electronic-paper invoices get no code or number: the fields are
            // cleared and hidden, and the credit quota is shown instead. Other types show and
            // fetch the next code and number, except on batch pages.
            if (InvoiceUtils.isAllEInvoice((String) this.getModel().getValue("invoicetype")) || AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
                CreateInvoiceControl.setNextInvoiceCodeNoNull(this.getView());
                this.getView().setVisible(Boolean.FALSE, "labelap3", "labelap32", "invoicecode", "invoiceno");
                // 设置授信额度
                CreateInvoiceControl.setCreditQuota(this);
                return;
            } else {
                // 从待开发票进入时不请求发票号码
                if (StringUtils.isEmpty(this.getPageCache().get("invoiceBatchFid"))) {
                    this.getView().setVisible(Boolean.TRUE, "labelap3", "labelap32", "invoicecode", "invoiceno");
                    CreateInvoiceControl.setNextInvoiceCodeNo(this.getView());
                }
            }
        }
    }

    // 用于清空开票锁
    public void pageRelease(EventObject e) {
        // The lock key holds only the user id, so closing this page force-releases the issue lock
        // held under that user's key, whichever page took it.
        String userId = RequestContext.get().getUserId();
        String key = "issueInvoiceLock" + userId;
        DLock.forceUnlock(key);
    }

    /**
     * Registered for the real-estate pickers but does nothing; their chosen values are handled in
     * propertyChanged.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

    }

    /**
     * Builds the invoice entity for this issue and runs risk control on it against
     * sim_invoice_wait on batch pages or sim_vatinvoice otherwise, with callback key
     * risk_control_check_ plus the event name. A true result pauses issuing and caches the event
     * args for confirmCallBack. Any exception returns false, which lets customEvent go on issuing.
     */
    private boolean antiReplayControl(CustomEventArgs e) {
        String event = e.getEventName();
        String param = e.getEventArgs();
        String batchFid = this.getPageCache().get("invoiceBatchFid");
        // The invalidPrimaryKey launch parameter must be a Long when present.
        Long invalidPrimaryKey = (Long) this.getView().getFormShowParameter().getCustomParam("invalidPrimaryKey");
        try {
            DynamicObject dynamicObject = getInvoice(batchFid, invalidPrimaryKey, param, this);
            List<DynamicObject> list = Collections.singletonList(dynamicObject);
            String callbackKey = "risk_control_check_" + event;
            String formId = StringUtils.isEmpty(batchFid) ? "sim_vatinvoice" : "sim_invoice_wait";
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(list, formId,
                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE, this, callbackKey);
            if (antiReplayControlFlag) {
                this.getView().getPageCache().put(callbackKey, param);
            }
            return antiReplayControlFlag;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Chooses where the entity comes from. Batch pages build from the loaded record in mode 1,
     * taking the order number from batchOrderNo and the equipment number from the form.
     * Void-and-reissue with a non-empty reorderno that matches an invoice's orderno builds from
     * that invoice in mode 0. Every other case, including a reissue with no match, builds a new
     * invoice from the event's items.
     */
    private DynamicObject getInvoice(String batchFid, Long invalidPrimaryKey, String param, AbstractFormPlugin plugin) {
        DynamicObject invoiceDynamicObject = null;
        boolean needBuildNewInvoice = false;
        if (StringUtils.isNotEmpty(batchFid)) {
            DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(batchFid), "sim_vatinvoice");
            invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, plugin.getView(),
                    waitInvoiceDynamicObject, 1);
            // Batch pages issue under the order number cached as batchOrderNo and the equipment
            // number now on the form.
            invoiceDynamicObject.set("orderno", plugin.getPageCache().get("batchOrderNo"));
            invoiceDynamicObject.set("jqbh", plugin.getView().getModel().getValue("jqbh"));
        } else if (invalidPrimaryKey != null) {
            // 作废重开
            invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(invalidPrimaryKey, "sim_vatinvoice");
            if (StringUtils.isNotEmpty(invoiceDynamicObject.getString("reorderno"))) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                        new QFilter("orderno", QCP.equals, invoiceDynamicObject.getString("reorderno")).toArray());
                if (dynamicObject != null) {
                    DynamicObject waitInvoiceDynamicObject = BusinessDataServiceHelper.loadSingle(dynamicObject.getPkValue(),
                            "sim_vatinvoice");
                    // 非批量编辑，仅是获取发票实体
                    invoiceDynamicObject = CreateInvoiceWaitControl.batchEditBuildInvoiceDynamicObject(plugin, plugin.getView(),
                            waitInvoiceDynamicObject, 0);
                } else {
                    needBuildNewInvoice = true;
                }
            } else {
                needBuildNewInvoice = true;
            }
        } else {
            needBuildNewInvoice = true;
        }
        if (needBuildNewInvoice) {
            invoiceDynamicObject = new IssueInvoiceHelper().buildNewInvoice(this, this.getView(), CreateInvoiceBaseControl.getItemsArs(param));
        }
        return invoiceDynamicObject;
    }
}
