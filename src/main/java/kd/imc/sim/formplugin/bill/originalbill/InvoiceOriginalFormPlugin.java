package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.CurrencyConstant;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceBuyerTypeEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.QueryTitleHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.model.DrawerInfo;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.DrawerStrategyWithFilterHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginAddControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginBaseControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginCopyRedInfoControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginRowControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginTaxCodeControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginZSFSControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillMergeHelper;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.issuing.util.RedInvoiceUtil;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.lang.time.StopWatch;

/**
 * 开票申请单表单插件
 */
public class InvoiceOriginalFormPlugin extends AbstractFormPlugin implements AfterF7SelectListener,
        BeforeF7SelectListener, SimFormPluginConstellationUntrans {
    /**
     * Page-cache key. propertyChanged writes "1" under it on every field change, and the save
     * click and afterBindData remove it. openInvoice reads it and refuses to issue while it is set
     * and the bill status is no-approval-required, so edits that were never saved cannot be
     * issued.
     */
    public static final String BILL_EDIT = "billEdit";
    /**
     * Page-cache key. afterCopyData sets it, afterBindData runs fromCopy when it is present and
     * removes it near its end, so the copy reset runs once per copy. formEdit also reads it so
     * that copied bills do not register the needCheckTotalAmount cache entry.
     */
    public static final String FROM_COPY = "fromCopy";
    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalFormPlugin.class);
    /**
     * Client-callback name. Row operations and amount edits register it with a 100 ms delay
     * instead of recomputing inline. clientCallBack then calls updateBillTotalAmount, so header
     * totals are rebuilt after the model change for the row has finished.
     */
    public static final String UPDATE_BILL_TOTAL_AMOUNT = "updateBillTotalAmount";
    /**
     * 购方名称自定义控件key
     */
    private static final String CUSTOM_CONTROL_KEY = "epnamequery";
    /**
     * Bill-source codes for which formEdit disables the taxadjust switch. The set is immutable, so
     * this single static instance serves every plugin instance.
     */
    private static final Set<String> disableTaxAdjust = new ImmutableSet.Builder<String>().add("3").add("4").add("5")
            .add("7").build();

    /**
     * Wiring for the events handled below. Toolbar items reach itemClick, the three listed fields
     * reach click, and the text fields registered through InvoiceOriginalFormControl use the same
     * keys that click handles. Each listed base-data field gets both F7 listeners, so
     * beforeF7Select can add filters and afterF7Select can fill the row.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap", "advcontoolbarap");
        this.addClickListeners("saleraddr", "buyername", "buyeraddr");
        // 注册文本字段点击事件
        InvoiceOriginalFormControl.addTextEditClickListener(this, new String[] { "infocode", "blueinvoiceno",
                "blueinvoicecode", "startplace", "endplace", "travelerstartplace", "travelerendplace",
                "saleprincename" });

        // 注册F7选择监听
        this.addF7SelectListener("goodsid", "materialtype", "taxratecodeid", "expenseitem", "materielfield",
                "mergerule", "operator", "unitfield", "bizcontroltype", "salebasedata");
    }

    /**
     * Looks up each key as a BasedataEdit and attaches this plugin as both the before and after F7
     * listener. A key with no control on the current layout returns null and is skipped, so the
     * list can name fields that only some layouts contain.
     */
    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().<BasedataEdit> getControl(key);
            if (basedataEdit != null) {
                basedataEdit.addAfterF7SelectListener(this);
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    /**
     * Each branch opens a list or dialog whose close-callback id is either the control key itself
     * or a named id. closedCallBack switches on the same ids to write the selection back, so a new
     * key here needs a matching case there.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();

        switch (key) {
            case "blueinvoiceno":
            case "blueinvoicecode":
                // 蓝票信息选择后返回 closed回调
                this.openVatInvoiceListView();
                break;
            case "infocode":
                // The same test that closedCallBack's infocode case makes through isAllEleInvoice,
                // which also covers electronic paper invoices. Both sides therefore agree on
                // whether the selection is a red confirmation bill or a red information table.
                if (this.isAllEleInvoice() || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                    // 红字确认单选择后返回 closed回调
                    this.openRedConfirmBillView();
                } else {
                    // 红字信息表选择后返回 closed回调
                    this.openRedInvoiceListView();
                }
                break;
            case "saleraddr":
                // Invoice settings are narrowed to the seller's tax number. The chosen row comes
                // back under close_call_back_seller_bank_addr and is handled by
                // CreateInvoiceViewCloseCallBackControl.
                QFilter qFilter = new QFilter("taxno", "=", this.getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            case "buyeraddr":
                // The dialog receives the resolved organisation and the buyer name typed so far.
                // Its returned map fills buyeraddr and buyerbank, and fills email and phone only
                // when both are still empty.
                Object orgId = this.getOrgId();
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", orgId);
                customParams.put("name", this.getModel().getValue("buyername"));
                ViewUtil.openDialog(this,
                        ResManager.loadKDString("购方抬头信息列表", "InvoiceOriginalFormPlugin_53",
                                "imc-sim-formplugin", new Object[0]),
                        customParams, "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
                break;
            case "startplace":
            case "endplace":
                // Opens the administrative-division list. closedCallBack writes the chosen
                // division's name into the same-named column of the freights grid's first selected
                // row, because the key is reused as the callback id.
                ListShowParameter showParameter =
                        ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                getView().showForm(showParameter);
                break;
            // Same list as the freight places. The result goes into the travelers grid row under
            // the key that opened it.
            case "travelerstartplace":
            case "travelerendplace":
                showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                getView().showForm(showParameter);
                break;
            // Same list again. For this key the division name is split into province and city
            // before being written to the estatesales row.
            case "saleprincename":
                showParameter = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                getView().showForm(showParameter);
                break;
            default:
        }
    }

    /**
     * 判断发票是否是全电或电子发票(纸质)
     */
    private boolean isAllEleInvoice() {
        Object invoiceType = this.getModel().getValue("invoicetype");
        return InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType))
                || AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
    }

    /**
     * Builds the filter for the red confirmation bill picker step by step and opens the list with
     * callback id infocode, which closedCallBack sends to setRedConfirmBill. Only uploaded,
     * issue-status-2 bills that are unused, allowed for the organisation, matching the seller and
     * in confirm status 01 or 04 are offered.
     */
    private void openRedConfirmBillView() {
        // 只能选择已上传的单据
        QFilter filter = new QFilter("uploadstatus", "=", "1");

        BigDecimal totalAmount = (BigDecimal) getModel().getValue("totalamount");
        BigDecimal totalTax = (BigDecimal) getModel().getValue("totaltax");

        // Amount matching applies only to a nonzero bill. A new bill with totalamount 0 skips both
        // amount filters and sees confirmation bills of any amount; a bill with totalamount -113
        // and totaltax -13 sees only bills with exactly those two values.
        if (!BigDecimalUtil.compareZero(totalAmount)) {
            // 金额不为0时，按价税合计和税额精确匹配
            QFilter totalAmountFilter = new QFilter("totalamount", "=", totalAmount);
            QFilter totalTaxFilter = new QFilter("totaltax", "=", totalTax);
            filter = filter.and(totalAmountFilter).and(totalTaxFilter);
        }

        // 按购方税号或购方名称过滤
        Object buyerName = this.getModel().getValue("buyername");
        Object buyerTaxNo = this.getModel().getValue("buyertaxno");
        // The tax number is preferred and the name is only a fallback. When both are blank no
        // buyer filter is added and confirmation bills for every buyer of the seller are listed.
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            QFilter buyerFilter;
            if ("E12".equals(getModel().getValue("specialtype"))) {
                // 特殊票种E12，以单据购方匹配确认单销方
                buyerFilter = new QFilter("salertaxno", "=", buyerTaxNo);
            } else {
                buyerFilter = new QFilter("buyertaxno", "=", buyerTaxNo);
            }
            filter = filter.and(buyerFilter);
        } else if (StringUtils.isNotBlank(buyerName)) {
            QFilter buyerFilter;
            if ("E12".equals(getModel().getValue("specialtype"))) {
                // 特殊票种E12，以单据购方匹配确认单销方
                buyerFilter = new QFilter("salername", "=", buyerName);
            } else {
                buyerFilter = new QFilter("buyername", "=", buyerName);
            }
            filter = filter.and(buyerFilter);
        }
        filter = filter.and(new QFilter("issuestatus", "=", "2"));

        // orgid may hold a loaded DynamicObject or a bare Long, and both forms are reduced to the
        // primary key; any other type would fail the cast.
        Object org = this.getModel().getValue("orgid");
        Long orgPk;
        if (org instanceof DynamicObject) {
            orgPk = ((DynamicObject) org).getLong("id");
        } else {
            orgPk = (Long) org;
        }
        // 电子发票(纸质)
        Object isElePaper = getModel().getValue("iselepaper");
        String invoiceType = (String) getModel().getValue("invoicetype");
        // Electronic paper bills are matched first, by their normal or special class only. Other
        // bills use a wider code set that also includes the all-electric normal type, so the
        // ordering of these branches decides which code list applies.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                filter = filter.and(new QFilter("originalinvoicetype", "in", new String[] { "026", "007" }));
            } else {
                filter = filter.and(new QFilter("originalinvoicetype", "in", new String[] { "028", "004" }));
            }
        } else if (InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            filter = filter.and(new QFilter("originalinvoicetype", "in", new String[] { "026", "007", "10xdp" }));
        } else {
            filter = filter.and(new QFilter("originalinvoicetype", "in", new String[] { "028", "004", "08xdp" }));
        }
        // 确认状态过滤
        QFilter confirmStatusFilter = new QFilter("confirmstatus", "in", new String[] { "01", "04" });
        // 组织可用的确认单
        QFilter baseDataFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
        // 只选择未被使用的数据
        QFilter billUsedFilter = RedConfirmHelper.getBillUsedFilter();
        // 只选择当前销方的单据
        QFilter taxNoFilter;
        // The seller side follows the same swap as the buyer filter above: for special type E12
        // the bill's seller tax number is compared with the confirmation bill's buyer tax number.
        if ("E12".equals(getModel().getValue("specialtype"))) {
            // 特殊票种E12，以单据销方匹配确认单购方
            taxNoFilter = new QFilter("buyertaxno", "=", getModel().getValue("salertaxno"));
        } else {
            taxNoFilter = new QFilter("salertaxno", "=", getModel().getValue("salertaxno"));
        }
        filter = filter.and(baseDataFilter).and(billUsedFilter).and(taxNoFilter).and(confirmStatusFilter);
        ViewUtil.openListPage(this, filter, "sim_red_confirm_bill", "infocode", true, false, null, null, null);
    }

    /**
     * 打开购方抬头列表
     */
    private void chooseBuyerTitle() {
        ViewUtil.openListPage(this, ImcBaseDataHelper.getInvTitleFilter(getOrgId()),
                "bdm_invice_title_strate", "close_call_back_buyer_name");
    }

    /**
     * Converts the comma-separated infocode value into serial numbers of sim_red_info records of
     * the same organisation and passes them, with the organisation, applicant and both tax
     * numbers, to the approval-check dialog. The dialog's result returns under callback id
     * infocode. A blank infocode leaves the serial-number array null.
     */
    private void openRedInvoiceListView() {
        String infocode = getModel().getValue("infocode").toString();
        String[] codeArr = null;
        Object orgId = this.getOrgId();
        if (StringUtils.isNotBlank(infocode)) {
            String[] infos = infocode.split(",");
            QFilter filter = new QFilter("infocode", "in", infos).and("org", "=", orgId);
            DynamicObject[] ids = BusinessDataServiceHelper.load("sim_red_info", "infoserialno", filter.toArray());
            // The array is sized by the records found, not by the codes typed, so a code without a
            // matching record drops out: for "A,B" with only A on file one serial number is
            // passed.
            codeArr = new String[ids.length];
            for (int i = 0; i < ids.length; i++) {
                codeArr[i] = ids[i].getString("infoserialno");
            }
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("infoserialnos", codeArr);
        params.put("orgPk", orgId);
        // The applicant is mandatory; without it a tip is shown for 3 seconds and no dialog opens,
        // even though the serial-number query above has already run.
        if (StringUtils.isBlank((Object) this.getModel().getValue("applicant"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择红字信息表申请方", "InvoiceOriginalFormPlugin_1", "imc-sim-formplugin", new Object[0]),
                    3000);
            return;
        }
        params.put("applicant", this.getModel().getValue("applicant"));
        params.put("buyertaxno", this.getModel().getValue("buyertaxno"));
        params.put("salertaxno", this.getModel().getValue("salertaxno"));
        ViewUtil.openDialog(this, null, params, "sim_redinfo_approve_check", "infocode", false);
    }

    /**
     * Builds the filter for the blue-invoice picker: normal-status invoices of this organisation,
     * of the family matching the bill's invoice type, for the right buyer, with the same
     * electronic-paper flag, excluding three buyer types, and issued as blue invoices. The result
     * returns under callback id blueinvoicecode to setBlueInvoiceInfo.
     */
    private void openVatInvoiceListView() {
        // 只能选择正常状态的蓝字发票
        QFilter qFilter = new QFilter("invoicestatus", "in", InvoiceStatus.NormalStatusArray).and("orgid", "=",
                this.getOrgId());

        // 蓝票类型
        String invoiceType = (String) getModel().getValue("invoicetype");
        // 普票类型
        if (InvoiceUtils.isNormalInvoice(invoiceType)) {
            qFilter.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
            // 全电类型
        } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // 全电专票
            if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoiceType)) {
                qFilter.and("invoicetype", "in",
                        new String[] { InvoiceType.ALL_E_SPECIAL.getTypeCode(),
                                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(),
                                InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(), });
                // 全电普票
            } else if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                qFilter.and("invoicetype", "in",
                        new String[] { InvoiceType.ALL_E_NORMAL.getTypeCode(),
                                InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                                InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(), });
            }
            qFilter.and("invoicestatus", "in", new String[] { "0", "2" });
        } else {
            qFilter.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
        }
        // 特殊票种02，以销方税号匹配
        if ("02".equals(this.getModel().getValue("specialtype"))) {
            Object salerTaxNo = this.getModel().getValue("salertaxno");
            if (StringUtils.isNotBlank(salerTaxNo)) {
                qFilter.and("buyertaxno", "=", salerTaxNo);
            }
        } else {
            Object buyerTaxNo = this.getModel().getValue("buyertaxno");
            if (StringUtils.isNotBlank(buyerTaxNo)) {
                qFilter.and("buyertaxno", "=", buyerTaxNo);
            }
        }
        // 按是否电子发票(纸质)过滤
        boolean elePaper = AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"));
        // Electronic paper bills see only invoices flagged "1", all other bills see only invoices
        // not flagged "1", so the two kinds never mix.
        qFilter.and("iselepaper", elePaper ? "=" : "!=", "1");

        // 排除指定的购方类型
        ImmutableSet<String> buyerTypes = ImmutableSet.of("8", "9", "10");
        qFilter.and("buyertype", "not in", buyerTypes);
        // 只查询蓝字发票
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "blueinvoicecode");
    }

    /**
     * Dispatches toolbar clicks that beforeItemClick did not cancel. The four row operations
     * register UPDATE_BILL_TOTAL_AMOUNT so totals are recomputed once the row change is in place.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "save":
                this.getPageCache().remove(BILL_EDIT);
                break;
            case "itemdel":
                this.goodsItemDel();
                break;
            case "nextquery":
                PermissionHelper.checkPermission("sim", "sim_original_bill", ImcPermItemEnum.IMC_NEXT_QUERY);
                BillHelper.nextQuery(this, new Object[] { getModel().getDataEntity().getPkValue() });
                break;
            case "refresh":
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("刷新成功", "InvoiceOriginalFormPlugin_2", "imc-sim-formplugin", new Object[0]),
                        2500);
                break;
            case "addrow":
                EntryGrid grid = this.getControl("sim_original_bill_item");
                // The grid's client-side row count is passed to addRow, which receives it as the
                // number of rows already shown.
                Object rowcount = grid.getEntryData().getData().get("rowcount");
                OriginalBillPluginRowControl.addRow(this.getView(), (Integer) rowcount);
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "delrow":
                this.deleteRow();
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "newdiscountrow":
                OriginalBillPluginRowControl.addDiscountRow(this, this.getView());
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "copyrow":
                OriginalBillPluginRowControl.copyRow(this, this.getView());
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            // Permission is checked against the bill's own organisation. The refresh afterwards
            // runs whatever openInvoice did, including when it returned early after showing a tip.
            case "openinvoice":
                PermissionHelper.checkPermission("sim", "sim_original_bill", DynamicObjectUtil.getDynamicObjectLongValue(getModel().getValue("orgid")),
                ImcPermItemEnum.IMC_SIM_OPEN_INVOICE);
                this.openInvoice();
                this.getView().invokeOperation("refresh");
                break;
            // Clears the edit-amount cache entries that formEdit stores under the bill number, but
            // only when the needCheckTotalAmount marker exists. Any failure is swallowed so
            // closing the page cannot be blocked by cache trouble.
            case "close":
                try {
                    String billno = (String) getModel().getValue("billno");
                    String originAmount = CacheHelper.get(billno + "needCheckTotalAmount");
                    if (StringUtils.isNotBlank(originAmount)) {
                        OriginalBillFormEditUtil.removeCacheHelperEditAmount(billno);
                    }
                } catch (Exception e) {
                    // 清理缓存失败不影响关闭
                }
                break;
            // The machine-number check runs on the full data entity before the preview opens.
            case "bill_process_preview":
                DynamicObject bill = this.getModel().getDataEntity(true);
                EquipmentHelper.checkIssueOriginalBillJQBH(bill);
                OriginalBillPluginPreviewIssueControl.openProcessPreview(bill, this);
                break;
            // For a bill already stored under this number and organisation, the stored item
            // primary keys are passed by row position so the import dialog can match its rows to
            // existing ones. Example: a stored bill with two items sends {"id": billPk, "0": pk0,
            // "1": pk1}. UPDATE_ITEM is added when the bill already has an invoice relation. The
            // dialog's result comes back under importitems and is processed by createItems.
            case "importitems":
                Object org = this.getModel().getValue("orgid");
                long orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
                PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.ITEMS_IMPORT);
                // 单据已存在时传递明细主键
                HashMap<String, Object> seqPkMap = new HashMap<>(8);
                Object billNoStr = this.getModel().getValue("billno");
                if (null != org) {
                    QFilter filters = new QFilter("billno", "=", billNoStr)
                            .and("orgid", "=", ((DynamicObject) org).getPkValue());
                    DynamicObject[] array =
                            BusinessDataServiceHelper.load("sim_original_bill",
                                    PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                                    filters.toArray());
                    if (array.length > 0) {
                        Object pkValue = array[0].getPkValue();
                        QFilter filter = new QFilter("sbillid", "=", pkValue);

                        // 存储单据明细的主键
                        seqPkMap = new HashMap<>();
                        seqPkMap.put("id", array[0].getPkValue());
                        DynamicObjectCollection items = array[0].getDynamicObjectCollection("sim_original_bill_item");
                        for (int i = 0; i < items.size(); i++) {
                            DynamicObject item = items.get(i);
                            seqPkMap.put(String.valueOf(i), item.getPkValue());
                        }
                        // 单据已关联发票时只更新明细
                        if (QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray())) {
                            seqPkMap.put("UPDATE_ITEM", "UPDATE_ITEM");
                        }
                    }
                }
                seqPkMap.put("orgId", orgId);
                seqPkMap.put("specialtype", this.getModel().getValue("specialtype"));
                seqPkMap.put("invoicetype", this.getModel().getValue("invoicetype"));
                seqPkMap.put("iselepaper", this.getModel().getValue("iselepaper"));
                ViewUtil.openDialog(this, seqPkMap, "sim_bill_items_import", "importitems");
                break;
            case "bill_pratiques_part":
                // 打开工作台
                Map<String, Object> partMap = new HashMap<>(1);
                partMap.put("step", "process");
                partMap.put("pageSource", "pratiques");
                this.openPartWorkBench(partMap);
                break;
            // billProcess is only reached if checkSpecialBill returns normally.
            case "bill_process":
                // 状态校验
                checkSpecialBill("单据处理");
                this.billProcess();
                break;
            default:
                break;
        }
    }
    /**
     * 打开工作台
     *
     * @param param
     */
    public void openPartWorkBench(Map<String, Object> param) {
        Object[] primaryKeyValues = {this.getView().getModel().getDataEntity().get("id")};
        try {
            InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
            originalBillPlugin.checkPartWorkbenchData(this, primaryKeyValues);
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            return;
        }
        param.put("pks", primaryKeyValues);
        ViewUtil.openDialog(this, param, "sim_split_process", "sim_split_process");
    }

    /**
     * Reloads the bill from the database by id instead of passing the form's data entity, so the
     * workbench works on the stored state and not on unsaved edits.
     */
    protected void billProcess() {
        Object billId = this.getView().getModel().getDataEntity().get("id");
        Map<String, Object> map = new HashMap<>(1);
        map.put("step", "process");
        InvoiceOriginalBillPlugin originalBillPlugin = new InvoiceOriginalBillPlugin();
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "sim_original_bill");
        // 打开工作台
        originalBillPlugin.openWorkBench(this, new DynamicObject[] { bill }, map);
    }
    /**
     * Checks the machine number on the form's data entity, then runs the shared special-bill check
     * for the current id with the given operation description.
     */
    private void checkSpecialBill(String description) {
        Object id = this.getView().getModel().getDataEntity().get("id");
        DynamicObject bill = this.getModel().getDataEntity();
        EquipmentHelper.checkIssueOriginalBillJQBH(bill);
        InvoiceOriginalBillPlugin invoiceOriginalBillPlugin = new InvoiceOriginalBillPlugin();
        invoiceOriginalBillPlugin.checkSpecialBill(new Object[] { id }, description);
    }
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Apart from the ten listed keys, every toolbar action on a closed bill (closestatus "1")
     * throws a KDBizException before its handler runs. trackup is cancelled when the trace helper
     * reports nothing to show.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        ImmutableSet<String> keySet = ImmutableSet.of("billcopy", "nextquery", "trackup", "queryinvoices",
                "btn_import", "addbill", "refresh", "workout", "viewflowchart", "close");
        if (!keySet.contains(itemKey)) {
            Object closeStatus = this.getModel().getValue("closestatus");
            if ("1".equals(closeStatus)) {
                throw new KDBizException(
                        ResManager.loadKDString("单据已关闭不能执行该操作", "InvoiceOriginalFormPlugin_4", "imc-sim-formplugin", new Object[0]));
            }
        }
        if ("trackup".equals(itemKey)) {
            if (!BillHelper.originalBillTrackup(this, this.getView().getEntityId(),
                    new Object[] { this.getModel().getValue("id") })) {
                evt.setCancel(true);
            }

        }
    }

    /**
     * A copied bill must not look like it came from its source: source fields are cleared,
     * billsource becomes "6" (the value setInfoCode and setBlueInvoiceInfo treat as a new bill)
     * and confirmstate returns to "0". FROM_COPY tells afterBindData to reset the issued figures.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 复制后重置来源等字段
        this.getView().setEnable(true, "salertaxno", "salername", "buyerproperty", "salesorg", "settlementorg",
                "capitalorg");
        this.getModel().setValue("systemsource", "");
        this.getModel().setValue("billsource", "6");
        this.getModel().setValue("billsourcetype", "A");
        this.getModel().setValue("confirmstate", "0");
        this.getModel().setValue("editable", "");
        this.getPageCache().put(FROM_COPY, FROM_COPY);
    }

    /**
     * Runs before values are shown. Bills whose system source is AR get their protected fields
     * locked, and the discount-row button and terminal field are always hidden here.
     */
    @Override
    public void beforeBindData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String systemSource = dataEntity.getString("systemsource");
        // 来源于AR的单据控制字段不可编辑
        if (BotpHelper.isFromAr(systemSource)) {
            InvoiceOriginalFormControl.botpNotEdit(this);
        }

        this.getView().setVisible(false, "newdiscountrow", "terminalno");

        // 带来源参数打开时隐藏工具栏
        String customParam = (String) getView().getFormShowParameter().getCustomParam("source");
        if (StringUtils.isNotBlank(customParam)) {
            getView().setVisible(false, "toolbarap");
        }
    }

    /**
     * Sets up the page once data is bound: machine and terminal, split rule, status-dependent
     * buttons, red-letter fields, copy reset, item editability, quota sync and the reduced-tax
     * field. Errors are logged with their stack and rethrown so the page still fails visibly.
     */
    @Override
    public void afterBindData(EventObject e) {
        try {
            InvoiceOriginalFormControl.buyerNameEdit(this);
            // 设置默认值
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // taxadjust is forced off on every bind, so a reopened bill always starts without the
            // total-adjust switch.
            this.getModel().setValue("taxadjust", Boolean.FALSE);

            // Clears the edit marker before the setValue calls below; the data-changed flag is
            // reset separately near the end of this method.
            this.getPageCache().remove(BILL_EDIT);

            // getOrgId yields either the bill's organisation id or the request's organisation, and
            // both are parsed back to a long here.
            long orgId = Long.parseLong(this.getOrgId().toString());
            String taxno = (String) this.getModel().getValue("salertaxno");
            // 开票机编号不可用时清空
            if (EquipmentHelper.isDisableJQBH(this.getModel().getValue("salertaxno"),
                    this.getModel().getValue("jqbh"))) {
                this.getModel().setValue("jqbh", null);
            }
            // 根据组织加载开票机
            OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
            LOGGER.info("operationStatus:" + operationStatus);
            // The only difference between the two calls is the last flag, which is true only for a
            // new bill.
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", true);
            } else {
                EquipmentUtil.initEquipmentAndTerminal(this, orgId, taxno, "jqbh", "terminalno", false);
            }

            // 组织带出对应拆分规则
            SplitRuleHelper.bindSplitRuleByOrg(this, "splitrule", orgId, true);
            // 缓存明细最大税差
            this.getPageCache().put("itemsMaxTaxDiff",
                    new BillMergeHelper().getItemsMaxTaxDiff(dataEntity.getString("jqbh")).toPlainString());
            String systemSource = (String) this.getModel().getValue("systemsource");

            // 判断状态
            if (OperationStatus.ADDNEW.equals(operationStatus)) {
                Object billstatus = this.getModel().getValue("billstatus");
                this.getPageCache().put("isAddNew", "true");
                this.getModel().setValue("showsalerbank",
                        SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank"));
                this.getModel().setValue("showbuyerbank",
                        SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank"));
                // 非审核中、非审核通过的单据
                if (!(BillStatusEnum.IN_AUDIT.getCode().equals(billstatus))
                        && !(BillStatusEnum.AUDIT_SUCCESS.getCode().equals(billstatus))) {
                    OpenStyle openStyle = getView().getFormShowParameter().getOpenStyle();
                    // 新增场景
                    if (!BotpHelper.isFromAr(systemSource) && !("BGD_COLLECT".equals(systemSource))) {
                        if ("3".equals(this.getModel().getValue("billsource"))) {
                            OriginalBillPluginAddControl.initBotpBill(this);
                            getView().setVisible(true, "save");
                            getView().setVisible(false, "shelve", "refresh", "nextquery");
                        } else {
                            OriginalBillPluginAddControl.initNewBill(this, this.getView());
                            getView().setVisible(true, "save");
                            getView().setVisible(false, "shelve", "refresh", "nextquery");
                            getView().setVisible(false, "travelerflex");
                        }
                    } else if (ShowType.InContainer.equals(openStyle.getShowType())) {
                        // 嵌入容器打开
                        getView().setVisible(false, "toolbarap", "shelve", "refresh", "nextquery",
                                "addrow", "copyrow");
                    } else {
                        // The refreshKey marker makes the hide happen only on the first bind;
                        // later binds of the same page, such as after a refresh, skip it.
                        String refreshKey = this.getPageCache().get("refreshKey");
                        if (StringUtils.isBlank(refreshKey)) {
                            getView().setVisible(false, "submit", "shelve", "refresh", "nextquery",
                                    "audit", "viewflowchart", "addrow", "copyrow");
                            // 防止刷新时重复执行
                            this.getPageCache().put("refreshKey", "refreshKey");
                        }
                    }
                }
                // 判断查看状态
            } else if (OperationStatus.VIEW.equals(operationStatus)) {
                // 设置单据状态为查看态
                getView().setStatus(OperationStatus.VIEW);
                getView().setVisible(false, "save");
                getView().setVisible(true, "shelve");
                getView().setEnable(false, "attachmentpanelap");
            } else if (OperationStatus.EDIT.equals(operationStatus)) {
                // 判断编辑状态
                Object confirmState = this.getModel().getValue("confirmstate");
                Object billStatus = this.getModel().getValue("billstatus");
                Object validState = this.getModel().getValue("validstate");
                // 确认状态非2、有效状态正常且单据状态可编辑时才能修改
                if (!"2".equals(confirmState)
                        && "0".equals(validState)
                        && BillStatusEnum.isEditStatus(billStatus)) {
                    formEdit();
                }

                if ("2".equals(validState)) {
                    this.getView().setEnable(false, "travelerflex", "vehichevesselflex");
                    getView().setVisible(false, "advconbaritemap5", "advconbaritemap6", "advconbaritemap7", "advconbaritemap8");
                }
            }
            // 判断确认状态
            String confirmState = dataEntity.getString("confirmstate");
            // 确认状态为1或2时禁用含税标志
            if ("2".equals(confirmState)
                    || "1".equals(confirmState)) {
                this.getView().setEnable(false, "hsbz");
                // 未确认的单据含税标志可编辑
            } else if ("0".equals(confirmState)) {
                this.getView().setEnable(true, "hsbz");
            }
            // 判断单据属性
            if ("-1".equals(dataEntity.getString("billproperties"))) {
                getView().setVisible(true, "redinfo");
                this.setRedOriginlBillVisibleColumn(false);
            } else {
                getView().setVisible(false, "redinfo");
            }
            // 拷贝
            if (StringUtils.isNotBlank(this.getPageCache().get(FROM_COPY))) {
                fromCopy(dataEntity);
            }
            // 指定来源的单据隐藏明细编辑按钮
            ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
            if (billSourceSet.contains(dataEntity.getString("billsource"))) {
                showEditItem(false);
            }
            String complete = dataEntity.getString("billcomplete");
            getView().setVisible(true, "itemdel");

            DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
            // 初始化购方名称控件及发票类型特殊状态
            initCustomControl();
            String invoiceType = String.valueOf(this.getView().getModel().getValue("invoicetype"));
            OriginalBillPluginControl.initInvoiceSpecialType(this, invoiceType);
            // 只读业务字段编辑性
            Object editable = this.getModel().getValue("editable");
            // The condition reduces to: editable is non-blank, or the bill is incomplete, or the
            // page is not new and the system source is a push-down source. For example an
            // incomplete bill always goes through editableInfluence, whatever its source.
            if (StringUtils.isNotBlank(editable) || (!OperationStatus.ADDNEW.equals(operationStatus)
                    && BotpHelper.isBotpSystemSource(String.valueOf(systemSource))
                    && !BotpHelper.isNotComplete(complete)) || BotpHelper.isNotComplete(complete)) {
                InvoiceOriginalFormControl.editableInfluence(itemList, editable, this);
            }
            // Incomplete bills get their row buttons back even if an earlier step hid them.
            if (BotpHelper.isNotComplete(complete)) {
                getView().setVisible(true, "addrow", "newdiscountrow", "copyrow");
            }

            // AR下推的完整单据控制明细编辑性
            if (BotpHelper.isArBotpCompleteBill(systemSource, complete)) {
                InvoiceOriginalFormControl.dealItemEnalbeStatus(itemList, this);
                InvoiceOriginalFormControl.enableUnitChange(itemList, this);
                getView().setEnable(false, "hsbz");
            }
            DynamicObject entity = this.getModel().getDataEntity();
            if ("3".equals(entity.getString("billsource"))) {
                getView().setVisible(true, "itemdel");
            }
            // 单据已关联发票时不可增删明细
            Object pkValue = entity.getPkValue();
            QFilter filter = new QFilter("sbillid", "=", pkValue);
            if (null != pkValue && !Objects.equals(pkValue, 0L) && QueryServiceHelper.exists("sim_bill_inv_relation", filter.toArray())) {
                getView().setVisible(false, "itemdel", "addrow", "newdiscountrow", "copyrow");
                getView().setEnable(false, "billno", "billdate", "reductiontaxtype", "bizcontroltype");
            }
            // FROM_COPY is removed only after fromCopy and every visibility step above have run,
            // so the copy reset happens once per copy.
            InvoiceOriginalFormControl.notEdit(this);
            this.getPageCache().remove(FROM_COPY);

            // 非全电发票，检查是否需要同步额度
            if (!InvoiceUtils.isAllEInvoice(String.valueOf(getModel().getValue("invoicetype")))) {
                SynchronizationQuotaHelper.checkAndOpenSyncQuota(this, this.getModel().getValue("salertaxno") + "", this.getModel().getValue("jqbh") + "");
            }

            OriginalBillPluginControl.changeSpecialType(this);
            // 电子发票(纸质)清空电票特有字段
            if (AllEleAuthHelper.isElePaper(getModel().getValue("iselepaper"))) {
                OriginalBillFormEditUtil.clearElePaperOtherData(getModel());
            }
            // 清除修改标记
            this.getModel().setDataChanged(false);

            // 非全电发票隐藏减按计征类型
            if (!InvoiceUtils.isAllEInvoice(dataEntity.getString("invoicetype"))) {
                getView().setVisible(false, "reductiontaxtype");
            }
            // 乐企通道隐藏减按计征类型
            if (EnterpriseHelper.isLqptChannel((String) this.getModel().getValue("salertaxno"))) {
                getView().setVisible(false, "reductiontaxtype");
            }
            getView().setVisible(false, "reductiontaxtype");

            if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(dataEntity.getString("taxationstyle"))) {
                // 征收方式为减按计征时显示控件
                getView().setVisible(true, "reductiontaxtype");
            }

        } catch (Exception ex) {
            LOGGER.error("OriginalBillPluginInitError" + ex.getMessage(), ex);
            throw ex;
        }

    }

    /**
     * The flag is passed straight through as the enable flag, so lock=false disables the ten
     * amount, price, rate and item columns on every row. afterDoOperation calls it with false
     * after a save of a complete source-3 bill.
     */
    private void lockItemEdit(boolean lock) {
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
        for (int i = 0; i < itemList.size(); i++) {
            ViewUtil.setEntryRowEnable(this.getView(), "num", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "amount", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "taxamount", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "unitprice", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "taxunitprice", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "taxrate", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "taxratecodeid", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "expenseitem", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "materielfield", lock, i);
            ViewUtil.setEntryRowEnable(this.getView(), "goodsid", lock, i);
        }
    }

    /**
     * Shows or hides the four row-edit buttons together.
     */
    private void showEditItem(Boolean aFalse) {
        this.getView().setVisible(aFalse, "addrow", "itemdel", "newdiscountrow", "copyrow");
    }

    /**
     * Resets the issued figures of a copied bill so it looks unissued. Header surplus values
     * restart from invoiceamount and totaltax. Each row's remaining values restart from its own
     * num, tax and amount: with hsbz "0" a row with amount 100 and taxamount 113 gets
     * remainvalidamount 100, with any other hsbz it gets 113.
     */
    private void fromCopy(DynamicObject dataEntity) {
        // 显示明细按钮
        showEditItem(true);
        this.getView().setEnable(true, "sim_original_bill_item");
        this.getView().setEnable(false, "taxationstyle");
        // 设置单据属性
        this.getModel().setValue("billproperties", dataEntity.get("billproperties"));

        this.getModel().setValue("mainissuedamount", 0);
        this.getModel().setValue("mainissuedtax", 0);
        this.getModel().setValue("confirmamount", 0);
        this.getModel().setValue("maintaxdeviation", 0);
        this.getModel().setValue("surplusamount", dataEntity.get("invoiceamount"));
        this.getModel().setValue("surplustax", dataEntity.get("totaltax"));
        // 清空已开信息
        this.getModel().setValue("invoicecode", null);
        this.getModel().setValue("invoiceno", null);
        this.getModel().setValue("issuetime", null);
        this.getModel().setValue("invoicestatus", null);
        this.getModel().setValue("invoicedtotalamount", null);
        this.getModel().setValue("invoicedtax", null);
        this.getModel().setValue("invoicedamount", null);
        this.getModel().setValue("applicant", "");
        this.getModel().setValue("infocode", "");
        this.getModel().setValue("blueinvoicecode", "");
        this.getModel().setValue("blueinvoiceno", "");
        this.getModel().setValue("originalissuetime", null);
        // 清空明细已开信息
        DynamicObjectCollection items = dataEntity.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            this.getModel().setValue("remainvalidnum", items.get(i).get("num"), i);
            this.getModel().setValue("remainvalidtax", items.get(i).get("tax"), i);
            if ("0".equals(dataEntity.get("hsbz"))) {
                // 不含税取金额
                this.getModel().setValue("remainvalidamount", items.get(i).get("amount"), i);
            } else {
                // 含税取含税金额
                this.getModel().setValue("remainvalidamount", items.get(i).get("taxamount"), i);
            }
            this.getModel().setValue("taxdeviation", 0, i);
            this.getModel().setValue("amountdeviation", 0, i);
            this.getModel().setValue("numdeviation", 0, i);
            this.getModel().setValue("issuedamount", 0, i);
            this.getModel().setValue("issuedtax", 0, i);
            this.getModel().setValue("issuedtotaltaxamount", 0, i);
            this.getModel().setValue("zeropushflag", null, i);
        }
        // 设置红字字段可见性
        String property = dataEntity.getString("billproperties");
        // A copied red bill goes through the resetting variant, which clears the red-letter
        // references so the copy cannot reuse the source's red documents.
        if ("-1".equals(property)) {
            setRedOriginlBillVisibleColumn();
        }
    }

    private void setRedOriginlBillVisibleColumn() {
        setRedOriginlBillVisibleColumn(true);
    }

    /**
     * Lays out the red-letter reference fields for three cases: special non-electric invoices (red
     * information table with applicant), normal non-electric invoices (blue invoice code, number,
     * type and reason), and all-electric or electronic paper bills (confirmation bill fields,
     * mostly read-only). isReSetValue decides whether the stored references are cleared as well;
     * the field list cleared differs slightly per case.
     */
    private void setRedOriginlBillVisibleColumn(boolean isReSetValue) {
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        boolean isSpecialInvoice = InvoiceUtils.isSpecialInvoice(invoiceType);
        // 电子发票(纸质)
        Object isElePaper = getModel().getValue("iselepaper");
        // Electronic paper bills are treated as non-special here even if their type is special, so
        // the applicant and infocode visibility set next follows the electronic layout.
        if (AllEleAuthHelper.isElePaper(isElePaper)) {
            isSpecialInvoice = false;
        }
        boolean elePaper = AllEleAuthHelper.isElePaper(isElePaper);
        // A first pass that each branch below overrides for the fields it names.
        this.getView().setVisible(isSpecialInvoice, new String[] { "applicant", "infocode" });


        // Neither all-electric nor electronic paper: the classic red-letter layout.
        if (!InvoiceUtils.isAllEInvoice(invoiceType) && !elePaper) {
            // 专票
            if (isSpecialInvoice) {
                this.getView().setVisible(false,
                        new String[] { "salerorbuyer", "blueinvoicetype", "redreason", "originaletaxinvoiceno" });
                this.getView().setVisible(true, new String[] { "blueinvoicecode", "blueinvoiceno", "originalissuetime",
                        "infocode", "applicant" });
                this.getView().setEnable(true, new String[] { "blueinvoicecode", "blueinvoiceno", "originalissuetime",
                        "infocode", "applicant" });
                this.getModel().setValue("salerorbuyer", null);
                if (isReSetValue) {
                    this.getModel().setValue("infocode", null);
                    this.getModel().setValue("originaletaxinvoiceno", null);
                    this.getModel().setValue("blueinvoicecode", null);
                    this.getModel().setValue("blueinvoiceno", null);
                    this.getModel().setValue("originalissuetime", null);
                    this.getModel().setValue("blueinvoicetype", null);
                    this.getModel().setValue("redreason", null);
                    this.getModel().setValue("applicant", null);
                }
            }
            // 普票
            else {
                this.getView().setVisible(false,
                        new String[] { "applicant", "infocode", "salerorbuyer", "originaletaxinvoiceno" });
                this.getView().setVisible(true, new String[] { "originalissuetime", "blueinvoicetype", "redreason",
                        "blueinvoiceno", "blueinvoicecode" });
                this.getView().setEnable(true, new String[] { "originalissuetime", "blueinvoicetype", "redreason",
                        "blueinvoiceno", "blueinvoicecode" });
                this.getModel().setValue("applicant", null);
                this.getModel().setValue("salerorbuyer", null);
                if (isReSetValue) {
                    this.getModel().setValue("infocode", null);
                    this.getModel().setValue("blueinvoicecode", null);
                    this.getModel().setValue("blueinvoiceno", null);
                    this.getModel().setValue("originalissuetime", null);
                    this.getModel().setValue("originaletaxinvoiceno", null);
                    this.getModel().setValue("blueinvoicetype", null);
                    this.getModel().setValue("redreason", null);
                }
            }
        }
        // 全电发票或电子发票(纸质)
        else {
            this.getView().setVisible(true, new String[] { "salerorbuyer", "infocode", "blueinvoicetype",
                    "blueinvoiceno", "originalissuetime", "redreason" });
            this.getView().setVisible(false, new String[] { "applicant", "blueinvoicecode" });
            // 电子发票(纸质)显示蓝票代码和原电子发票号码
            if (elePaper) {
                this.getView().setVisible(true, new String[] { "blueinvoicecode", "originaletaxinvoiceno" });
            }
            this.getView().setEnable(false, new String[] { "blueinvoicetype", "blueinvoicecode", "blueinvoiceno",
                    "originalissuetime", "salerorbuyer" });
            // 销、购方默认值
            OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
            if (OperationStatus.ADDNEW.equals(operationStatus)
                    && StringUtils.isBlank((Object) this.getModel().getValue("salerorbuyer"))) {
                this.getModel().setValue("salerorbuyer", "0");
            }
            this.getModel().setValue("applicant", null);
            // 重置值
            if (isReSetValue) {
                this.getModel().setValue("infocode", null);
                this.getModel().setValue("blueinvoicecode", null);
                this.getModel().setValue("blueinvoiceno", null);
                this.getModel().setValue("originalissuetime", null);
                this.getModel().setValue("blueinvoicetype", null);
                this.getModel().setValue("redreason", null);
                this.getModel().setValue("originaletaxinvoiceno", null);
                this.getModel().setValue("salerorbuyer", "0");
            }
            // Net result of the enables that follow: non-paper bills can edit blueinvoiceno but
            // not originalissuetime; electronic paper bills can edit neither, nor blueinvoicecode
            // or originaletaxinvoiceno.
            this.getView().setEnable(false, new String[] { "blueinvoiceno", "originalissuetime" });
            // 电子发票(纸质)禁用蓝票代码和原电子发票号码，其他可编辑蓝票号码
            if (elePaper) {
                this.getView().setEnable(false, new String[] { "blueinvoicecode", "originaletaxinvoiceno" });
            } else {
                this.getView().setEnable(true, new String[] { "blueinvoiceno" });
            }
        }
    }

    /**
     * Deletes the selected rows together with their discount partners, then recomputes the header.
     * Example with rows 0 normal, 1 discount, 2 normal: selecting 0 removes {0, 1}, selecting 1
     * removes {1, 0}, selecting 2 removes {2}. Nothing is deleted without a selection or when
     * confirmstate is not "0".
     */
    private void goodsItemDel() {
        EntryGrid entry = this.getControl("sim_original_bill_item");
        // 获取当前所选择的行
        int selectRows[] = entry.getSelectRows();
        // 未选择行时提示
        if (selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请选择要删除的商品行", "InvoiceOriginalFormPlugin_5", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // 仅未确认的单据允许删除
        if (!"0".equals(getModel().getValue("confirmstate"))) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该商品已拆分或确认，请回退单据或移步至已确认单据修改相关商品信息。", "InvoiceOriginalFormPlugin_6", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // 待删除的行 含以下两种场景
        // 一、选中折扣行，同时删除其前一被折扣行
        // 二、选中普通行，同时删除其后一折扣行
        int[] rows = entry.getSelectRows();
        DynamicObjectCollection items = getModel().getEntryEntity("sim_original_bill_item");
        // A set, so a row reached both directly and as a partner is deleted once.
        Set<Integer> rowsSet = new HashSet<>(items.size());
        for (int rowNum : rows) {
            DynamicObject item = items.get(rowNum);
            String rowType = item.getString("rowtype");
            // 删除其本身
            rowsSet.add(rowNum);

            // 如果为折扣行，取前一行
            if ("1".equals(rowType)) {
                // Reading row -1 for a discount row at position 0 may throw, so any exception
                // simply keeps the previous row. A previous row that is itself a discount row is
                // not taken either.
                boolean isDeleteLastRow;
                try {
                    Object lastRowType = this.getModel().getValue("rowtype", rowNum - 1);
                    if (null == lastRowType) {
                        isDeleteLastRow = false;
                    } else {
                        isDeleteLastRow = !"1".equals(lastRowType);
                    }
                } catch (Exception e) {
                    isDeleteLastRow = false;
                }
                if (isDeleteLastRow) {
                    rowsSet.add(rowNum - 1);
                }
            }
            // 普通行
            else {
                // 如果为普通行，取下一行
                if (rowNum + 1 < items.size()) {
                    DynamicObject itemNext = items.get(rowNum + 1);
                    String nextRowType = itemNext.getString("rowtype");
                    // 下一行为折扣行
                    if ("1".equals(nextRowType)) {
                        rowsSet.add(rowNum + 1);
                    }
                }
            }
        }
        // The set's iteration order is arbitrary; deleteEntryRows receives the indexes of the
        // original rows in whatever order, all computed before any deletion.
        Integer[] rowsInteger = rowsSet.toArray(new Integer[0]);
        int[] rowsNew = new int[rowsSet.size()];
        for (int i = 0; i < rowsInteger.length; i++) {
            rowsNew[i] = rowsInteger[i];
        }
        // 单据明细批量删除
        getModel().deleteEntryRows("sim_original_bill_item", rowsNew);
        // 重算表头金额
        OriginalBillPluginControl.countHeadAmount(this.getModel());
        this.getView().showSuccessNotification(
                ResManager.loadKDString("删除成功", "InvoiceOriginalFormPlugin_7", "imc-sim-formplugin", new Object[0]), 2500);
    }

    /**
     * Switches the page to edit mode and derives which controls stay editable from source, confirm
     * state, completeness and tax style. For the pushed-down sources it also caches the pre-edit
     * header amounts under the bill number.
     */
    private void formEdit() {
        this.getView().setStatus(OperationStatus.EDIT);
        this.getView().setVisible(true, "save");
        this.getView().setEnable(true, "attachmentpanelap");
        DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
        // AR bills being edited keep amount, tax amount and quantity locked on every row.
        boolean arEdit =
                BotpHelper.isArEdit(this.getModel().getValue("systemsource"), this.getView().getFormShowParameter().getStatus());
        for (int i = 0; i < itemList.size(); i++) {
            if (arEdit) {
                this.getView().setEnable(false, i, "amount");
                this.getView().setEnable(false, i, "taxamount");
                this.getView().setEnable(false, i, "num");
            }
        }
        // 非未确认、指定来源或来源为2的财务单据，总计调整不可编辑
        String billSource = (String) this.getModel().getValue("billsource");
        // && binds tighter than ||, so taxadjust is disabled when the bill is not unconfirmed, or
        // its source is 3, 4, 5 or 7, or its source is 2 and the system source matches the
        // financial value ignoring case.
        if (!"0".equals(getModel().getValue("confirmstate")) || disableTaxAdjust.contains(billSource)
                || "2".equals(billSource)
                        && StringUtils.equalsIgnoreCase("KINGDEE_FI", (String) this.getModel().getValue("systemsource"))) {
            getView().setEnable(false, "taxadjust");
        }
        // 不完整单据总计调整可编辑
        Object complete = this.getModel().getValue("billcomplete");
        // The incomplete-bill enable overrides the disable above, but the tax-style check further
        // down runs later and can disable taxadjust again, so order decides the outcome.
        if (BotpHelper.isNotComplete(complete)) {
            getView().setEnable(true, "taxadjust");
        }
        // Sources 3, 2 and 5 hide the row buttons only when the bill is complete; source 3 then
        // gets its delete button back.
        ImmutableSet<String> billSourceSet = ImmutableSet.of("3", "2", "5");
        if (billSourceSet.contains(billSource) && !BotpHelper.isNotComplete(complete)) {
            showEditItem(false);
        } else {
            showEditItem(true);
        }
        if("3".equals(billSource)) {
            getView().setVisible(true, "itemdel");
        }
        ViewUtil.setAllViewDisable(getView(), true, "sim_original_bill");
        if (OriginalBillPluginBaseControl.isCETaxStyle(this.getView())) {
            getView().setEnable(false, "taxadjust");
        }
        // 蓝字单据征收方式可编辑
        getView().setEnable("1".equals(getModel().getValue("billproperties")), "taxationstyle");
        getView().setEnable(false, "billproperties");

        // ar 修改状态下，含税标志不可编辑
        if (arEdit) {
            getView().setEnable(false, "hsbz");
        }
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // 指定来源的单据缓存编辑前金额
        if (billSourceSet.contains(dataEntity.getString("billsource"))) {
            if (!"3".equals(dataEntity.getString("billsource"))
                    && !CallbackHelperUtil.isSystemSourceFi(dataEntity.getString("systemsource"))
                    // 非复制单据
                    && StringUtils.isEmpty(this.getPageCache().get(FROM_COPY))) {
                CacheHelper.put(dataEntity.getString("billno") + "needCheckTotalAmount", "1", 3600);
            }
            CacheHelper.put(dataEntity.getString("billno") + "invoiceamount", dataEntity.getString("invoiceamount"), 3600);
            CacheHelper.put( dataEntity.getString("billno") + "totalamount", dataEntity.getString("totalamount"), 3600);
            CacheHelper.put( dataEntity.getString("billno") + "totaltax", dataEntity.getString("totaltax"), 3600);
        }
    }

    /**
     * isNotExsit is the prompt opened by isSpecialInvoice during one-click issuing; Yes reloads
     * the stored bill and continues the red issue, No ends it. ZSFS_ prompts answered with Cancel
     * restore the taxationstyle value kept under oldZSFS. Every other prompt goes to the shared
     * callback helper.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (event.getCallBackId().equals("isNotExsit")) {
            // 红字信息表在发票云不存在时确认继续开票
            if (event.getResult() == MessageBoxResult.Yes) {
                // 单据Id
                ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
                objects.add(this.getModel().getDataEntity().getPkValue());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(),
                        EntityMetadataCache.getDataEntityType("sim_original_bill"));
                HashSet<Object> typeSet = Sets.newHashSet();
                typeSet.add("-1");
                BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects, typeSet);
            }
        } else {
            String callBackId = event.getCallBackId();
            if (callBackId.startsWith("ZSFS_")) {
                if (event.getResult() == MessageBoxResult.Cancel && callBackId.startsWith("ZSFS_")) {
                    this.getModel().setValue("taxationstyle", this.getPageCache().get("oldZSFS"));
                    this.getPageCache().remove("oldZSFS");
                    return;
                }
            }
            SimCallBackHelper.callBack(this, event);
        }
    }

    /**
     * Writes the result of each lookup opened above back into the model. After the switch every
     * event is also passed to SimCallBackHelper, except the address-division cases that return
     * early on an empty selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case "infocode":
                // Uses the same all-electric or electronic-paper test as the click that opened the
                // list, so the result type matches the list that was shown.
                if (this.isAllEleInvoice()) {
                    this.setRedConfirmBill(returnData);
                } else {
                    this.setInfoCode(returnData);
                }
                break;
            case "blueinvoicecode":
                this.setBlueInvoiceInfo(returnData);
                break;
            case "sim_bill_split_call":
                if (returnData != null) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("拆分成功", "InvoiceOriginalFormPlugin_8", "imc-sim-formplugin", new Object[0]));
                }
                break;
            case "close_call_back_seller_bank_addr":
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, this.getView());
                break;
            case "close_call_back_buyer_bank_addr":
                Map<String, Object> customParams = (Map<String, Object>) event.getReturnData();
                if (customParams != null) {
                    this.getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
                    this.getModel().setValue("buyerbank", customParams.get("buyerbank"));
                    String email = (String) this.getModel().getValue("buyeremail");
                    String phone = (String) this.getModel().getValue("buyerphone");
                    if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
                        this.getModel().setValue("buyeremail", customParams.get("buyeremail"));
                        this.getModel().setValue("buyerphone", customParams.get("buyerphone"));
                    }
                }
                break;
            case "close_call_back_buyer_name":
                setBuyerTitleData(returnData);
                break;
            case "importitems":
                // Suppresses propertyChanged for this page while createItems writes, wraps the
                // writes in beginInit/endInit, and then refreshes the item grid and every header
                // field createItems touches. The finally block removes the suppression flag even
                // when the import fails.
                try {
                    if (null != returnData) {
                        StopWatch stopWatch = new StopWatch();
                        stopWatch.start();
                        // 导入期间屏蔽值改变事件
                        this.getPageCache().put("not_property_change" + this.getView().getPageId(), "id");
                        this.getModel().beginInit();
                        createItems(returnData);
                        this.getModel().endInit();
                        this.getView().updateView("sim_original_bill_item");
                        this.getView().updateView("hsbz");
                        this.getView().updateView("totaltax");
                        this.getView().updateView("totalamount");
                        this.getView().updateView("invoiceamount");
                        this.getView().updateView("oldtotalamount");
                        this.getView().updateView("surplusamount");
                        this.getView().updateView("surplustax");
                        this.getView().updateView("billproperties");
                        stopWatch.stop();
                        this.getView()
                                .showSuccessNotification(
                                        ResManager.loadKDString("导入成功", "InvoiceOriginalFormPlugin_9", "imc-sim-formplugin", new Object[0]));
                    }
                } catch (Exception e) {
                    LOGGER.error("OriginalBillItemsImportFail:" + e.getMessage(), e);
                    this.getView().showErrorNotification(String
                            .format(ResManager.loadKDString("导入失败%s", "InvoiceOriginalFormPlugin_40", "imc-sim-formplugin", new Object[0]),
                                    e.getMessage()));
                } finally {
                    // 解除
                    this.getPageCache().remove("not_property_change" + this.getView().getPageId());
                }
                break;
            case "startplace":
            case "endplace":
                // Only the first selected division is used, and its name goes into the first
                // selected row of the grid named for this key.
                ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingleFromCache(
                        list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                EntryGrid grid = this.getControl("freights");
                this.getModel().setValue(actionId, admindivision.getString("name"), grid.getSelectRows()[0]);
                break;
            case "travelerstartplace":
            case "travelerendplace":
                list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                admindivision =
                        BusinessDataServiceHelper.loadSingleFromCache(list.get(0).getPrimaryKeyValue(),
                                "bdm_admindivision");
                EntryGrid entryGrid = this.getControl("travelers");
                this.getModel().setValue(actionId, admindivision.getString("name"), entryGrid.getSelectRows()[0]);
                break;
            case "saleprincename":
                list = (ListSelectedRowCollection) returnData;
                if (CollectionUtils.isEmpty(list)) {
                    return;
                }
                admindivision = BusinessDataServiceHelper.loadSingleFromCache(
                        list.get(0).getPrimaryKeyValue(), "bdm_admindivision");
                // The division name is split into province and city; only those two parts are
                // written to the estatesales row.
                entryGrid = this.getControl("estatesales");
                String address = admindivision.getString("name");
                Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(address);
                String provinceName = adrressMap.get("province");
                String cityName = adrressMap.get("city");
                this.getModel().setValue("saleprincename", provinceName, entryGrid.getSelectRows()[0]);
                this.getModel().setValue("salecityname", cityName, entryGrid.getSelectRows()[0]);
                break;
            default:
                break;
        }
        SimCallBackHelper.callBack(this, event);
    }

    /**
     * Fills the red-letter reference from the chosen confirmation bills. A null result changes
     * nothing, an empty selection clears infocode. infocode receives all selected numbers joined
     * with commas, but invoice type, buyer, red fields and items come from the first loaded bill:
     * selecting A and B stores "A,B" and copies A's details.
     */
    @SuppressWarnings("unchecked")
    private void setRedConfirmBill(Object returnData) {
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            this.getModel().setValue("infocode", "");
            return;
        }

        QFilter redInfoFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObject[] redConfirmBillArray =
                BusinessDataServiceHelper.load("sim_red_confirm_bill",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                        redInfoFilter.toArray());
        if (null == redConfirmBillArray || redConfirmBillArray.length == 0) {
            return;
        }

        ArrayList<DynamicObject> redConfirms = new ArrayList<>(Arrays.asList(redConfirmBillArray));
        String redConfirmNo =
                redConfirms.stream().map(o -> o.getString("number")).collect(Collectors.joining(","));

        // The number check runs before any field is written, so a rejected selection leaves the
        // form unchanged.
        RedConfirmHelper.checkInvoiceExistConfirmBillNo(redConfirmNo);
        DynamicObject redConfirm = redConfirms.get(0);
        String invoiceType = redConfirm.getString("invoicetype");
        this.getModel().setValue("invoicetype", invoiceType);
        // 带出购方信息
        if (StringUtils.isBlank((Object) this.getModel().getValue("buyername"))) {
            Object buyerName = redConfirm.get("buyername");
            updateBuyerName(buyerName);
            this.getModel().setValue("buyername", buyerName);
        }
        if (StringUtils.isBlank((Object) this.getModel().getValue("buyertaxno"))) {
            this.getModel().setValue("buyertaxno", redConfirm.getString("buyertaxno"));
        }

        this.getModel().setValue("infocode", redConfirmNo);

        Object originalInvoiceNo = redConfirm.get("originalinvoiceno");
        Object originalInvoiceType = redConfirm.get("originalinvoicetype");
        Object originalIssueTime = redConfirm.get("originalissuetime");
        Object oriInvoiceCode = redConfirm.get("originalinvoicecode");
        Object redReason = redConfirm.get("redreason");
        Object oriEtaxNo = redConfirm.get("originalEtaxInvoiceNo");
        Object applyCant = redConfirm.get("applicant");
        // 匹配单据红字原因
        String billRedReason = RedConfirmHelper.matchBillRedReason(redReason);
        // 从蓝票带出购方地址电话和银行账号
        if (StringUtils.isBlank((Object) this.getModel().getValue("buyeraddr"))
                || StringUtils.isBlank((Object) this.getModel().getValue("buyerbank"))) {
            QFilter invFilter = InvoiceUtils.getInvoiceFilter(oriInvoiceCode, originalInvoiceNo);
            DynamicObject[] blueInv = BusinessDataServiceHelper.load("sim_vatinvoice", "buyeraddr,buyerbank",
                    invFilter.toArray());
            if (blueInv.length > 0) {
                if (StringUtils.isBlank((Object) this.getModel().getValue("buyeraddr"))) {
                    this.getModel().setValue("buyeraddr", blueInv[0].getString("buyeraddr"));
                }
                if (StringUtils.isBlank((Object) this.getModel().getValue("buyerbank"))) {
                    this.getModel().setValue("buyerbank", blueInv[0].getString("buyerbank"));
                }
            }
        }
        this.getModel().setValue("originalissuetime", originalIssueTime);
        this.getModel().setValue("blueinvoiceno", originalInvoiceNo);
        this.getModel().setValue("blueinvoicetype", originalInvoiceType);
        this.getModel().setValue("redreason", billRedReason);
        this.getModel().setValue("applicant", applyCant);
        // An applicant of "2" maps to salerorbuyer "0"; any other applicant value is copied as is.
        this.getModel().setValue("salerorbuyer", "2".equals(applyCant) ? "0" : applyCant);
        // 电子发票(纸质)带出蓝票代码
        if (AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"))) {
            this.getModel().setValue("blueinvoicecode", oriInvoiceCode);
        }
        this.getModel().setValue("originaletaxinvoiceno", oriEtaxNo);

        // 同时自动带出明细信息
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        DynamicObjectCollection entry = this.getModel().getEntryEntity("sim_original_bill_item");

        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        Object hsbz = redConfirm.get("hsbz");
        Set<String> skipKey = new HashSet<>();
        Collections.addAll(skipKey, "id", "seq");
        // Items are copied only for a new bill that has no rows yet, so an existing list is never
        // overwritten. Every confirmation-bill item property whose name also exists on the bill
        // item is copied, except id and seq; rowtype "0" becomes "2". fillCopyInfo keeps
        // propertyChanged from recalculating while values are copied.
        if (OperationStatus.ADDNEW.equals(operationStatus) && entry.size() == 0) {
            OriginalBillPluginCopyRedInfoControl.deleteRow(this);
            this.getModel().setValue("hsbz", hsbz);

            // 按确认单明细生成单据明细
            try {
                this.getPageCache().put("fillCopyInfo", "id");
                DataEntityPropertyCollection collect = this.getModel().getEntryEntity("sim_original_bill_item")
                        .getDynamicObjectType().getProperties();
                for (DynamicObject item : items) {
                    int index = this.getModel().createNewEntryRow("sim_original_bill_item");
                    Iterator<IDataEntityProperty> it = item.getDataEntityType().getProperties().iterator();
                    while (it.hasNext()) {
                        IDataEntityProperty property = it.next();
                        String name = property.getName();
                        Object value = item.get(name);
                        // 跳过特殊字段
                        if (skipKey.contains(name)) {
                            continue;
                        }
                        // 行类型0转换为2
                        if (name.equals("rowtype")) {
                            value = "0".equals(value) ? "2" : value;
                        }
                        // 字段不在单据明细属性中则跳过
                        if (!collect.containsKey(name)) {
                            continue;
                        }
                        this.getModel().setValue(name, value, index);
                    }
                    // These properties have different names on the confirmation bill item, so the
                    // generic copy above misses them.
                    this.getModel().setValue("originalseq", item.get("originseq"), index);
                    this.getModel().setValue("policycontants", item.get("zzstsgl"), index);
                    this.getModel().setValue("policylogo", item.get("taxpremark"), index);
                    // Reads back values just copied into the row so the original and remaining
                    // columns start equal to the copied quantity, tax, specification, unit and
                    // price.
                    this.getModel().setValue("remainvalidnum", this.getFiledValue("num", index), index);
                    this.getModel().setValue("remainvalidtax", this.getFiledValue("tax", index), index);
                    this.getModel().setValue("orispecification", this.getFiledValue("specification", index), index);
                    this.getModel().setValue("orinum", this.getFiledValue("num", index), index);
                    this.getModel().setValue("oriunit", this.getFiledValue("unit", index), index);
                    this.getModel().setValue("oriunitprice", this.getFiledValue("unitprice", index), index);
                    // The tax classification is resolved from the copied goods code; the short
                    // name is set only when a classification is found.
                    DynamicObject goodsCode = TaxClassCodeCheckHelper
                            .geTaxCode(String.valueOf(this.getFiledValue("goodscode", index)));
                    this.getModel().setValue("taxratecodeid", goodsCode, index);
                    if (null != goodsCode) {
                        this.getModel().setValue("goodssimplename", goodsCode.getString("simplename"), index);
                    }
                    // 含税与不含税的
                    if ("0".equals(hsbz)) {
                        // 不含税取金额
                        this.getModel().setValue("remainvalidamount", this.getFiledValue("amount", index), index);
                    } else {
                        // 含税取含税金额
                        this.getModel().setValue("remainvalidamount", this.getFiledValue("taxamount", index), index);
                    }
                }
                // 填充信息后金额重算
                OriginalBillPluginControl.countHeadAmount(this.getModel());
            } finally {
                this.getPageCache().remove("fillCopyInfo");
            }
        }
    }

    /**
     * Reads an item-row field of the form's model at the given row index.
     */
    private Object getFiledValue(String name, int index) {
        return this.getModel().getValue(name, index);
    }

    /**
     * Applies the import dialog's rows. The first row decides hsbz and whether this is an update
     * (its itempk is set) or a replacement. A replacement deletes all rows, creates list.size()
     * rows, copies every key except flag, row and itempk, and sums tax, taxamount and amount. An
     * empty list fails at list.get(0) before anything changes.
     */
    private void createItems(Object returnData) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) returnData;
        Map<String, Object> rowMapFirst = list.get(0);
        // 先更新含税标志
        String hsbz = (String) rowMapFirst.get("hsbz");
        if (StringUtils.isNotBlank(hsbz)) {
            getModel().setValue("hsbz", hsbz);
        }
        // 存在明细主键即为修改操作
        if (StringUtils.isNotBlank(rowMapFirst.get("itempk"))) {
            // 修改逻辑不处理总计金额
            updateRow(list);
            return;
        }
        // 删除原有明细
        getModel().deleteEntryData("sim_original_bill_item");
        Set<Object> otherKey = new HashSet<>(8);
        otherKey.add("flag");
        otherKey.add("row");
        otherKey.add("itempk");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        try {
            StopWatch stopWatch = new StopWatch();
            stopWatch.start();
            // Rows are created in one batch and then filled by position, so map order equals row
            // order.
            getModel().batchCreateNewEntryRow("sim_original_bill_item", list.size());
            int rowIndex = 0;
            for (Map<String, Object> stringObjectMap : list) {
                Set<Map.Entry<String, Object>> entries = stringObjectMap.entrySet();
                for (Map.Entry<String, Object> entry : entries) {
                    if (otherKey.contains(entry.getKey())) {
                        continue;
                    }
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    getModel().setValue(key, value, rowIndex);
                    // 累计税额、价税合计与金额
                    if ("tax".equals(key)) {
                        // Each value is parsed from its string form; a null or non-numeric value
                        // throws, which the catch turns into the generic import error.
                        totalTax = totalTax.add(new BigDecimal(String.valueOf(value)));
                    } else if ("taxamount".equals(key)) {
                        totalAmount = totalAmount.add(new BigDecimal(String.valueOf(value)));
                    } else if ("amount".equals(key)) {
                        invoiceAmount = invoiceAmount.add(new BigDecimal(String.valueOf(value)));
                    }
                }
                rowIndex++;
            }
            stopWatch.stop();
            getModel().setValue("totaltax", totalTax);
            getModel().setValue("totalamount", totalAmount);
            getModel().setValue("invoiceamount", invoiceAmount);
            // 旧金额
            getModel().setValue("oldtotalamount", totalAmount);
            getModel().setValue("surplusamount", invoiceAmount);
            getModel().setValue("surplustax", totalTax);
            // Example: rows with taxamount 113 and -56.5 give totalamount 56.5 and billproperties
            // "1"; a negative total gives "-1"; exactly 0 gives "1".
            String billProperties = BigDecimal.ZERO.compareTo(totalAmount) > 0 ? "-1" : "1";
            getModel().setValue("billproperties", billProperties);
        } catch (Exception e) {
            LOGGER.error("itemImportError:" + e.getMessage(), e);
            throw new KDBizException(
                    ResManager.loadKDString("明细导入异常", "InvoiceOriginalFormPlugin_11", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * Updates by position only: row i of the model takes specification, unit and remark from map
     * i, and discount rows (rowtype "1") are left untouched. Amounts and totals are not changed on
     * this path.
     */
    private void updateRow(List<Map<String, Object>> list) {
        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> row = list.get(i);
            if (!"1".equals(getModel().getValue("rowtype", i))) {
                getModel().setValue("specification", row.get("specification"), i);
                getModel().setValue("unit", row.get("unit"), i);
                getModel().setValue("remark", row.get("remark"), i);
            }
        }
    }

    /**
     * Fills buyer fields from the chosen invoice title. Only the first selected title is used, and
     * null or empty results change nothing.
     */
    private void setBuyerTitleData(Object returnData) {
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return;
        }
        Object buyerTitlePk = list.get(0).getPrimaryKeyValue();
        String filed = PropertieUtil.getAllPropertiesSplitByComma("bdm_invice_title_strate", true);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(buyerTitlePk,
                "bdm_invice_title_strate", filed);
        String epName = dynamicObject.getString("name");
        // buyername is written before setCustomer runs; the buyername change clears customnameid
        // in propertyChanged for non-AR bills, and setCustomer then sets it again.
        this.getModel().setValue("buyername", epName);
        // 界面值显示
        updateBuyerName(epName);
        // Title buyer types map to buyerproperty "0", "1" or "2". Any other type leaves
        // buyerproperty empty, and then the ID code is taken instead of the tax number because
        // only "0" selects the tax number.
        String buyer_property_invTitle = dynamicObject.getString("buyertype");
        String buyerProperty = "";
        if (InvoiceBuyerTypeEnum.company.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "0";
        } else if (InvoiceBuyerTypeEnum.person.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "1";
        } else if (InvoiceBuyerTypeEnum.NO_COMPANY_PERSON.getTypeCode().equals(buyer_property_invTitle)) {
            buyerProperty = "2";
        }
        // 购方属性设置
        this.getModel().setValue("buyerproperty", buyerProperty);
        // 企业取税号，其他取证件号
        String taxNo = buyerProperty.equals("0") ? dynamicObject.getString("taxno")
                : dynamicObject.getString("idcode");
        this.getModel().setValue("buyertaxno", taxNo);

        // 非AR来源的单据带出客户
        if (!BotpHelper.isFromAr(this.getModel().getValue("systemsource"))) {
            setCustomer(dynamicObject);
        }

        // 从发票抬头带出地址电话、银行账号、手机号和邮箱
        initMobileAndEmail(dynamicObject);
    }

    /**
     * The customer is cleared first and set only when the title lists exactly one customer; zero
     * or several customers leave it empty.
     */
    private void setCustomer(DynamicObject buyer) {
        this.getModel().setValue("customnameid", null);
        if (buyer != null) {
            DynamicObjectCollection items = buyer.getDynamicObjectCollection("cust");
            if (items.size() != 1) {
                return;
            }
            Object custom = items.get(0).get("custom");
            this.getModel().setValue("customnameid", custom);
        }
    }

    /**
     * All four contact fields are cleared before matching, so a title without contact rows leaves
     * them empty rather than keeping the previous buyer's data. The matcher receives the data
     * entity, not the model, so the four fields are refreshed on the view afterwards.
     */
    private void initMobileAndEmail(DynamicObject dynamicObject) {
        IDataModel model = this.getModel();
        model.setValue("buyeraddr", "");
        model.setValue("buyerbank", "");
        model.setValue("buyerphone", "");
        model.setValue("buyeremail", "");
        // 从发票抬头信息获取地址电话、邮箱
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        if(items.isEmpty()){
            return;
        }
        BillMatchHelper matchHelper = new BillMatchHelper();
        matchHelper.matchBuyerAddrAndBank(model.getDataEntity(),items);
        IFormView view = this.getView();
        view.updateView("buyerphone");
        view.updateView("buyeremail");
        view.updateView("buyeraddr");
        view.updateView("buyerbank");
    }

    /**
     * Only updates the custom HTML control through the updateTitle front-end event; callers set
     * the model's buyername separately.
     */
    private void updateBuyerName(Object epname) {
        // 界面值显示
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("buyername", epname);
        showDataMap.put("inputStyle",
                "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
        // 前端事件标识
        showDataMap.put("eventkey", "updateTitle");
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    /**
     * Fills the red information table reference. A null result changes nothing, an empty selection
     * clears infocode and more than 10 selections are rejected with a tip. A single selection also
     * copies the blue invoice code, number and issue time; infocode receives every selected code
     * joined with commas.
     */
    private void setInfoCode(Object returnData) {
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            this.getModel().setValue("infocode", "");
            return;
        }
        if (list.size() > 10) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("所选'红字信息表编号'数量最多不能超过10条，请重新选择", "InvoiceOriginalFormPlugin_12",
                            "imc-sim-formplugin", new Object[0]));
            return;
        }
        // 加载所选红字信息表
        QFilter redInfoFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
        DynamicObject[] redInfoArray = BusinessDataServiceHelper.load("sim_red_info",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true), redInfoFilter.toArray());

        if (list.size() == 1) {
            if (null == redInfoArray) {
                return;
            }
            this.getModel().setValue("blueinvoicecode", redInfoArray[0].get("originalinvoicecode"));
            this.getModel().setValue("blueinvoiceno", redInfoArray[0].get("originalinvoiceno"));
            this.getModel().setValue("originalissuetime", redInfoArray[0].get("originalissuetime"));
        }
        if (null == redInfoArray || redInfoArray.length == 0) {
            return;
        }

        ArrayList<DynamicObject> redInfoObjs = new ArrayList<>(Arrays.asList(redInfoArray));
        String infoCodes =
                redInfoObjs.stream().map(o -> o.getString("infocode")).collect(Collectors.joining(","));
        // 单据来源为6时不校验
        boolean addNew = "6".equals(this.getModel().getValue("billsource"));
        if (!addNew) {
            // 校验红字信息表
            RedInfoHelper.checkRedInfoNotNull(infoCodes, this.getView().getModel().getDataEntity());
        }
        // Set before the infocode write, so the value is already in the page cache while that
        // write is handled.
        this.getPageCache().put("callBackRedInfo", "0");
        this.getModel().setValue("infocode", infoCodes);
        // 带出购方信息
        if (StringUtils.isBlank((Object) this.getModel().getValue("buyername"))) {
            Object buyerName = redInfoObjs.get(0).get("buyername");
            updateBuyerName(buyerName);
            this.getModel().setValue("buyername", buyerName);
        }
        if (StringUtils.isBlank((Object) this.getModel().getValue("buyertaxno"))) {
            this.getModel().setValue("buyertaxno", redInfoObjs.get(0).getString("buyertaxno"));
        }

        // Address and bank from the first table replace existing values whenever they are
        // non-blank, unlike buyer name and tax number, which only fill blanks.
        String buyerAddr = redInfoObjs.get(0).getString("buyeraddr");
        if (StringUtils.isNotBlank(buyerAddr)) {
            this.getModel().setValue("buyeraddr", redInfoObjs.get(0).getString("buyeraddr"));
        }
        String buyerBank = redInfoObjs.get(0).getString("buyerbank");
        if (StringUtils.isNotBlank(buyerBank)) {
            this.getModel().setValue("buyerbank", redInfoObjs.get(0).getString("buyerbank"));
        }
    }

    /**
     * Copies the chosen blue invoice's code, number, issue time and type into the red bill,
     * defaults the red reason and locks the date and type. Buyer fields from the invoice fill only
     * blank fields. A new bill (billsource "6") not built from a red information table also gets
     * the invoice's items copied.
     */
    private void setBlueInvoiceInfo(Object returnData) {
        if (null == returnData) {
            return;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return;
        }
        Object objId = list.get(0).getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", objId);
        DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), filter.toArray());
        this.getModel().setValue("blueinvoicecode", vatObj.getString("invoicecode"));
        this.getModel().setValue("blueinvoiceno", vatObj.getString("invoiceno"));
        this.getModel().setValue("originalissuetime", vatObj.getString("issuetime"));
        this.getModel().setValue("blueinvoicetype", vatObj.getString("invoicetype"));
        // 默认红字原因为开具错误
        this.getModel().setValue("redreason", RedReasonEnum.INVOICE_ERR.getTypeCode());
        // 开票日期和蓝票类型由蓝票带出，不可修改
        this.getView().setEnable(false, "originalissuetime");
        getView().setEnable(false, "blueinvoicetype");
        // 带出蓝票购方名称
        String buyerName = vatObj.getString("buyername");
        // The custom control always shows the invoice's buyer name, while the model's buyername is
        // written only when it is empty.
        updateBuyerName(buyerName);
        if (StringUtils.isEmpty(this.getModel().getValue("buyername").toString())) {
            this.getModel().setValue("buyername", buyerName);
        }
        // 带出buyertaxno
        if (StringUtils.isEmpty(this.getModel().getValue("buyertaxno").toString())) {
            this.getModel().setValue("buyertaxno", vatObj.getString("buyertaxno"));
        }
        // 带出buyeraddr
        if (StringUtils.isEmpty(this.getModel().getValue("buyeraddr").toString())) {
            this.getModel().setValue("buyeraddr", vatObj.getString("buyeraddr"));
        }
        // 带出buyerbank
        if (StringUtils.isEmpty(this.getModel().getValue("buyerbank").toString())) {
            this.getModel().setValue("buyerbank", vatObj.getString("buyerbank"));
        }
        // 来源为6且非来自红字信息表时复制蓝票明细
        boolean addNew = "6".equals(this.getView().getModel().getValue("billsource"));
        // The itemType marker records that the rows came from an invoice.
        if (addNew && !OriginalBillPluginCopyRedInfoControl.isFromRedInfo(this)) {
            OriginalBillPluginCopyRedInfoControl.disableControl(this, vatObj);
            OriginalBillPluginCopyRedInfoControl.copyVatInvoiceDetail(this, new DynamicObject[] { vatObj });
            this.getPageCache().put("itemType", "fromInvoice");
        }
        // 蓝票代码为空时隐藏
        this.getView().setVisible(StringUtils.isNotEmpty(this.getModel().getValue("blueinvoicecode").toString()),
                "blueinvoicecode");
    }

    /**
     * BILL_EDIT is set before the guards, so even changes ignored during bulk fills mark the bill
     * as edited. Only the first ChangeData of the set is read, and editIndex is its row index
     * (item fields use it as the row).
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 标记单据已编辑
        this.getPageCache().put(BILL_EDIT, "1");
        if (StringUtils.isNotBlank(this.getPageCache().get("fillCopyInfo"))) {
            return;
        }
        if (StringUtils.isNotBlank(this.getPageCache().get("DOES_NOT_CHANGE"))) {
            return;
        }
        if (StringUtils.isNotBlank(this.getPageCache().get("not_property_change" + this.getView().getPageId()))) {
            return;
        }
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        int editIndex = changeData.getRowIndex();
        switch (name) {
            // After the type change the red-letter layout is rebuilt for the current bill
            // properties, so switching between classic and all-electric types also swaps the
            // reference fields.
            case "invoicetype":
                OriginalBillFormEditUtil.editINVOICETYPE(this, newValue, oldValue);
                // 展示红字信息
                showRedInfoView(this.getModel().getValue("billproperties"));
                OriginalBillPluginControl.initInvoiceSpecialType(this, String.valueOf(newValue));
                break;
            case "buyerphone":
                OriginalBillFormEditUtil.editBUYERPHONE(this, newValue);
                break;
            case "buyeremail":
                OriginalBillFormEditUtil.editBUYEREMAIL(this, newValue);
                break;
            case "buyerbank":
                OriginalBillFormEditUtil.editBUYERBANK(this, newValue);
                break;
            case "applicant":
                OriginalBillFormEditUtil.editAPPLICANT(this, newValue);
                break;
            // Red confirmation numbers and red information codes are validated by different
            // helpers, chosen by the same test used when picking them.
            case "infocode":
                if (this.isAllEleInvoice()) {
                    OriginalBillFormEditUtil.editRedConfirmBill(this, newValue, oldValue);
                } else {
                    OriginalBillFormEditUtil.editINFOCODE(this, this.getModel().getValue("billno"), newValue, oldValue);
                }
                break;
            case "blueinvoicecode":
                OriginalBillFormEditUtil.editBLUEINVOICECODE(this, newValue);
                break;
            case "blueinvoiceno":
                OriginalBillFormEditUtil.editBLUEINVOICECONO(this, newValue);
                break;
            case "buyeraddr":
                OriginalBillFormEditUtil.editBUYERADDR(this, newValue);
                break;
            case "originalissuetime":
                OriginalBillFormEditUtil.editORIGINALISSUETIME(this, newValue);
                break;
            // The deduction helper reports whether totals need refreshing, and only then is the
            // callback scheduled.
            case "deduction":
                boolean needChange = OriginalBillPluginZSFSControl.editDeduction(this, this.getView(),
                        (BigDecimal) newValue, (BigDecimal) oldValue);
                if (needChange) {
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }
                break;
            // 数量编辑
            case "num":
                // An over-long value is cut and written back, and handling stops here; the
                // write-back arrives as a new change with the shortened value.
                if (relateCalculateStop(newValue, "num", editIndex)) {
                    return;
                }
                boolean isFromZanGu = BotpHelper.isFromArZANGU(this.getModel().getValue("systemsource"));
                boolean botpCreateBill = BotpHelper.isBotpCreateBill(this);
                // 下推生成的完整单据，校验数量修改
                if (botpCreateBill && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete"))
                        && !isFromZanGu) {
                    if (editArFiNum((BigDecimal) newValue, oldValue, editIndex)) {
                        return;
                    }
                }
                // 赠品行按数量调整折扣行
                if (isFromZanGu && "GIFT".equals(this.getModel().getValue("discountmode", editIndex))) {
                    Object taxFlag = this.getModel().getValue("hsbz");
                    BigDecimal taxRate =
                            new BigDecimal((String) getModel().getValue("taxrate", editIndex));
                    OriginalBillPluginControl.alterInfoAllDiscountRowByNum(getView(), (BigDecimal) newValue, taxRate,
                            taxFlag, editIndex);
                    return;
                }

                OriginalBillPluginControl.changeNum(this, this.getView(), newValue, oldValue, editIndex);
                calculateCombineAmount(editIndex);
                break;
            case "unitprice":
                if (relateCalculateStop(newValue, "unitprice", editIndex)) {
                    return;
                }
                OriginalBillPluginControl.changeUnitPrice(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxunitprice":
                if (relateCalculateStop(newValue, "taxunitprice", editIndex)) {
                    return;
                }
                OriginalBillPluginControl.changeTaxUnitPrice(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxrate":
                // The rate is applied first; the tip afterwards only reports the change. Example:
                // num 2, unitprice 50, old rate 0.13, new 0.09 give 13 and 9 at two decimals, so
                // the tip shows 13% to 9% and 13 to 9 yuan. Equal rounded values show the rate
                // change alone. num and unitprice are read without a row index.
                OriginalBillPluginControl.changeTaxRate(this, this.getView(), newValue, oldValue, editIndex);
                if (StringUtils.isBlank(newValue)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("税率为空", "InvoiceOriginalFormPlugin_13", "imc-sim-formplugin", new Object[0]));
                    // A blank new rate shows a tip and skips the comparison; a blank old rate also
                    // skips it because there is nothing to compare.
                    break;
                }
                if (StringUtils.isBlank(oldValue)) {
                    break;
                }
                // 计算变化前后税额并提醒
                BigDecimal oldRate = new BigDecimal(String.valueOf(oldValue));
                BigDecimal newRate = new BigDecimal(String.valueOf(newValue));
                BigDecimal num = (BigDecimal) getModel().getValue("num");
                BigDecimal unitPrice = (BigDecimal) getModel().getValue("unitprice");
                String oldPrice =
                        num.multiply(unitPrice).multiply(oldRate).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                                .toPlainString();
                String newPrice =
                        num.multiply(unitPrice).multiply(newRate).setScale(2, BigDecimal.ROUND_HALF_UP).stripTrailingZeros()
                                .toPlainString();
                if (oldPrice.equals(newPrice)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("税率已由 %1$s%% 变更为 %2$s%%",
                            "InvoiceOriginalFormPlugin_44", "imc-sim-formplugin", new Object[0]),
                            oldRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(),
                            newRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString()));
                } else {
                    getView().showTipNotification(String.format(ResManager.loadKDString(
                            "税率已由%1$s%% 变更为 %2$s%%\n税额已由%3$s元 变更为%4$s元", "InvoiceOriginalFormPlugin_45", "imc-sim-formplugin",
                            new Object[0]), oldRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(),
                            newRate.multiply(new BigDecimal("100")).stripTrailingZeros().toPlainString(), oldPrice,
                            newPrice));
                }

                break;
            case "amount":
                isFromZanGu = BotpHelper.isFromArZANGU(this.getModel().getValue("systemsource"));
                // For complete pushed-down bills the row's amount and tax amount before the first
                // edit are cached per row; later edits keep the first values, which the taxamount
                // check uses as the ceiling.
                if (BotpHelper.isBotpCreateBill(this)
                        && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete")) && !isFromZanGu) {
                    String amountCacheKey = "amount" + editIndex;
                    String taxAmountCacheKey = "taxamount" + editIndex;
                    IPageCache pageCache = getPageCache();
                    // 首次修改时缓存原金额
                    if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                        pageCache.put(amountCacheKey, String.valueOf(oldValue));
                        pageCache.put(taxAmountCacheKey,
                                String.valueOf(getModel().getValue("taxamount", editIndex)));
                    }
                }
                OriginalBillPluginControl.changeAmount(this, this.getView(), newValue, oldValue, editIndex);
                calculateCombineAmount(editIndex);
                break;
            case "taxamount":
                isFromZanGu = BotpHelper.isFromArZANGU(this.getModel().getValue("systemsource"));
                // Same first-edit caching as amount, so whichever of the two is edited first
                // stores both values.
                if (BotpHelper.isBotpCreateBill(this)
                        && !BotpHelper.isNotComplete(this.getModel().getValue("billcomplete")) && !isFromZanGu) {
                    String amountCacheKey = "amount" + editIndex;
                    String taxAmountCacheKey = "taxamount" + editIndex;
                    IPageCache pageCache = this.getPageCache();
                    // 首次修改时缓存原金额
                    if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
                        pageCache.put(taxAmountCacheKey, String.valueOf(oldValue));
                        pageCache.put(amountCacheKey, String.valueOf(getModel().getValue("amount", editIndex)));
                    }
                    // 含税金额不能大于下推含税金额
                    if (greater((BigDecimal) newValue, new BigDecimal(pageCache.get(taxAmountCacheKey)))) {
                        OriginalBillPluginControl.setRowValueWithCache(this, getView(), oldValue, editIndex,
                                "do_not_change_tax_amount", "taxamount");
                        String pageId = this.getView().getPageId();
                        // The tip is guarded by a short-lived cache entry keyed by page id, so
                        // repeated rejections within the timeout of 2 show a single message.
                        if (StringUtils.isBlank(CacheHelper.get(pageId + "taxamount"))) {
                            CacheHelper.put(pageId + "taxamount", "id", 2);
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("含税金额不能大于下推含税金额", "InvoiceOriginalFormPlugin_15",
                                            "imc-sim-formplugin", new Object[0]));
                        }
                        return;
                    }
                }
                OriginalBillPluginControl.changeTaxAmount(this, this.getView(), newValue, oldValue, editIndex);
                calculateCombineAmount(editIndex);
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "policylogo":
                OriginalBillPluginControl.changeYHZC(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "policycontants":
                OriginalBillPluginControl.changeYHZCNR(this, this.getView(), newValue, oldValue, editIndex);
                break;
            case "taxationstyle":
                OriginalBillPluginZSFSControl.changeZSFS(this, this.getView(), newValue, oldValue);
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "billproperties":
                this.changeRedOrBlue(newValue, oldValue);
                break;
            // 总计调整编辑值改变
            case "taxadjust":
                // 财务来源单据，控制明细项编辑性
                Object systemSource = this.getModel().getValue("systemsource");
                if (CallbackHelperUtil.isSystemSourceFi((String) systemSource)) {
                    DynamicObjectCollection itemList = this.getModel().getEntryEntity("sim_original_bill_item");
                    InvoiceOriginalFormControl.itemEditAble(itemList, (Boolean) newValue, this);
                }
                break;
            case "tax":
                OriginalBillPluginControl.changeTaxAdjust(this, this.getView(), newValue, oldValue, editIndex);
                this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                break;
            case "specialtype":
                OriginalBillPluginControl.changeSpecialType(this);
                break;
            // Loads the terminal list for the new machine, then takes drawer, payee and reviewer
            // from the drawer strategy for that machine and bill. A blank seller tax number falls
            // back to the organisation's seller tax number.
            case "jqbh":
                // 销方税号为空时使用组织税号
                String taxno = (String) this.getModel().getValue("salertaxno");
                if (StringUtils.isEmpty(taxno)) {
                    SaleInfo saleinfo = TaxUtils.getSaleInfoByOrg(Long.valueOf(Long.parseLong(getOrgId().toString())));
                    taxno = saleinfo.getSaleTaxNo();
                }
                EquipmentUtil.showTerminalNo(this, (String) newValue, taxno, "terminalno", false);
                DynamicObject bill = this.getModel().getDataEntity();
                DrawerInfo info = DrawerStrategyWithFilterHelper.getOriginalBillDrawerStrategy(newValue, bill);
                this.getModel().setValue("drawer", info.getDrawer());
                this.getModel().setValue("payee", info.getPayee());
                this.getModel().setValue("reviewer", info.getReviewer());
                break;
            case "fromamount":
                OriginalBillPluginControl.changeFromAmount(this.getView(), newValue, oldValue, editIndex);
                break;
            case "fromtaxamount":
                OriginalBillPluginControl.changeFromTaxAmount(this.getView(), newValue, oldValue, editIndex);
                break;
            case "gift":
                if (OriginalBillPluginControl.changeFromGift(this.getView(), newValue, oldValue, editIndex)) {
                    this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
                }
                break;
            // 换算率修改编辑值改变事件
            case "modelnumrate":
                OriginalBillPluginControl.changeModelNumRate(this.getView(), newValue, oldValue, editIndex);
                break;
            case "buyertaxno":
            case "buyername":
                // 非AR来源的单据清空客户
                if (!BotpHelper.isFromAr(this.getModel().getValue("systemsource"))) {
                    this.getModel().setValue("customnameid", null);
                }
                break;
            // 电子发票(纸质)标志
            case "iselepaper":
                // Turning the electronic-paper flag off shows the machine number only for
                // non-all-electric types; turning it on hides machine and terminal numbers.
                if ("0".equals(newValue)) {
                    Object invoiceType = this.getModel().getValue("invoicetype");
                    // 非全电发票显示开票机编号
                    if (!InvoiceUtils.isAllEInvoice(String.valueOf(invoiceType))) {
                        this.getView().setVisible(true, "jqbh");
                    }
                } else {
                    this.getView().setVisible(false, "jqbh", "terminalno");
                }
                break;
            case "exrate": {
                // The rate must be positive and a quotation must be chosen before the converter
                // runs; a non-positive rate shows an error and stops.
                if (!(BigDecimalUtil.greaterZero((BigDecimal) newValue))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("汇率必须大于0", "InvoiceOriginalFormPlugin_46", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                Object quotation = this.getModel().getValue("quotation");
                if (StringUtils.isBlank(quotation)) {
                    return;
                }
                InvoiceOriginalFormControl.editExchangeRte(this, (String) quotation, (BigDecimal) newValue);
                break;
            }
            // 汇率报价
            case "quotation":
                // Mirrors the exrate branch: the converter runs only with a quotation and a
                // positive rate.
                Object quotation = this.getModel().getValue("quotation");
                if (StringUtils.isBlank(quotation)) {
                    return;
                }
                Object exrate = this.getModel().getValue("exrate");
                if (!(BigDecimalUtil.greaterZero((BigDecimal) exrate))) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("汇率必须大于0", "InvoiceOriginalFormPlugin_46", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                InvoiceOriginalFormControl.editExchangeRte(this, (String) quotation, (BigDecimal) exrate);
                break;
            // 汇率表、汇率日期、币别
            case "exratetable":
            case "exchangedate":
            case "fromcurr":
            case "tocurr":
                // 带出汇率
                InvoiceOriginalFormControl.updateExrate(this);
                break;
            case "modelnum_rate":
                InvoiceOriginalFormControl.editModelNumRate(e, this, editIndex);
                break;
            case "salebasedata":
                // The row comes straight from the change set, so only the edited estate-sales row
                // is refreshed.
                setEstateSalesValue(this, e.getChangeSet()[0].getRowIndex());
                break;
            default:
        }
    }

    /**
     * Copies estate sale base data into estate-sales rows. A rowIndex inside the grid limits the
     * copy to that row; any other value, such as -1, copies into every row. Rows without
     * salebasedata are skipped; the others get eleven fields, with the simple address split into
     * province and city.
     */
    public static void setEstateSalesValue(AbstractFormPlugin plugin, int rowIndex) {

        DynamicObjectCollection entryEntity = plugin.getView().getModel().getEntryEntity("estatesales");
        boolean haveRowValue = rowIndex >= 0 && rowIndex < entryEntity.size();
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!haveRowValue || i == rowIndex) {
                DynamicObject saleInfo = entryEntity.get(i).getDynamicObject("salebasedata");
                if (saleInfo != null) {
                    String simpleaddress = saleInfo.getDynamicObject("simpleaddress").getString("name");
                    Map<String, String> adrressMap = AllEleLqAddressSplitUtil.split(simpleaddress);
                    plugin.getView().getModel().setValue("saleestatecode", saleInfo.getString("estatecode"), i);
                    plugin.getView().getModel().setValue("saleprincename", adrressMap.get("province"), i);
                    plugin.getView().getModel().setValue("salecityname", adrressMap.get("city"), i);
                    plugin.getView().getModel().setValue("saledetailaddress", saleInfo.getString("detailaddress"), i);
                    plugin.getView().getModel().setValue("onlinecontracteno", saleInfo.getString("onlinecontracteno"),
                            i);
                    plugin.getView().getModel().setValue("salelandtaxno", saleInfo.getString("landtaxno"), i);
                    plugin.getView().getModel().setValue("salecrosscitysign", saleInfo.getString("crosscitysign"), i);
                    plugin.getView().getModel().setValue("assessmenttaxamount", saleInfo.getString("approvedprice"), i);
                    plugin.getView().getModel().setValue("actualtotalamount", saleInfo.getString("actualturnover"), i);
                    plugin.getView().getModel().setValue("saleestateid", saleInfo.getString("estateid"), i);
                    plugin.getView().getModel().setValue("saleunit", saleInfo.getString("areaunit"), i);
                }
            }
        }
    }

    /**
     * Refreshes every estate-sales row by passing -1, which is never a valid row index.
     */
    public static void setEstateSalesValue(AbstractFormPlugin plugin) {
        setEstateSalesValue(plugin, -1);
    }

    /**
     * 关联计算停止,若输入超长则截取后重新赋值并停止计算
     * 
     * @param newValue
     *            输入值
     * @param key
     *            字段id
     * @param editIndex
     *            编辑的行
     */
    private boolean relateCalculateStop(Object newValue, String key, int editIndex) {
        if (BigDecimalUtil.compareZero((BigDecimal) newValue)) {
            return false;
        }
        // 全电或电子发票(纸质)
        boolean isAllEle = InvoiceUtils.isAllEInvoice((String) this.getModel().getValue("invoicetype"))
                || "1".equals(getModel().getValue("iselepaper"));
        BigDecimal inputValue = ((BigDecimal) newValue).stripTrailingZeros();
        int length = inputValue.toPlainString().replace("-", "").length();
        // 全电的单价等非数量字段
        if (isAllEle && !"num".equals(key)) {
            if (length > 25) {
                BigDecimal standardValue = PriceHelper.getValue(inputValue, isAllEle);
                this.getModel().setValue(key, standardValue, editIndex);
                return true;
            }
        } else {
            if (length > 16) {
                BigDecimal standardValue = UnitPriceHelper.getNumValue(inputValue, null);
                this.getModel().setValue(key, standardValue, editIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * 下推单据数量修改校验
     *
     * @param newValue
     *            新值
     * @param oldValue
     *            原值
     * @param editIndex
     *            当前行坐标
     */
    private boolean editArFiNum(BigDecimal newValue, Object oldValue, int editIndex) {
        try {
            OriginalBillHelper.noReact(getView());
            // Captures the row's amounts before any change so later edits compare against the
            // original pushed values.
            putAmountCache(editIndex);

            BigDecimal oriNum = (BigDecimal) this.getModel().getValue("orinum", editIndex);
            BigDecimal modelnumrate = (BigDecimal) this.getModel().getValue("modelnumrate", editIndex);
            BigDecimal newNumber;

            if (BigDecimalUtil.compareZero(modelnumrate)) {
                newNumber = oriNum;
            } else {
                newNumber = oriNum.multiply(modelnumrate);
            }
            if (BigDecimalUtil.greaterZero(newNumber) && BigDecimalUtil.lessZero(newValue)) {
                this.getModel().setValue("num", oldValue, editIndex);
                getView().showTipNotification(ResManager.loadKDString("修改后的数量与必须为正数", "InvoiceOriginalFormPlugin_16",
                        "imc-sim-formplugin", new Object[0]));
                return true;
            } else if (BigDecimalUtil.lessZero(newNumber) && BigDecimalUtil.greaterZero(newValue)) {
                this.getModel().setValue("num", oldValue, editIndex);
                getView().showTipNotification(ResManager.loadKDString("修改后的数量与必须为负数", "InvoiceOriginalFormPlugin_17",
                        "imc-sim-formplugin", new Object[0]));
                return true;
            }
            if (greater(newValue, newNumber)) {
                this.getModel().setValue("num", oldValue, editIndex);
                this.getView().showTipNotification(ResManager.loadKDString("数量不能大于下推数量",
                        "InvoiceOriginalFormPlugin_18", "imc-sim-formplugin", new Object[0]));
                return true;
            }
            // 原数量不为0时不允许修改为0
            if (BigDecimal.ZERO.compareTo((BigDecimal) oldValue) != 0
                    && BigDecimal.ZERO.compareTo(newValue) == 0) {
                this.getModel().setValue("num", oldValue, editIndex);
                this.getView().showTipNotification(ResManager.loadKDString("数量不能修改为0", "InvoiceOriginalFormPlugin_19",
                        "imc-sim-formplugin", new Object[0]));
                return true;
            }
            // 仅处理AR下推的完整单据
            Object systemSource = this.getModel().getValue("systemsource");
            Object billComplete = this.getModel().getValue("billcomplete");
            // Only complete AR push-down bills go on to adjust a following discount row; other
            // bills return false so the caller runs the normal quantity recalculation.
            if (!BotpHelper.isArBotpCompleteBill(systemSource, billComplete)) {
                return false;
            }
            DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
            // 明细行
            int itemSize = items.size();

            // Fewer than editIndex + 2 rows means the edited row is the last one and has no
            // discount row after it.
            if (itemSize < (editIndex + 2)) {
                return false;
            }

            // 取下一行
            Object nextRowType = this.getModel().getValue("rowtype", editIndex + 1);
            // 下一行为折扣行
            if (!"1".equals(nextRowType)) {
                return false;
            }

            // 按数量调整折扣行
            Object taxFlag = this.getModel().getValue("hsbz");
            BigDecimal taxRate = new BigDecimal((String) getModel().getValue("taxrate", editIndex));
            // Returning true after adjusting the discount row tells propertyChanged to skip
            // changeNum for this edit.
            OriginalBillPluginControl.alterInfoAllDiscountRowByNum(getView(), newValue, taxRate, taxFlag, editIndex);
            return true;
        } finally {
            OriginalBillHelper.react(getView());
        }
    }

    /**
     * 计算合并金额
     *
     * @param rowIndex
     *            行坐标
     */
    private void calculateCombineAmount(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObjectCollection itemList = model.getEntryEntity("sim_original_bill_item");
        int size = itemList.size();
        // 下一折扣行金额
        BigDecimal nextRowCombineAmount = BigDecimal.ZERO;
        // 原币合并金额
        BigDecimal fromCombineAmt = BigDecimal.ZERO;
        // 当前行原币金额
        BigDecimal fromAmt = BigDecimal.ZERO;
        // 上一行原币金额
        BigDecimal lastFromAmt = BigDecimal.ZERO;
        // 本位币合并金额
        BigDecimal combineAmount = BigDecimal.ZERO;
        // 原币非本位币时按原币合并
        Object curr = this.getModel().getValue("fromcurr");
        boolean isFrom = false;
        // Any currency whose number differs from CHW, ignoring case, counts as foreign; a missing
        // currency counts as local.
        if (null != curr) {
            String currNumber = ((DynamicObject) curr).getString("number");
            isFrom = !CurrencyConstant.CHW.equalsIgnoreCase(currNumber);
        }
        int combineIndex = rowIndex;
        // 判断当前行类型
        Object rowType = model.getValue("rowtype", rowIndex);
        // 若当前行为折扣行，求上一行 + 当前行
        if ("1".equals(rowType)) {
            BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
            BigDecimal lastRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex - 1);
            combineAmount = currentRowTaxAmount.add(lastRowTaxAmount);
            if (isFrom) {
                fromAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
                lastFromAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex - 1);
                fromCombineAmt = fromAmt.add(lastFromAmt);
            }
            // 合并金额写入上一行
            combineIndex = rowIndex - 1;
        } else {
            BigDecimal modelNumRate =
                    (BigDecimal) this.getModel().getValue("modelnumrate");
            BigDecimal currentRowTaxAmount = (BigDecimal) model.getValue("taxamount", rowIndex);
            // 下一行为折扣行时合并其金额
            if (rowIndex + 1 < size) {
                Object nextRowType = model.getValue("rowtype", rowIndex + 1);
                if ("1".equals(nextRowType)) {
                    nextRowCombineAmount =
                            nextRowCombineAmount.add((BigDecimal) model.getValue("taxamount", rowIndex + 1));
                }
            }
            if (isFrom) {
                fromCombineAmt = (BigDecimal) model.getValue("fromtaxamount", rowIndex);
            }
            // 计算原始数量
            BigDecimal num = (BigDecimal) this.getModel().getValue("num");
            // The original quantity is derived from the conversion rate and quantity, both read
            // without a row index, and written to combinenum.
            BigDecimal oriNum = MaterialToGoodsInfoHelp.gerOriNum(modelNumRate, num);
            combineAmount = currentRowTaxAmount.add(nextRowCombineAmount);
            model.setValue("combinenum", oriNum);
        }
        // 设置合并金额
        if (isFrom) {
            model.setValue("combineamount", fromCombineAmt, combineIndex);
            model.setValue("combinelocalamount", combineAmount, combineIndex);
        } else {
            model.setValue("combineamount", combineAmount, combineIndex);
            model.setValue("combinelocalamount", combineAmount, combineIndex);
        }
    }

    /**
     * 缓存行金额与含税金额
     * 
     * @param editIndex
     *            行坐标
     */
    private void putAmountCache(int editIndex) {
        String amountCacheKey = "amount" + editIndex;
        String taxAmountCacheKey = "taxamount" + editIndex;
        IPageCache pageCache = this.getPageCache();
        // 未缓存时写入当前值
        if (StringUtils.isBlank(pageCache.get(amountCacheKey))) {
            pageCache.put(amountCacheKey, String.valueOf(getModel().getValue("amount", editIndex)));
            pageCache.put(taxAmountCacheKey, String.valueOf(getModel().getValue("taxamount", editIndex)));
        }
    }

    /**
     * 打开计量单位，根据物料过滤
     * 
     * @param list
     *            过滤条件
     * @param evt
     *            过滤事件
     */
    private void openErBaseUnit(List<QFilter> list, BeforeF7SelectEvent evt) {
        EntryGrid entry = this.getControl("sim_original_bill_item");
        // 获取当前所选择的行
        int selectRowsnum = entry.getSelectRows().length;
        if (selectRowsnum == 0) {
            return;
        }
        int selectRows = entry.getSelectRows()[0];
        IDataModel model = this.getModel();
        // 获取物料信息
        DynamicObject material = (DynamicObject) model.getValue("materielfield", selectRows);
        if (null == material) {
            getView()
                    .showErrorNotification(ResManager.loadKDString("请先选择物料后操作",
                            "InvoiceOriginalFormPlugin_47", "imc-sim-formplugin",
                            new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 加载物料单位，加入到条件参数中
        List<Object> pks = Lists.newArrayListWithCapacity(list.size());
        DynamicObject[] units = MaterialInfoUtil.querySourceUnitByMater(material.getPkValue(), null);
        for (DynamicObject unit : units) {
            pks.add(unit.getDynamicObject("measureunitid").getPkValue());
        }
        list.add(new QFilter("id", "in", pks));
    }

    /**
     * Compares absolute values, so signs are ignored: greater(-120, 113) is true and greater(100,
     * -113) is false.
     */
    private boolean greater(BigDecimal biggerOne, BigDecimal lessOne) {
        return (biggerOne.abs().compareTo(lessOne.abs()) > 0);
    }

    /**
     * 切换单据属性：显隐红字信息，按新方向转换明细，校正扣除额，清空发票备注
     *
     * @param newValue
     *            新值
     * @param oldValue
     *            原值
     */
    private void changeRedOrBlue(Object newValue, Object oldValue) {
        // 展示红字信息
        showRedInfoView(newValue);

        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection items = this.getModel().getEntryEntity("sim_original_bill_item");
        if (items.size() > 0) {
            // The rows are converted before any deletion; existing rows are removed only when
            // there was a previous direction, and the converted rows are then added.
            DynamicObjectCollection dynamicObjectCollection =
                    RedInvoiceUtil.convertItemsBlueToRed(dataEntity, items, "sim_original_bill");
            // 先清除原来方向的数据
            if (StringUtils.isNotBlank(oldValue)) {
                this.getView().getModel().deleteEntryData("sim_original_bill_item");
            }
            OriginalBillPluginRowControl.warpRow(dynamicObjectCollection, this, getView());
            this.getView().addClientCallBack(UPDATE_BILL_TOTAL_AMOUNT, 100);
        }
        BigDecimal deduction = dataEntity.getBigDecimal("deduction");
        // A deduction whose sign does not fit the new direction is reset: a red bill with
        // deduction 5 or a blue bill with deduction -5 both end at 0.
        if (("-1".equals(newValue)
                && BigDecimalUtil.greaterZero(deduction))
                || ("1".equals(newValue)
                        && BigDecimalUtil.lessZero(deduction))) {
            this.getModel().setValue("deduction", BigDecimal.ZERO);
        }
        // 切换单据属性，清空发票备注信息
        this.getModel().setValue("invoiceremark", null);
    }

    /**
     * 展示或隐藏红字信息及对应字段
     *
     * @param newValue
     *            单据属性值
     */
    private void showRedInfoView(Object newValue) {
        // Becoming red uses the resetting layout, so previously chosen red-letter references are
        // cleared; any other value only hides the panel.
        boolean isShow = "-1".equals(newValue);
        getView().setVisible(isShow, "redinfo");
        if ("-1".equals(newValue)) {
            setRedOriginlBillVisibleColumn();
        }
    }

    /**
     * 删除行
     */
    private void deleteRow() {
        // Deletes exactly the selected rows without pulling in discount partners, unlike
        // goodsItemDel; the caller schedules the totals refresh.
        EntryGrid grid = this.getControl("sim_original_bill_item");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行记录再进行操作!",
                    "InvoiceOriginalFormPlugin_20", "imc-sim-formplugin", new Object[0]), 2000);
            return;
        }
        getModel().deleteEntryRows("sim_original_bill_item", selectRows);
    }

    /**
     * Refreshes the first selected row after a base-data pick. salebasedata lives in the
     * estatesales grid, every other key in the item grid, and with no selected row nothing
     * happens. Cases are listed only for item-row fields; other keys do nothing here.
     */
    @Override
    public void afterF7Select(final AfterF7SelectEvent event) {
        String key = ((Control) event.getSource()).getKey();
        EntryGrid grid = this.getControl("sim_original_bill_item");
        // 不动产销售信息在不动产销售分录中
        if (key.equals("salebasedata")) {
            grid = this.getControl("estatesales");
        }
        int[] rows = grid.getSelectRows();
        if (rows.length < 1) {
            return;
        }
        int selectRow = grid.getSelectRows()[0];
        switch (key) {
            // 商品选择
            case "goodsid":
                OriginalBillPluginTaxCodeControl.selectGoodsId(event, this.getView(), selectRow);
                break;
            // 商品税收分类编码
            case "taxratecodeid":
                OriginalBillPluginControl.afterF7TaxCode(selectRow, this.getView());
                break;
            case "materielfield":
                OriginalBillPluginControl.afterF7Materiel(selectRow, this.getView());
                break;
            case "expenseitem":
                OriginalBillPluginControl.afterF7ExpenseItem(selectRow, this.getView());
                break;
            case "unitfield":
                OriginalBillPluginControl.afterF7UnitSelect(selectRow, this.getView());
                break;
            default:
        }
    }

    /**
     * Restricts each F7 picker before it opens: enabled merge rules, non-summary tax codes, the
     * material's units, the bill organisation's control types and estate-sale base data. The
     * filter list is set on the event in every case, empty for other keys.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        List<QFilter> list = Lists.newArrayList();
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "mergerule":
                list.add(new QFilter("enable", "=", "1"));
                break;
            case "taxratecodeid":
                QFilter taxClassQilter = new QFilter("sumitem", "=", "0");
                list.add(taxClassQilter);
                break;
            // 计量单位
            case "unitfield":
                openErBaseUnit(list, evt);
                break;
            case "bizcontroltype":
                list.add(new QFilter("org", "=", this.getOrgId()));
                break;
            case "salebasedata":
                list.add(new QFilter("estatetype", "=", "estateSaleInfo"));
                break;
            default:
        }
        evt.setCustomQFilters(list);
    }

    /**
     * One-click issue. Unsaved edits on a no-approval bill stop it first; a missing or unsaved
     * record throws. Status, confirm state, valid state and close state are then checked, each
     * showing a tip and stopping. Red special invoices pass the red information check, then the
     * machine number, source type, red-reason and red-confirmation checks run before BillHelper
     * does the issuing.
     */
    private void openInvoice() {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        String billEdit = this.getPageCache().get(BILL_EDIT);
        if (StringUtils.isNotBlank(billEdit)
                && BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(this.getModel().getValue("billstatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("数据已被修改，请保存后再开票",
                    "InvoiceOriginalFormPlugin_26", "imc-sim-formplugin", new Object[0]), 3000);
            return;
        }

        if (Objects.isNull(pkValue)) {
            throw new KDBizException(ResManager.loadKDString("获取数据异常", "InvoiceOriginalFormPlugin_27",
                    "imc-sim-formplugin", new Object[0]));
        }
        DynamicObject originalBillObject =
                BusinessDataServiceHelper.loadSingle(pkValue, "sim_original_bill");
        if (originalBillObject == null) {
            throw new KDBizException(
                    ResManager.loadKDString("还未保存开票申请单数据，不能一键开票！", "InvoiceOriginalFormPlugin_48",
                            "imc-sim-formplugin", new Object[0]));
        }
        // 检查该单据是否为可开票状态
        if (InvoiceOriginalBillPlugin
                .operationOriginalBill((String) this.getModel().getValue("billstatus"), "issuepush")) {
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许一键开票",
                            "InvoiceOriginalFormPlugin_42", "imc-sim-formplugin", new Object[0]),
                    this.getModel().getValue("billno"),
                    InvoiceOriginalBillPlugin
                            .getOriginalBillStatuNameByCode((String) this.getModel().getValue("billstatus"))),
                    2000);
            return;
        }
        // 已申请的单据不能开票
        if ("2".equals(this.getModel().getValue("confirmstate"))) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "只支持非“已申请”状态的单据才能进行处理，请重新选择。", "InvoiceOriginalFormPlugin_29", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // validstate 0 正常
        if (!"0".equals(this.getModel().getValue("validstate"))) {
            this.getView().showTipNotification(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择",
                    "InvoiceOriginalFormPlugin_30", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // closestatus 1已关闭
        if ("1".equals(this.getModel().getValue("closestatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("单据关闭状态为“已关闭”，不能开票",
                    "InvoiceOriginalFormPlugin_31", "imc-sim-formplugin", new Object[0]));
            return;
        }

        HashSet<Object> typeSet = Sets.newHashSetWithExpectedSize(1);
        BigDecimal totalamount = (BigDecimal) this.getModel().getValue("totalamount");
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        // Example: totalamount -113 on a special invoice gives a red issue; the same amount on an
        // electronic paper bill is issued with type "1" below.
        boolean isRedInfo = (totalamount.compareTo(new BigDecimal(0)) < 0 && InvoiceUtils.isSpecialInvoice(invoiceType));

        boolean elePaper = AllEleAuthHelper.isElePaper(this.getModel().getValue("iselepaper"));
        if (isRedInfo && !elePaper) {
            typeSet.add("-1");
        } else {
            typeSet.add("1");
        }

        // The set holds exactly one entry, so reading the first element gives the chosen type.
        if (typeSet.iterator().next().equals("-1")) {
            ArrayList<Object> objects = Lists.newArrayListWithCapacity(1);
            objects.add(pkValue);
            // 此处校验红字信息表
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(objects.toArray(),
                    EntityMetadataCache.getDataEntityType("sim_original_bill"));

            // 专票
            if (!isSpecialInvoice(dynamicObjects)) {
                return;
            }
        }
        DynamicObject bill = this.getModel().getDataEntity(true);
        EquipmentHelper.checkIssueOriginalBillJQBH(bill);
        // 校验单据来源类型
        OriginalBillPluginPreviewIssueControl.checkDescription("一键开票", bill.getString("billsourcetype"));

        // 红字普票原因信息校验
        CheckResult result =
                OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[] { bill }, Boolean.TRUE, Boolean.FALSE);
        // 红字确认单校验
        if (RedConfirmHelper.isRedConfirmBill(bill)) {
            RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
            RedConfirmHelper.checkRedConfirmBillNoUsed(bill);
        }
        // Red normal-invoice problems open a confirm box listing them and stop the issue.
        ArrayList<String> errMsgList = result.getErrMsgList();
        if (!errMsgList.isEmpty()) {
            String errMsg = String.join("\r\n", errMsgList);
            ViewUtil.openConfirm(
                    "normal_red_invoice",
                    ResManager.loadKDString("以下红字普票数据存在问题，请修正", "InvoiceOriginalFormPlugin_32",
                            "imc-sim-formplugin", new Object[0]),
                    this, ResManager.loadKDString("取消", "InvoiceOriginalFormPlugin_33", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("确认", "InvoiceOriginalFormPlugin_34", "imc-sim-formplugin", new Object[0]),
                    errMsg);
            return;
        }
        // Corrections gathered by the red-reason check are saved before issuing continues.
        ArrayList<DynamicObject> updateList = result.getUpdateList();
        if (!updateList.isEmpty()) {
            ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }

        BillHelper.checkIssuePushSpecialCodeRemark(this, new DynamicObject[] { bill }, typeSet);
    }

    /**
     * Returns true when the red information check reports no problems. Only the first key of the
     * result map is acted on: isnull and blueInvoice show a message and return false, isNotExsit
     * opens the continue prompt and returns false, and any other key falls through to true.
     */
    private boolean isSpecialInvoice(DynamicObject[] dynamicObjects) {
        // 校验红字信息表
        Map<String, List<String>> isExsit =
                AbstractInvoiceOriginalBillWorkbenchPlugin.checkRedSpecial(dynamicObjects);
        if (isExsit.isEmpty()) {
            return true;
        } else {
            switch (isExsit.keySet().iterator().next()) {
                // 红字信息表为空
                case "isnull": {
                    List<String> isnull = isExsit.get("isnull");
                    this.getView().showConfirm(
                            ResManager.loadKDString("以下单据的红字信息表为空，请补充红字信息表后再开票",
                                    "InvoiceOriginalFormPlugin_35", "imc-sim-formplugin", new Object[0]),
                            String.join(",", isnull),
                            MessageBoxOptions.OK, ConfirmTypes.Default, null);
                    this.getPageCache().remove("select_bill_issyetype");
                    return false;
                }

                // 销方申请的红字信息表原蓝票代码号码为空或格式错误
                case "blueInvoice":

                {
                    List<String> blueInvoice = isExsit.get("blueInvoice");
                    this.getView().showConfirm(
                            ResManager.loadKDString(
                                    "以下单据的销方申请的红字信息表原蓝票代码号码为空或格式错误，请补充或修正后再开票",
                                    "InvoiceOriginalFormPlugin_36", "imc-sim-formplugin", new Object[0]),
                            String.join(",", blueInvoice), MessageBoxOptions.OK,
                            ConfirmTypes.Default, null);
                    this.getPageCache().remove("select_bill_issyetype");
                    return false;
                }
                // 红字信息表在发票云不存在，确认是否继续开票
                case "isNotExsit":

                {
                    List<String> isNotExsit = isExsit.get("isNotExsit");
                    AbstractInvoiceOriginalBillWorkbenchPlugin.oneKeyNegInvoiceCheck(dynamicObjects, isNotExsit);
                    ViewUtil.openConfirm(
                            "isNotExsit",
                            ResManager.loadKDString("以下单据对应的红字信息表在发票云不存在，无法校验可红冲金额，是否继续开票？",
                                    "InvoiceOriginalFormPlugin_37", "imc-sim-formplugin", new Object[0]),
                            this, ResManager.loadKDString("取消", "InvoiceOriginalFormPlugin_33", "imc-sim-formplugin", new Object[0]),
                            ResManager.loadKDString("继续开票", "InvoiceOriginalFormPlugin_38", "imc-sim-formplugin", new Object[0]),
                            String.format(ResManager.loadKDString("单据编号：%s", "InvoiceOriginalFormPlugin_43",
                                    "imc-sim-formplugin", new Object[0]), (String.join(",", isNotExsit))));
                    return false;
                }

            }
        }
        return true;
    }

    /**
     * UPDATE_BILL_TOTAL_AMOUNT arrives here after its delay; queryTitle comes from customEvent,
     * once buyername has been written, and searches titles for that name.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        switch (e.getName()) {
        // 前端回调更新总金额
            case UPDATE_BILL_TOTAL_AMOUNT:
                OriginalBillPluginBaseControl.updateBillTotalAmount(this);
                break;
            case "queryTitle":
                String name = (String) this.getModel().getValue("buyername");
                QueryTitleHelper.queryBuyerTitle(name, CUSTOM_CONTROL_KEY, this);
                break;
            default:
                break;
        }
    }

    /**
     * After a successful operation the page switches to edit mode when confirmstate is not "2" and
     * the status allows editing; it also resets the buyer-name control and shows the flow buttons.
     * A successful save additionally locks amount columns on complete source-3 bills and refreshes
     * the page.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getSource();
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            Object confirmState = this.getModel().getValue("confirmstate");
            Object billStatus = this.getModel().getValue("billstatus");
            // 未申请且单据状态可编辑时切换为编辑态
            if (!"2".equals(confirmState) && BillStatusEnum.isEditStatus(billStatus)) {
                this.getView().setStatus(OperationStatus.EDIT);
            }
            this.initCustomControl();
            getView().setVisible(true, "shelve", "refresh", "submit", "audit", "nextquery",
                    "viewflowchart", "refresh");
        }
        if ("save".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            String billComplete = String.valueOf(this.getModel().getValue("billcomplete"));
            String billSource = String.valueOf(this.getModel().getValue("billsource"));
            // 来源为3的完整单据保存后锁定明细
            if (!BotpHelper.isNotComplete(billComplete) && "3".equals(billSource)) {
                lockItemEdit(false);
            }
            // 保存后刷新界面数据
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 初始化购方名称自定义控件
     */
    private void initCustomControl() {
        setBuyerNameFlex();
        Map<String, Object> showDataMap = new HashMap<>(4);
        showDataMap.put("inputStyle",
                "border: none; border-bottom: 1px solid #999;padding-bottom: 15px; font-size: 16px");
        // 前端事件标识
        showDataMap.put("eventkey", "enable_title");
        showDataMap.put("buyername", this.getModel().getValue("buyername"));
        ViewUtil.bindDataToHtml(this, showDataMap, CUSTOM_CONTROL_KEY);
    }

    /**
     * The custom buyer-name control is shown only when the bill is temp-saved or needs no
     * approval, its source type is not special, validstate is "0" and confirmstate is "0"; in
     * every other case the plain buyername field is shown instead.
     */
    private void setBuyerNameFlex() {
        // 暂存或无需审批为可编辑状态
        Object billStatus = this.getModel().getValue("billstatus");
        boolean isEditStatus = BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)
                || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(billStatus);
        // 非特殊来源类型的单据
        boolean isNormalBill =
                !OriginalBillConstant.isSpecialSourcType(this.getModel().getValue("billsourcetype"));
        // 有效状态正常
        boolean isValidNormal =
                "0".equals(this.getModel().getValue("validstate"));
        // 满足条件且未确认时显示自定义控件，否则显示购方名称字段
        if (isEditStatus && isNormalBill && isValidNormal
                && "0".equals(this.getModel().getValue("confirmstate"))) {
            getView().setVisible(true, CUSTOM_CONTROL_KEY);
            getView().setVisible(false, "buyername");
        } else {
            getView().setVisible(true, "buyername");
            getView().setVisible(false, CUSTOM_CONTROL_KEY);
        }
    }

    /**
     * Events sent by the custom buyer-name control. queryTitle stores the typed text first and
     * then schedules a client callback, so the search in clientCallBack reads the stored name.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        String eventName = e.getEventName();
        String args = e.getEventArgs();
        switch (eventName) {
            case "queryTitle":
                this.getModel().setValue("buyername", args);
                this.getView().addClientCallBack("queryTitle");
                break;
            case "updateBuyerTaxNo":
                confirmEnterprise(args);
                break;
            case "chooseTitle":
                chooseBuyerTitle();
                break;
            default:
        }
    }

    /**
     * The event argument is JSON with tax and name members; the tax number is written before the
     * name.
     */
    private void confirmEnterprise(String args) {
        JSONObject jsonObject = JSONObject.parseObject(args);
        this.getView().getModel().setValue("buyertaxno", jsonObject.get("tax"));
        this.getView().getModel().setValue("buyername", jsonObject.get("name"));
    }

    /**
     * Uses the bill's orgid as a long when set; a null orgid falls back to the organisation of the
     * current request.
     */
    private Object getOrgId() {
        Object orgId = this.getModel().getValue("orgid");
        orgId = orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        return orgId;
    }
}
