/*
 * Drives the invoice application bill list. It turns toolbar clicks, hyperlink clicks and finished
 * operations into checks on the selected sim_original_bill rows, then opens a dialog or confirm
 * box that carries the work on. Most actions follow one path: read the selected primary keys, load
 * only the fields the checks need, run permission and organization checks, reject bad rows with a
 * tip or a KDBizException, and end by opening a form under a callback id. Confirm answers come
 * back through confirmCallBack, which handles the preview and write-off ids itself and passes
 * every other id to SimCallBackHelper, as closedCallBack does for closed dialogs. The page cache
 * holds one-shot flags for the billNos filter and the batch type chosen during one-click issuing.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterColumn;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.OriginalBillConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.CurrencyHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.FiInvoiceCallbackHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.RedConfirmHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.helper.SynchronizationQuotaHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.FiArFinArBillHelper;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginPreviewIssueControl;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * 原始单据插件
 */
public class InvoiceOriginalBillPlugin extends AbstractInvoiceOriginalBillWorkbenchPlugin implements SimFormPluginConstellationUntrans {

    private static final Log LOGGER = LogFactory.getLog(InvoiceOriginalBillPlugin.class);
    /**
     * Form id of the invoice selection dialog, also used as its callback id, so results from the
     * dialog opened in openSelectInvoice come back under this same key.
     */
    public static final String SIM_ORIGIN_SELECT = "sim_origin_select";

    /**
     * Page-cache key that marks the common filter defaults as already cleared for a billNos
     * launch; the stored value is the key itself, and only its presence is read.
     */
    private static final String SIM_ORIGIN_BILL_FILTER = "sim_origin_bill_filter";

    /**
     * Page-cache key that marks the scheme filters as already dropped once in setFilter, so they
     * are not cleared again on later filter events of the same page.
     */
    private static final String SIM_ORIGIN_BILL_SCHEME_FILTER = "sim_origin_bill_scheme_filter";

    /**
     * When the list is opened with a comma-separated billNos custom parameter, clears the default
     * value of every common filter column so those defaults do not narrow the list past the
     * requested bills. The page-cache flag limits this to the first init of the page; later inits
     * return at once. Without billNos nothing changes and no flag is stored.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        String filter = this.getPageCache().get(SIM_ORIGIN_BILL_FILTER);
        if (StringUtils.isNotBlank(filter)) {
            return;
        }
        String billNos = (String) this.getView().getFormShowParameter().getCustomParam("billNos");
        if (StringUtils.isNotBlank(billNos)) {
            List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
            for (FilterColumn commonFilterColumn : commonFilterColumns) {
                commonFilterColumn.setDefaultValue(null);
            }
            this.getPageCache().put(SIM_ORIGIN_BILL_FILTER, SIM_ORIGIN_BILL_FILTER);
        }
    }

    /**
     * Narrows the list to the bill numbers passed in billNos. On the first call the scheme
     * QFilters are cleared and the flag is stored. On every call a billno "in" filter is added to
     * the custom filters; for example, billNos "A001,A002" gives billno in [A001, A002]. Any
     * exception here is swallowed, so a filter failure does not stop the list from loading.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        String billNos = (String) this.getView().getFormShowParameter().getCustomParam("billNos");
        if (StringUtils.isNotBlank(billNos)) {
            try {
                String filter = this.getPageCache().get(SIM_ORIGIN_BILL_SCHEME_FILTER);
                if (StringUtils.isBlank(filter)) {
                    // The clear runs once per page, so scheme filters applied on later filter
                    // events are kept.
                    e.getQFilters().clear();
                    this.getPageCache().put(SIM_ORIGIN_BILL_SCHEME_FILTER, SIM_ORIGIN_BILL_SCHEME_FILTER);
                }
                e.getCustomQFilters().add(new QFilter("billno", "in", billNos.split(",")));
            } catch (Exception exception) {
                // 忽略异常，直接放行
            }
        }
    }

    /**
     * Before the user acts on the list, hides the close control of "workout", synchronizes the tax
     * quota by organization and runs BotpHelper's history-data processing.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "workout");
        //同步限额
        SynchronizationQuotaHelper.syncNowTaxQuotaNoByOrg();
        // 处理历史数据
        BotpHelper.dealHistoryData();
    }

    /**
     * Dispatches toolbar buttons by item key over the rows currently selected in the list. Some
     * branches only validate and let the framework's operation for that key go on (billcopy).
     * Others end by opening a dialog or confirm whose callback performs the change. An exception
     * thrown in a branch ends the click at that point.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();

        switch (key) {
            case "btn_import": {// 导入
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_IMPORT);
                ViewUtil.openDialog(this, null, "sim_original_bill_import", "sim_original_bill_import");
                break;
            }
            case "btn_bill_withdraw": {// 回撤
                billWithDraw(rows);
                break;
            }
            // One-click issuing screens the selection through checkSpecialBill (count limit,
            // red-confirm data, equipment), then checks permission and organization, runs
            // checkBill and validates red reason info on normal red invoices. Only then does it
            // hand over to BillHelper for the special goods code remark step.
            case "issuepush": // 一键开票校验
                if (rows.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceOriginalBillPlugin_1", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
                } else {
                    DynamicObject[] dynamicObjects = checkSpecialBill(rows.getPrimaryKeyValues(), "一键开票");
                    //权限自动校验不通过
                    CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_OPEN_INVOICE, dynamicObjects);
                    // checkBill fills this with "1" for blue-type bills and "-1" for red-info
                    // bills. After a successful checkBill it holds exactly one value, which tells
                    // the remark step which kind of batch it has.
                    HashSet<Object> typeSet = Sets.newHashSet();
                    if (!checkBill(dynamicObjects, typeSet)) {
                        return;
                    }
                    //检查普票红字信息，校验数据
                    CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(dynamicObjects, true, false);
                    ArrayList<String> errMsgList = result.getErrMsgList();
                    // Any error blocks issuing: all messages are joined with CRLF into one confirm
                    // box under callback id normal_red_invoice, and the method returns before
                    // saving anything.
                    if (!errMsgList.isEmpty()) {
                        String errMsg = String.join("\r\n", errMsgList);
                        ViewUtil.openConfirm("normal_red_invoice", ResManager.loadKDString("以下红字普票数据存在问题，请修正", "InvoiceOriginalBillPlugin_4", "imc-sim-formplugin", new Object[0]),
                                this, ResManager.loadKDString("取消", "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6", "imc-sim-formplugin", new Object[0]), errMsg);
                        return;
                    }
                    ArrayList<DynamicObject> updateList = result.getUpdateList();
                    // Corrections are saved in one batch only after the error list came back
                    // empty, so a refused issue leaves every bill unchanged.
                    if (!updateList.isEmpty()) {
                        //批量更新
                        ImcSaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                    }
                    // BillHelper continues the issue flow with the same bills and the batch type
                    // collected by checkBill.
                    BillHelper.checkIssuePushSpecialCodeRemark(this, dynamicObjects, typeSet);
                }
                break;
            case "addrelateinvoice": //回填发票
                addRelateInvoice(rows);
                break;
            case "cancelrelateinvoice":  //取消回填发票
                cancelRelateInvoice(rows);
                // The list is refreshed and its selection cleared right after cancelRelateInvoice
                // returns, whether it opened a dialog, showed a tip or caught an error.
                refresh();
                break;
            case "queryinvoices":
                queryInvoices(rows);
                break;
            case "bill_pratiques_part": // 实操培训
                this.openPartWorkBench(((IListView) this.getView()).getSelectedRows());
                break;
            case "bill_process": {// 单据处理
                // Bill processing and preview both count as issue operations in checkSpecialBill,
                // so the count limit, the red-confirm checks and the equipment check apply to
                // them.
                DynamicObject[] bills = checkSpecialBill(rows.getPrimaryKeyValues(), "单据处理");
                billProcess(bills);
                break;
            }
            case "bill_process_preview": { // 预览开票
                DynamicObject[] previeBills = checkSpecialBill(rows.getPrimaryKeyValues(), "预览开票");
                checkBillPreviewSpecialCodeRemark(previeBills);
                break;
            }
            case "cancel_invoice": // 发票作废
                cancelBillInvoice(rows);
                break;
            case "closebill": //关闭单据统一处理
                // The close permission is checked before any bill is loaded.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_CLOSEBILLS);
                closeBill(rows);
                break;
            // Copy only validates here. Every selected bill must have at least one
            // sim_original_bill_item row, or the first bill without one throws with its bill
            // number. No copy is made in this method.
            case "billcopy": //复制
                DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                        String.join(",", "sim_original_bill_item", "billno"), new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                for (DynamicObject oriBill : oriBills) {
                    DynamicObjectCollection items = oriBill.getDynamicObjectCollection("sim_original_bill_item");
                    if (items.size() == 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s没有明细不能复制", "InvoiceOriginalBillPlugin_9", "imc-sim-formplugin", new Object[0]), oriBill.getString("billno")));
                    }
                }
                break;
            // Manual write-off of the receivable bills pushed from these applications needs every
            // selected bill to have closestatus "1", the state the messages call closed. The
            // confirm shows the count, and its Yes answer is handled under the chongxiao id in
            // confirmCallBack.
            case "chongxiao":
                DynamicObject[] oriForChongxiao = BusinessDataServiceHelper.load("sim_original_bill",
                        "closestatus,billno", new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                for (DynamicObject oriBill : oriForChongxiao) {
                    if (!"1".equals(oriBill.getString("closestatus"))) {
                        throw new KDBizException(String.format(ResManager.loadKDString("单据编号：%s非关闭状态不能手工冲销下推的应收单", "InvoiceOriginalBillPlugin_85", "imc-sim-formplugin", new Object[0]), oriBill.getString("billno")));
                    }
                }
                ViewUtil.openNormalConfirm(this, String.format(ResManager.loadKDString("确认将选中的%s条开票申请单下推的财务应收单冲销吗？", "InvoiceOriginalBillPlugin_86", "imc-sim-formplugin", new Object[0]), oriForChongxiao.length), "chongxiao");
                break;
            default:
                break;
        }
    }

    /**
     * 校验特殊单据，返回行数据的所有集合
     *
     * @param billIds
     * @param description
     * @return
     */
    public DynamicObject[] checkSpecialBill(Object[] billIds, String description) {
        // Loads the selected bills and judges the selection as a whole. Only the descriptions
        // 预览开票, 一键开票 and 单据处理 count as issue operations and get the count limit, the red-confirm
        // checks and the equipment check. Any other description, such as 作废发票 from voiding, gets
        // only the single-type check and the per-bill description check. A null or empty id array
        // returns an empty array without loading anything.
        if (billIds == null || billIds.length == 0) {
            return new DynamicObject[0];
        }
        boolean isIssueOperate = "预览开票".equals(description) || "一键开票".equals(description) || "单据处理".equals(description);
        if (isIssueOperate) {
            // The limit comes from BillHelper; for example, with a limit of 200, selecting 201
            // bills throws before anything is loaded.
            int limitCount = BillHelper.getBillLimitCount();
            if (billIds.length > limitCount) {
                throw new KDBizException(String.format(ResManager.loadKDString("最多提交%s个单据", "InvoiceOriginalBillPlugin_76", "imc-sim-formplugin", new Object[0]), limitCount));
            }
        }

        DynamicObject[] oriBills = queryBillByPage(billIds);
        // None of the ids matched a stored bill, so the selection is rejected rather than
        // returning an empty array.
        if (oriBills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("未查询到相关开票申请单", "InvoiceOriginalBillPlugin_12", "imc-sim-formplugin", new Object[0]));
        }

        // checkOnlyType runs across the whole loaded set before the per-bill loop.
        OriginalBillPluginIssueControl.checkOnlyType(oriBills);

        for (DynamicObject oriBill : oriBills) {
            Object billSourceType = oriBill.get("billsourcetype");
            // Red-confirm checks run only for issue operations; checkRedConfirmInfo explains how
            // 单据处理 differs.
            if (isIssueOperate) {
                checkRedConfirmInfo(oriBill, description);
            }
            // 预览开票只能普票
            OriginalBillPluginPreviewIssueControl.checkDescription(description, billSourceType);
        }

        // The equipment rule is decided from the first bill: its invoice type and electronic paper
        // flag decide whether the check applies, and its organization is used for the lookup.
        // All-electronic and electronic paper invoices skip the check.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(oriBills[0].getString("invoicetype"))
                || AllEleAuthHelper.isElePaper(oriBills[0].getString("iselepaper"));
        //是开票流程时，设备不能为空
        if (isIssueOperate && !isAllEle) {
            DynamicObject[] equipment = EquipmentUtil.getEquipmentByOrgId(
                    DynamicObjectUtil.getDynamicObjectLongValue((oriBills[0].get("orgid"))));
            if (equipment == null || equipment.length == 0) {
                throw new KDBizException(ResManager.loadKDString("设备不能为空", "InvoiceOriginalBillPlugin_13", "imc-sim-formplugin", new Object[0]));
            }
        }

        return oriBills;
    }

    /**
     * 分页查询开票申请单数据
     *
     * @param billIds
     * @return
     */
    private DynamicObject[] queryBillByPage(Object[] billIds) {
        // Loads bills by id in pages. The page size comes from configuration
        // (sim_orginal_bill_query / sim_orginal_bill_query_size). A configured size of 0 loads
        // everything in one call, and any other value below 1000 is raised to 1000. Rows are
        // returned in page order.
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("sim_original_bill");
        int size = BigDecimalUtil.transDecimal(ImcConfigUtil.getValue("sim_orginal_bill_query", "sim_orginal_bill_query_size")).intValue();
        if (size == 0) {
            return BusinessDataServiceHelper.load(billIds, entityType);
        } else {
            // For example, a configured 500 becomes 1000. 2500 ids then load as ids 0–999 (flushed
            // when i reaches 1000), ids 1000–1999 (flushed at i = 2000) and ids 2000–2499 in the
            // final load after the loop.
            if (size < 1000) {
                size = 1000;
            }
            List<Object> list = new ArrayList<>(size);
            List<DynamicObject> dataList = new ArrayList<>(size);
            for (int i = 0; i < billIds.length; i++) {
                // A page is flushed when the index reaches a multiple of size and before the
                // current id is added, so each load holds at most size ids; the isEmpty guard
                // skips the flush at i = 0.
                if (i % size == 0) {
                    if (!list.isEmpty()) {
                        DynamicObject[] dataArray = BusinessDataServiceHelper.load(list.toArray(), entityType);
                        // A null result is skipped, so a page that loads nothing adds no rows.
                        if (dataArray != null) {
                            for (DynamicObject obj : dataArray) {
                                dataList.add(obj);
                            }
                        }
                        list.clear();
                    }
                }
                list.add(billIds[i]);
            }
            // Loads the remaining ids after the last full page.
            if (!list.isEmpty()) {
                DynamicObject[] dataArray = BusinessDataServiceHelper.load(list.toArray(), entityType);
                if (dataArray != null) {
                    for (DynamicObject obj : dataArray) {
                        dataList.add(obj);
                    }
                }
            }
            return dataList.toArray(new DynamicObject[0]);
        }
    }

    /**
     * Applies the red-confirm checks to red-confirm bills only. For 单据处理 both checks run only when
     * the bill already has an infocode, so bills without one are not checked here. For the other
     * issue descriptions both checks always run.
     */
    private void checkRedConfirmInfo(DynamicObject oriBill, String description) {
        if (RedConfirmHelper.isRedConfirmBill(oriBill)) {
            if ("单据处理".equals(description)) {
                String infoCode = oriBill.getString("infocode");
                if (StringUtils.isNotBlank(infoCode)) {
                    RedConfirmHelper.checkOriginalBillRedConfirmInfo(oriBill);
                    RedConfirmHelper.checkRedConfirmBillNoUsed(oriBill);
                }
            } else {
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(oriBill);
                RedConfirmHelper.checkRedConfirmBillNoUsed(oriBill);
            }
        }
    }

    /**
     * 关闭单据统一处理
     *
     * @param rows
     */
    private void closeBill(ListSelectedRowCollection rows) {
        // Validates the selection, reserves the bill numbers and ends by opening the closeEASBills
        // or closeBills confirm; no bill is changed in this method. Between 1 and 20 bills may be
        // selected; for example, 21 selected rows throw before anything is loaded.
        Object[] primaryKeys = rows.getPrimaryKeyValues();
        if (primaryKeys.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要关闭的单据", "InvoiceOriginalBillPlugin_14", "imc-sim-formplugin", new Object[0]));
        }
        if (primaryKeys.length > 20) {
            throw new KDBizException(ResManager.loadKDString("一次单据不能超过20条", "InvoiceOriginalBillPlugin_15", "imc-sim-formplugin", new Object[0]));
        }
        DynamicObject[] originalBills = BusinessDataServiceHelper.load("sim_original_bill",
                String.join(",", "invoicetype", "orgid", "billproperties", "billcomplete", "systemsource", "closestatus", "billno"),
                new QFilter("id", "in", primaryKeys).toArray());
        ArrayList<Object> redSpecialPks = new ArrayList<>();
        ArrayList<Object> otherPks = new ArrayList<>();
        ArrayList<Object> redConfirmPks = new ArrayList<>();
        HashSet<Object> orgSet = new HashSet<>();
        JSONArray jsonArray = new JSONArray();
        HashSet<String> systemSourceSet = new HashSet<>();
        List<String> easSystems = CallbackHelperUtil.getEasSystemSource();
        // Each bill must not be a push without details (billcomplete "1"), must not already be
        // closed, and must come from receivables or an EAS source. The loop also sorts ids into
        // red info, red confirm or other for checkRelation, and collects organization, source and
        // bill numbers. A failure on any bill throws and closes nothing.
        for (DynamicObject originalBill : originalBills) {
            String invoiceType = originalBill.getString("invoicetype");
            orgSet.add(originalBill.getDynamicObject("orgid").getPkValue());
            // billproperties "1" maps to the blue issue type, and any other value, including null,
            // maps to red. The issue type and the invoice type together decide which list the id
            // joins.
            String issueType = "1".equals(originalBill.getString("billproperties")) ?
                    IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode();
            // This check comes before the close-status check, so a closed bill without details
            // reports the detail message.
            if ("1".equals(originalBill.getString("billcomplete"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s来源于应收单不含明细下推不支持关闭，请重新选择", "InvoiceOriginalBillPlugin_16", "imc-sim-formplugin", new Object[0]), originalBill.getString("billno")));
            }
            if (InvoiceUtils.isRedInfoInvoice(issueType, invoiceType)) {
                redSpecialPks.add(originalBill.getPkValue());
            } else if (InvoiceUtils.isRedConfirmInvoice(issueType, invoiceType)) {
                redConfirmPks.add(originalBill.getPkValue());
            } else {
                otherPks.add(originalBill.getPkValue());
            }
            if ("1".equals(originalBill.getString("closestatus"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s已关闭，请重新选择", "InvoiceOriginalBillPlugin_17", "imc-sim-formplugin", new Object[0]), originalBill.getString("billno")));
            }
            //不是财务应收单和eas来源的也不能点这里
            String systemSource = originalBill.getString("systemsource");
            if (!BotpHelper.isFromAr(systemSource) && !easSystems.contains(systemSource)) {
                throw new KDBizException(ResManager.loadKDString("非应收或者EAS来源的单据不能关闭", "InvoiceOriginalBillPlugin_18", "imc-sim-formplugin", new Object[0]));
            }
            systemSourceSet.add(originalBill.getString("systemsource"));
            // jsonArray holds the bill numbers in load order and later serves as the key set for
            // the per-bill close markers.
            jsonArray.add(originalBill.getString("billno"));
        }
        // Both rules are checked after the loop, so a per-bill error is reported first; for
        // example, two valid bills from different organizations pass the loop and then throw here.
        if (orgSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("只能选择同一个业务单元的数据进行关闭", "InvoiceOriginalBillPlugin_19", "imc-sim-formplugin", new Object[0]));
        }
        if (systemSourceSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("一次只能选择同一个业务系统来源的数据进行关闭", "InvoiceOriginalBillPlugin_20", "imc-sim-formplugin", new Object[0]));
        }
        //加锁避免并发关闭单据
        try (DLock lock = DLock.create("closestatus")) {
            // The shared DLock named closestatus makes the marker check and set below run one
            // caller at a time. If the lock cannot be taken within tryLock(10), a tip is shown and
            // no marker is written.
            if (!lock.tryLock(10)) {
                getView().showTipNotification(ResManager.loadKDString("单据关闭中，请稍后再试", "InvoiceOriginalBillPlugin_22", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // Every bill number is checked for an existing "closestatus"+billno marker before any
            // marker is written. Each marker is then stored with 60 as its lifetime argument, so a
            // second close of the same bill is refused while this one holds it.
            for (Object o : jsonArray) {
                String s = CacheHelper.get("closestatus" + o);
                if (StringUtils.isNotBlank(s)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("单据：%s正在被关闭，请稍后再试", "InvoiceOriginalBillPlugin_21", "imc-sim-formplugin", new Object[0]), s));
                }
            }
            for (Object o : jsonArray) {
                CacheHelper.put("closestatus" + o, (String) o, 60);
            }
            //校验下过滤时候筛掉的特殊关系
            BillHelper.checkRelation(redSpecialPks, otherPks, redConfirmPks);
            // All bills share one source (checked above), so the first source decides whether the
            // EAS path is taken.
            if (easSystems.contains(systemSourceSet.iterator().next())) {
                //eas的数据还需要校验是否有未红冲并且没有作废的数据
                DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(originalBills);
                // For EAS bills, every related invoice whose status is not "6" must have zero
                // remaining red amount. For example, an invoice with remainredamount 100.00 in any
                // other status stops the close.
                for (DynamicObject invoice : invoices) {
                    String invoiceStatus = invoice.getString("invoicestatus");
                    if (!"6".equals(invoiceStatus)) {
                        BigDecimal redRemainAmount = invoice.getBigDecimal("remainredamount");
                        if (BigDecimal.ZERO.compareTo(redRemainAmount) != 0) {
                            throw new KDBizException(ResManager.loadKDString("所选单据存在发票未被红冲或者作废的发票，请检查", "InvoiceOriginalBillPlugin_23", "imc-sim-formplugin", new Object[0]));
                        }
                    }
                }
                ViewUtil.openConfirm("closeEASBills", ResManager.loadKDString("关闭开票申请单后，将释放上游单据的可下推金额，您可以从上游业务单据重新下推开票申请单进行重开。", "InvoiceOriginalBillPlugin_24", "imc-sim-formplugin", new Object[0]), this, ResManager.loadKDString("取消", "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6", "imc-sim-formplugin", new Object[0]));
            } else {
                ViewUtil.openConfirm("closeBills", ResManager.loadKDString("关闭开票申请单，将释放上游单据的关联下推金额，您需要从上游单据下推发票云进行重开；不能在开票申请单上继续下推重新开票。", "InvoiceOriginalBillPlugin_25", "imc-sim-formplugin", new Object[0]), this, ResManager.loadKDString("取消", "InvoiceOriginalBillPlugin_5", "imc-sim-formplugin", new Object[0]), ResManager.loadKDString("确认", "InvoiceOriginalBillPlugin_6", "imc-sim-formplugin", new Object[0]));
            }
        } catch (KDBizException e) {
            // Business errors pass through unchanged. Any other failure is logged and shown as a
            // generic close error notification instead of propagating.
            throw e;
        } catch (Exception e) {
            LOGGER.error("BotpHelperCloseBillsError:" + e.getMessage(), e);
            this.getView().showErrorNotification(ResManager.loadKDString("单据关闭异常", "InvoiceOriginalBillPlugin_26", "imc-sim-formplugin", new Object[0]));
        } finally {
            // The finally block removes the markers for all selected bill numbers on every exit
            // path, including the lock-timeout return.
            jsonArray.forEach(o -> CacheHelper.remove("closestatus" + o));
        }
    }

    /**
     * 发票作废
     *
     * @param rows
     */
    private void cancelBillInvoice(ListSelectedRowCollection rows) {
        //发票作废,一次只能选择1条数据
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        // Voiding works on exactly one bill; zero selections, or two or more, throw.
        if (primaryKeyValues.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先勾选单据，再进行作废", "InvoiceOriginalBillPlugin_27", "imc-sim-formplugin", new Object[0]));
        } else if (primaryKeyValues.length > 1) {
            throw new KDBizException(ResManager.loadKDString("一次只能勾选一个单据数据进行作废", "InvoiceOriginalBillPlugin_28", "imc-sim-formplugin", new Object[0]));
        }
        // Passing 作废发票 keeps checkSpecialBill away from the issue-only checks (count limit, red
        // confirm, equipment).
        DynamicObject[] dynamicObjects = checkSpecialBill(rows.getPrimaryKeyValues(), "作废发票");
        //权限自动校验不通过
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE, dynamicObjects);
        Map<String, Object> customParams = new HashMap<>(4); //一次只能选择1条数据
        // queryBillRelateInvoices throws when a related invoice fails isCanRedOrCancelNew, or when
        // a checked group mixes electronic paper and other invoices.
        Object[] pks = queryBillRelateInvoices(primaryKeyValues[0]);
        if (pks.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("该单据没有关联发票", "InvoiceOriginalBillPlugin_30", "imc-sim-formplugin", new Object[0]));
            return;
        }
        customParams.put("keys", pks);
        customParams.put("billId", primaryKeyValues[0]);
        customParams.put("ParentForm", "sim_original_bill");
        // The dialog form is chosen from the iselepaper flag of the first loaded invoice:
        // sim_inv_choose_abo_alle for electronic paper, sim_inv_choose_abolish otherwise. Both use
        // callback msg_inv_abolish.
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "iselepaper", new QFilter("id", "in", pks).toArray());
        if (AllEleAuthHelper.isElePaper(invoices[0].getString("iselepaper"))) {
            ViewUtil.openDialog(this, ResManager.loadKDString("发票信息", "InvoiceOriginalBillPlugin_97", "imc-sim-formplugin", new Object[0]),
                    customParams, "sim_inv_choose_abo_alle", "msg_inv_abolish");
        } else {
            ViewUtil.openDialog(this, ResManager.loadKDString("发票信息", "InvoiceOriginalBillPlugin_97", "imc-sim-formplugin", new Object[0]),
                    customParams, "sim_inv_choose_abolish", "msg_inv_abolish");
        }
    }

    /**
     * 获取关联发票信息
     *
     * @param primaryKeyValue
     * @return
     */
    private Object[] queryBillRelateInvoices(Object primaryKeyValue) {
        // Collects the ids of sim_vatinvoice rows this bill can void. Bills with billsourcetype
        // "C" point straight at one invoice through invoicecode and invoiceno. Other bills go
        // through sim_bill_inv_relation, whose targets are looked up both as red info records and
        // as invoices. Each invoice found must pass FiArFinArBillHelper.isCanRedOrCancelNew, and
        // any non-blank message it returns is thrown.
        DynamicObject oriBill = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "sim_original_bill");
        if ("C".equals(oriBill.getString("billsourcetype"))) {
            String invoiceCode = oriBill.getString("invoicecode");
            String invoiceNo = oriBill.getString("invoiceno");
            // A missing code or number, or no matching invoice, yields an empty array, which the
            // caller reports as "no related invoice".
            if(StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)){
                return new Object[0];
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "iselepaper", InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
            if(invoice == null){
                return new Object[0];
            }
            // The single invoice gets the paper-type check and then the void/red check before its
            // id is returned.
            checkInvalidInvoice(new DynamicObject[]{invoice});
            String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
            if(StringUtils.isNotBlank(errmsg)){
                throw new KDBizException(errmsg);
            }
            return new Object[]{invoice.getPkValue()};
        } else {
            // Relation rows flagged isdelete "Y" are ignored; tbillid holds the target id.
            DynamicObject[] array = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                    "tbillid", new QFilter("sbillid", "=", primaryKeyValue).and("isdelete", "!=", "Y").toArray());
            if (array.length == 0) {
                return new Object[0];
            }
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject object : array) {
                pks.add(object.get("tbillid"));
            }

            Object orgPk = oriBill.getDynamicObject("orgid").getPkValue();
            ArrayList<Object> pkArray = new ArrayList<>();
            QFilter filter = new QFilter("id", "in", pks.toArray(new Object[0]));
            // The target ids are first tried as red info ids. The infocode of each match finds the
            // invoices of the bill's organization that carry that code, and those invoice ids are
            // added first and checked as a group.
            DynamicObject[] redInfo = BusinessDataServiceHelper.load("sim_red_info",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_info", true), filter.toArray());
            if (redInfo.length > 0) {
                ArrayList<Object> infoCodes = new ArrayList<>();
                for (DynamicObject object : redInfo) {
                    infoCodes.add(object.get("infocode"));
                }
                QFilter invoiceFilter = new QFilter("infocode", "in", infoCodes.toArray(new Object[0])).and("orgid", "=", orgPk);
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        String.join(",", "systemsource", "buyertype", "invoicecode", "invoiceno", "iselepaper"), invoiceFilter.toArray());
                for (DynamicObject invoice : invoices) {
                    pkArray.add(invoice.getPkValue());
                    String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                    if(StringUtils.isNotBlank(errmsg)){
                        throw new KDBizException(errmsg);
                    }
                }
                checkInvalidInvoice(invoices);
            }
            // The target ids are then tried as invoice ids directly. Only invoices with a
            // non-blank invoicecode are added and checked, while checkInvalidInvoice still looks
            // at every loaded invoice. For example, a bill linked to one red info record and one
            // coded invoice can return ids from both lookups.
            DynamicObject[] invoiceArray = BusinessDataServiceHelper.load("sim_vatinvoice",
                    String.join(",", "systemsource", "buyertype", "invoicecode", "invoiceno", "iselepaper"),
                    new QFilter("id", "in", pks.toArray(new Object[0])).toArray());
            for (DynamicObject invoice:invoiceArray) {
                if(StringUtils.isNotBlank(invoice.getString("invoicecode"))){
                    pkArray.add(invoice.getPkValue());
                    String errmsg = FiArFinArBillHelper.isCanRedOrCancelNew(invoice, "");
                    if(StringUtils.isNotBlank(errmsg)){
                        throw new KDBizException(errmsg);
                    }
                }
            }
            checkInvalidInvoice(invoiceArray);
            return pkArray.toArray(new Object[0]);
        }
    }

    /**
     * 作废时候校验发票是否电票(简化版)
     * @param invoiceArray 勾选发票
     */
    private void checkInvalidInvoice(DynamicObject[] invoiceArray) {
        // Uses the first invoice's flag as the reference; for example, flags [paper, paper, other]
        // throw on the third. A null or empty array passes.
        if (invoiceArray == null || invoiceArray.length == 0) {
            return;
        }
        String isElePaper = invoiceArray[0].getString("iselepaper");
        boolean elePaper = AllEleAuthHelper.isElePaper(isElePaper);
        for (DynamicObject invoice : invoiceArray) {
            boolean invElePaper = AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
            if (elePaper != invElePaper) {
                throw new KDBizException(ResManager.loadKDString("所选单据的发票同时包含数电纸票和非数电纸票，请重新选择", "InvoiceOriginalBillPlugin_33", "imc-sim-formplugin", new Object[0]));
            }
        }
    }



    /**
     * Checks each bill in order and stops at the first one that fails. Failures shown as tips that
     * return false are: a status that operationOriginalBill blocks for issuepush, several blue
     * codes and numbers, confirmstate "2", or a validstate other than "0". closestatus "1" throws
     * instead. The input must hold at least one bill, because the first typeSet element is read at
     * the end.
     */
    public boolean checkBill(DynamicObject[] dynamicObjects, HashSet<Object> typeSet) {
        HashMap<String, String> redConfirmBillNoMap = new HashMap<>();
        for (DynamicObject bill : dynamicObjects) {
            if (operationOriginalBill(bill.getString("billstatus"), "issuepush")) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许一键开票", "InvoiceOriginalBillPlugin_78", "imc-sim-formplugin", new Object[0]), bill.getString("billno"), getOriginalBillStatuNameByCode(bill.getString("billstatus"))), 2000);
                return false;
            }
            if (checkBlueInvoiceOriginalBill(bill)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号(%s)的单据包含多个蓝票代码和蓝票号码,不允许一键开票", "InvoiceOriginalBillPlugin_35", "imc-sim-formplugin", new Object[0]), bill.getString("billno")), 2000);
                return false;
            } else if ("2".equals(bill.getString("confirmstate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只支持非“已申请”状态的单据才能进行处理，请重新选择。", "InvoiceOriginalBillPlugin_36", "imc-sim-formplugin", new Object[0]));
                return false;
            } else if (!"0".equals(bill.getString("validstate"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只支持“正常”状态的单据才能进行处理，请重新选择", "InvoiceOriginalBillPlugin_37", "imc-sim-formplugin", new Object[0]));
                return false;
            } else if ("1".equals(bill.getString("closestatus"))) {
                throw new KDBizException(ResManager.loadKDString("只支持关闭状态为“未关闭”的单据进行处理，请重新选择", "InvoiceOriginalBillPlugin_38", "imc-sim-formplugin", new Object[0]));
            }else if(RedConfirmHelper.isRedConfirmBill(bill)){
                RedConfirmHelper.checkOriginalBillRedConfirmInfo(bill);
                String redConfirmBillNo = bill.getString("infocode");
                String billNo1 = bill.getString("billno");
                if(StringUtils.isNotBlank(redConfirmBillNo)){
                    if(redConfirmBillNoMap.containsKey(redConfirmBillNo)){
                        String billNo2 = redConfirmBillNoMap.get(redConfirmBillNo);
                        throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s和单据%2$s绑定的红字确定单编号重复，请重新选择", "InvoiceOriginalBillPlugin_79", "imc-sim-formplugin", new Object[0]),
                                billNo1, billNo2));
                    }
                    redConfirmBillNoMap.put(redConfirmBillNo, billNo1);
                }
            }
            // Every bill adds its type. The page-cache key select_bill_issyetype is overwritten
            // per bill, so it ends with the last bill's type, which matches all the others
            // whenever the size check below passes.
            if (BillHelper.isRedInfo(bill)) {
                typeSet.add("-1");
                this.getPageCache().put("select_bill_issyetype", "-1");
            } else {
                typeSet.add("1");
                this.getPageCache().put("select_bill_issyetype", "1");
            }
        }

        // For example, one red info bill and one normal bill give {"-1","1"}: the tip is shown,
        // the cached type is removed and issuing stops.
        if (typeSet.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("必须相同的单据性质和发票种类才能批量操作", "InvoiceOriginalBillPlugin_0", "imc-sim-formplugin", new Object[0]));
            this.getPageCache().remove("select_bill_issyetype");
            return false;
        }

        // Red info batches get one more check through isSpecialInvoice with the "isNotExsit" key,
        // and its result becomes the return value.
        if (typeSet.iterator().next().equals("-1")) {
            return isSpecialInvoice(this, dynamicObjects, "isNotExsit");
        }
        return true;
    }

    /**
     * 查看
     *
     * @param rows
     */
    private void queryInvoices(ListSelectedRowCollection rows) {
        // Shows the invoices of a single bill. getRow shows a tip and returns null when more than
        // one row is selected; a null or empty key array opens nothing.
        Object[] primaryKeyValues = getRow(rows);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_original_bill", "orgid",
                new QFilter("id", "in", primaryKeyValues).toArray());
        CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_SIM_QUERYINVOICES, dynamicObjects);

        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }

        HashMap<String, Object> param = new HashMap<>();

        // The dialog reads the keys under orginalBillPrimaryKey, the same key the invoicetype
        // hyperlink passes.
        param.put("orginalBillPrimaryKey", primaryKeyValues);
        ViewUtil.openDialog(this, param, "sim_origin_bill_invoices", null);
    }

    /**
     * 添加回填发票
     *
     * @param rows - 单据列表选中行
     */
    private void addRelateInvoice(ListSelectedRowCollection rows) {
        // Opens the backfill dialog once the selection passes the permission and organization
        // check. Each bill also needs a status that operationOriginalBill allows for
        // addrelateinvoice and confirmstate "0". Bills with validstate "2" (issuing ended, per the
        // messages) must be either none or all of the selection. Any exception, including a failed
        // permission check, is caught and shown as a tip with its message.
        try {
            Object[] primaryKeyValues = getRelateinvoiceRow(rows);
            if (primaryKeyValues == null) {
                return;
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "orgid", "billstatus", "billno", "confirmstate", "validstate"),
                    new QFilter("id", "in", primaryKeyValues).toArray());
            //权限自动校验不通过
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_ADDRELATEINVOICE, dynamicObjects);
            int endCount = 0;
            List<Long> pkList = new ArrayList<>(4);
            for (DynamicObject dataShelve : dynamicObjects) {
                if (operationOriginalBill(dataShelve.getString("billstatus"), "addrelateinvoice")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许回填发票", "InvoiceOriginalBillPlugin_80", "imc-sim-formplugin", new Object[0]), dataShelve.getString("billno"), getOriginalBillStatuNameByCode(dataShelve.getString("billstatus"))), 2000);
                    return;
                }
                if (!"0".equals(dataShelve.getString("confirmstate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("非\"未申请\"的单据不能再手动补充发票", "InvoiceOriginalBillPlugin_41", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                if ("2".equals(dataShelve.getString("validstate"))) {
                    pkList.add(dataShelve.getLong("id"));
                    endCount++;
                }
            }
            // For example, three bills with one ended give endCount 1, which is neither 0 nor 3,
            // so the mixed-state tip appears.
            if (endCount == 0 || endCount == dynamicObjects.length) {
                HashMap<String, Object> param = new HashMap<>();
                param.put("primaryKey", StringUtils.join(primaryKeyValues, ","));
                String billEditType = "1";            //使用“可回填金额”、“批次云发票使用金额”进行回填，不支持修改申请金额
                // When no bill has ended, editing is allowed and edit type 1 is kept.
                if (endCount == 0) {
                    param.put("permitEdit", "true");  //单据状态为“开票结束”时为false,其余状态为true
                } else {
                    // When all bills have ended, their existing non-cancelled backfill records
                    // decide the edit type: a blank billdetailid means whole-bill backfill, and a
                    // value means per-detail backfill.
                    DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice",
                            String.join(",", "billdetailid", "serialno"), new QFilter("originalbillid", "in", pkList.toArray()).and(BillHelper.notCancelFilter()).toArray());
                    //明细id字段，没有值是一整笔单回填，有值是按明细回填，标识不能同时包含
                    Set<String> detailIdSet = Stream.of(dbRelate).map(a -> a.getString("billdetailid")).collect(Collectors.toSet());
                    List<String> detailIdSetNotEmpty = detailIdSet.stream().filter(a -> StringUtils.isNotEmpty(a.toString())).collect(Collectors.toList());
                    // For example, detail ids {"", "9"} mix both modes and stop. {""} keeps type
                    // 1. {"7","9"}, or no records at all, switch to type 2.
                    if (detailIdSet.contains("")) {//是一整笔单回填，但是保存的值可能为null,因此为保证业务逻辑正确，取空字符串判断是否为一整笔单
                        if (detailIdSetNotEmpty.size() > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选单据包含两种回填方式，不允许查看回填发票", "InvoiceOriginalBillPlugin_43", "imc-sim-formplugin", new Object[0]));
                            return;
                        }
                    } else {
                        billEditType = "2";     //使用“小计可回填金额”、“申请金额”进行回填,不支持修改申请金额
                    }
                    // The records must also share a single serialno, so only one backfill batch is
                    // opened at a time.
                    if (dbRelate.length > 0) {
                        HashSet<Object> typeSet = new HashSet<>(dbRelate.length);
                        for (DynamicObject invoice : dbRelate) {
                            typeSet.add(invoice.getString("serialno"));
                        }
                        if (typeSet.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("所选单据包含多个回填批次号，不允许查看回填发票", "InvoiceOriginalBillPlugin_44", "imc-sim-formplugin", new Object[0]));
                            return;
                        }
                    }
                    param.put("permitEdit", "false");
                }
                param.put("editType", billEditType);
                // The organization passed to the dialog is taken from the first bill.
                param.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue((dynamicObjects[0].get("orgid"))));
                ViewUtil.openDialog(this, param, "sim_add_relate_inv", "addrelateinvoice");
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("开票结束的单据，不允许再次回填发票", "InvoiceOriginalBillPlugin_42", "imc-sim-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * 取消回填
     *
     * @param rows - 单据列表选中行
     */
    private void cancelRelateInvoice(ListSelectedRowCollection rows) {
        // Applies the same selection rules as addRelateInvoice, with cancelrelateinvoice as the
        // status operation. When all or none of the bills have ended, findRelateInvoice receives
        // the ids of the ended bills (an empty list when none have ended). The records it returns
        // decide which bills the confirmation dialog lists; with no records a tip is shown
        // instead. Exceptions become tips.
        try {
            Object[] primaryKeyValues = getRelateinvoiceRow(rows);
            if (primaryKeyValues == null) {
                return;
            }
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "orgid", "billstatus", "billno", "confirmstate", "validstate", "id"),
                    new QFilter("id", "in", primaryKeyValues).toArray());
            //权限自动校验不通过
            CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_CANCELRELATEINVOICE, dynamicObjects);
            int endCount = 0;
            List<Long> pkList = new ArrayList<>(4);
            for (DynamicObject dataShelve : dynamicObjects) {
                if (operationOriginalBill(dataShelve.getString("billstatus"), "cancelrelateinvoice")) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号(%1$s)的单据审批状态为%2$s,不允许取消回填", "InvoiceOriginalBillPlugin_81", "imc-sim-formplugin", new Object[0]), dataShelve.getString("billno"), getOriginalBillStatuNameByCode(dataShelve.getString("billstatus"))), 2000);
                    return;
                }
                if (!"0".equals(dataShelve.getString("confirmstate"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("非\"未申请\"的单据不允许取消回填发票", "InvoiceOriginalBillPlugin_46", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                if ("2".equals(dataShelve.getString("validstate"))) {
                    pkList.add(dataShelve.getLong("id"));
                    endCount++;
                }
            }
            if (endCount == 0 || endCount == dynamicObjects.length) {
                DynamicObject[] relateInvoice = IssueInvoiceControlHelper.findRelateInvoice(pkList);
                if (relateInvoice != null && relateInvoice.length > 0) {
                    // relateInvoicepks are the backfill record ids handed to the dialog. billpks
                    // are the bills those records belong to, and the dialog message lists them by
                    // bill number, one per line.
                    List<Long> relateInvoicepks = Arrays.stream(relateInvoice).map(e -> e.getLong("id")).collect(Collectors.toList());
                    Object[] billpks = Arrays.stream(relateInvoice).map(e -> e.getLong("originalbillid")).toArray();
                    QFilter qFilter = new QFilter("id", "in", billpks);
                    DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "billno",
                            qFilter.toArray());
                    List<String> billNos = Arrays.stream(bills).map(e -> e.getString("billno")).collect(Collectors.toList());
                    StringBuilder msg = new StringBuilder();
                    for (String billNo : billNos) {
                        msg.append(String.format(ResManager.loadKDString("单据编号:%1$s。%2$s", "InvoiceOriginalBillPlugin_88", "imc-sim-formplugin", new Object[0]), billNo, "<br>"));
                    }
                    Map<String, Object> customParams = new HashMap<>(4);
                    // The title depends on the count: more than one bill asks whether to cancel
                    // all of them. hasMore is true from three bill numbers on.
                    if (billNos.size() > 1) {
                        customParams.put("title", ResManager.loadKDString("本批次回填包含多个单据，是否全部取消回填？", "InvoiceOriginalBillPlugin_49", "imc-sim-formplugin", new Object[0]));
                    } else {
                        customParams.put("title", ResManager.loadKDString("本批次回填包含如下单据，是否取消回填？", "InvoiceOriginalBillPlugin_50", "imc-sim-formplugin", new Object[0]));
                    }
                    customParams.put("msg", msg.toString());
                    customParams.put("hasMore", billNos.size() > 2);
                    customParams.put("listdata", relateInvoicepks);
                    ViewUtil.openDialog(this, customParams, "sim_cancel_relate_invoice", "sim_cancel_relate_invoice_callkey");
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("没有找到对应的回填发票信息", "InvoiceOriginalBillPlugin_51", "imc-sim-formplugin", new Object[0]));
                }
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("非\"开票结束\"的单据，不允许取消回填发票", "InvoiceOriginalBillPlugin_47", "imc-sim-formplugin", new Object[0]));
            }
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Returns the keys unchanged for zero or one selected row; more than one row shows a tip and
     * returns null.
     */
    private Object[] getRow(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("单次只能选择一条数据进行查看发票", "InvoiceOriginalBillPlugin_52", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
            return null;
        }
        return primaryKeyValues;
    }

    /**
     * Returns null after a tip when nothing is selected; otherwise returns the keys.
     */
    private Object[] getRelateinvoiceRow(ListSelectedRowCollection rows) {
        Object[] primaryKeyValues = rows.getPrimaryKeyValues();
        if (primaryKeyValues.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InvoiceOriginalBillPlugin_1", "imc-sim-formplugin", new Object[0]), SimCommonConstant.SHOW_TIME);
            return null;
        }
        return primaryKeyValues;
    }

    /**
     * 回填后刷新列表
     */
    private void refresh() {
        // Reloads billlistap and clears its selection, so the next action starts with no rows
        // selected.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        billList.refresh();
        billList.clearSelection();
    }

    /**
     * Handles hyperlink fields of billlistap for the current row, and each handled field cancels
     * the default link action. invoicetype opens the invoice dialog for that row directly, while
     * invoiceno goes through queryInvoices and so also through its permission check.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        switch (args.getFieldName()) {
            case "invoicetype":
                args.setCancel(true);
                HashMap<String, Object> param = new HashMap<>();
                param.put("orginalBillPrimaryKey", new Object[]{row.getPrimaryKeyValue()});
                ViewUtil.openDialog(this, param, "sim_origin_bill_invoices", null);
                break;
            case "invoiceno":
                args.setCancel(true);
                ListSelectedRowCollection rows = new ListSelectedRowCollection();
                rows.add(row);
                queryInvoices(rows);
                break;
            case "comprehensivestatus":
                operateBatchRepeat(args, row, "comprehensivestatus");
                break;
            case "operatebatch":
                operateBatchRepeat(args, row, "operatebatch");
                break;
            default:
                break;
        }
    }

    private void operateBatchRepeat(HyperLinkClickArgs args, ListSelectedRow row, String key) {
        args.setCancel(true);
        DynamicObject bill = QueryServiceHelper.queryOne("sim_original_bill", "operatebatch", new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
        // Nothing opens when the bill has no operatebatch, but the default link action is still
        // cancelled. The batch value is passed only for the operatebatch column;
        // comprehensivestatus passes just the bill id.
        if (StringUtils.isBlank(bill.getString("operatebatch"))) {
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("pk", row.getPrimaryKeyValue());
        if ("operatebatch".equals(key)) {
            params.put("operatebatch", bill.getString("operatebatch"));
        }
        ViewUtil.openDialog(this, params, "sim_alle_bill_process", "sim_alle_bill_process");
    }

    private void billWithDraw(ListSelectedRowCollection rows) {
        // Validates a withdraw back to the upstream system and, if every bill passes, opens a
        // confirm with callback id btn_bill_withdraw; nothing is withdrawn here. Between 1 and 500
        // rows may be selected. Every exception, including the KDBizException ones below, ends as
        // a tip with its message.
        try {
            if (rows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请选择要执行的数据", "InvoiceOriginalBillPlugin_54", "imc-sim-formplugin", new Object[0]), 3000);
                return;
            }
            if (rows.getPrimaryKeyValues().length > 500) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "单次回撤最大支持500条", "InvoiceOriginalBillPlugin_55", "imc-sim-formplugin", new Object[0]), 3000);
                return;
            }
            //取第一个销方税号用来查中间表配置数据(选中数据的销方税号都是一样的，选择数据进行单据处理的时候校验了税号的一致性)
            DynamicObject oriBillObj = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(),
                    "sim_original_bill", String.join(",", "salertaxno", "systemsource"));
            if (null == oriBillObj) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "原始单据列表数据已刷新,请重试", "InvoiceOriginalBillPlugin_56",
                        "imc-sim-formplugin", new Object[0]), 3000);
                return;
            }

            //查询是否出现在配置属性里面
            String taxNo = oriBillObj.getString("salertaxno");
            if (StringUtils.isBlank(taxNo)) {
                throw new KDBizException(ResManager.loadKDString(
                        "销方税号不存在", "InvoiceOriginalBillPlugin_57", "imc-sim-formplugin", new Object[0]));
            }

            // 企业ERP税号(SalerTaxNO) 配置表中是否配置上游开票申请单回撤通知地址
            String sysSource = oriBillObj.getString("systemsource");
            // Only bills whose source is an AR issue bill need a callback configuration for the
            // tax number, and a missing configuration stops the whole withdraw.
            if (StringUtils.isNotBlank(sysSource) &&
                    CallbackHelperUtil.isFromArIssueBill(sysSource)) {
                DynamicObject invsmSyncObj = FiInvoiceCallbackHelper.getFiCallbackConfig(taxNo);
                if (null == invsmSyncObj) {
                    throw new KDBizException(ResManager.loadKDString(
                            "未配置上游开票申请单的回撤通知地址，请到应收中进行配置",
                            "InvoiceOriginalBillPlugin_58", "imc-sim-formplugin", new Object[0]));
                }
            }

            DynamicObject[] selOriBillList = BusinessDataServiceHelper.load("sim_original_bill",
                    String.join(",", "orgid", "confirmstate", "billno", "validstate", "billsource", "billstatus", "id", "closestatus", "billsourcetype"),
                    new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
            //权限自动校验不通过
            CheckCurrentOrgHelper.checkSelectRowsCurrentAuthor(this, ImcPermItemEnum.IMC_BILL_WITHDRAW, selOriBillList);
            if (selOriBillList.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "原始单据列表数据已刷新,请重试", "InvoiceOriginalBillPlugin_56",
                        "imc-sim-formplugin", new Object[0]), 3000);
                return;
            }
            // Any relation row that names a selected bill as sbillid marks that bill as linked to
            // an invoice.
            DynamicObject[] relations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                    "sbillid", new QFilter("sbillid", "in", rows.getPrimaryKeyValues()).toArray());
            Set<Long> billIdSet = Stream.of(relations).map(o -> o.getLong("sbillid")).collect(Collectors.toSet());
            // The rules run per bill in this order, and the first failure shows a tip naming that
            // bill and ends the method. A bill needs confirmstate "0", a non-special
            // billsourcetype, validstate "0", billsource 2, 3 or 8, a temp-save or
            // no-approval-required status, no linked invoice, and must not be closed.
            for (DynamicObject bill : selOriBillList) {
                if (!"0".equals(bill.getString("confirmstate"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "只有“未申请”的开票申请单才能回撤，单据编号：%s", "InvoiceOriginalBillPlugin_59",
                                    "imc-sim-formplugin", new Object[0]),
                            bill.getString("billno")));
                    return;
                } else if (OriginalBillConstant.isSpecialSourcType(bill.getString("billsourcetype"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                    "只有普通单支持回退上游单据，单据编号：%s", "InvoiceOriginalBillPlugin_84",
                                    "imc-sim-formplugin", new Object[0]),
                            bill.getString("billno")));
                    return;
                } else if (!"0".equals(bill.getString("validstate"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "只有单据状态为“正常”的开票申请单才能回撤，单据编号：%s", "InvoiceOriginalBillPlugin_60",
                            "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                    return;
                } else if (!("2".equals(bill.getString("billsource"))
                        || "3".equals(bill.getString("billsource"))
                        || "8".equals(bill.getString("billsource")))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "所选开票申请单数据来源不支持回撤，单据编号：%s", "InvoiceOriginalBillPlugin_61",
                            "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                    return;
                } else if (!(BillStatusEnum.TEMP_SAVE.getCode().equals(bill.getString("billstatus"))
                        || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(bill.getString("billstatus")))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "只有“暂存”或“无需审批”的开票申请单才能回撤，单据编号：%s", "InvoiceOriginalBillPlugin_62",
                            "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                    return;
                } else if (billIdSet.contains(bill.getLong("id"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "单据编号%s不支持回撤，单据已关联发票，无法回撤", "InvoiceOriginalBillPlugin_63",
                            "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                    return;
                } else if ("1".equals(bill.getString("closestatus"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString(
                            "单据已关闭%s不支持回撤", "InvoiceOriginalBillPlugin_64",
                            "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                    return;
                }
            }
            // The count shown is the number of loaded bills, which is smaller than the selection
            // when some ids no longer match a stored bill.
            ViewUtil.openNormalConfirm(this,
                    String.format(ResManager.loadKDString("确定回撤%s条单据吗", "InvoiceOriginalBillPlugin_65",
                            "imc-sim-formplugin", new Object[0]), selOriBillList.length), "btn_bill_withdraw");
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Routes confirm answers by callback id. isPreview and chongxiao are handled here, and only on
     * Yes; every other id goes to SimCallBackHelper with the event. Both handled branches re-read
     * the current list selection instead of ids saved when the box opened.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {

        if (event.getCallBackId().equals("isPreview")) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                // Full bills are loaded for the preview. If BillHelper reports a remark problem,
                // the user is asked under bill_preview_check_remark whether to supplement;
                // otherwise the preview starts directly with these bills.
                DynamicObject[] bills = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
                ErrorMsgDTO errorMsgDTO = BillHelper.checkBillSpecialGoodCodeRemark(bills);
                if (errorMsgDTO != null) {
                    String msgKey = "bill_preview_check_remark";
                    String msg = String.format(ResManager.loadKDString(
                            "%s,是否补充?", "InvoiceOriginalBillPlugin_82",
                            "imc-sim-formplugin", new Object[0]), errorMsgDTO.getFailmsg());
                    ViewUtil.openConfirm(msgKey, msg, this,
                            ResManager.loadKDString("补充", "InvoiceOriginalBillPlugin_67", "imc-sim-formplugin", new Object[0]),
                            ResManager.loadKDString("不补充", "InvoiceOriginalBillPlugin_68", "imc-sim-formplugin", new Object[0]));
                } else {
                    billProcessPreView(bills);
                }
            }
        } else if ("chongxiao".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                Object[] billPks = rows.getPrimaryKeyValues();
                // Duplicate keys collapse in the set before the write-off. The success tip appears
                // once manualWriteOffArBill returns without throwing.
                Set<Object> billPkSet = Arrays.stream(billPks).collect(Collectors.toSet());
                BotpHelper.manualWriteOffArBill(billPkSet);
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "冲销成功", "InvoiceOriginalBillPlugin_87",
                        "imc-sim-formplugin", new Object[0]), 6000);
            }
        } else {
            SimCallBackHelper.callBack(this, event);
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Every closed-dialog event is handed to SimCallBackHelper unchanged.
        SimCallBackHelper.callBack(this, closedCallBackEvent);
    }

    @Override
    public void pageRelease(EventObject e) {
        // On page release, passes the list's selected rows to BillHelper.clearWorkbench.
        BillList list = (BillList) getView().getControl("billlistap");
        BillHelper.clearWorkbench(list.getSelectedRows());
    }

    /**
     * 开票申请单按钮校验
     *
     * @param evt
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Blocks the listed operations for closed bills before they run. When the key is in the
        // set and rows are selected, the selected bills are loaded, and the first one with
        // closestatus "1" throws with its bill number. Keys outside the set, or an empty
        // selection, pass without any load.
        String itemKey = evt.getItemKey();
        ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
        ImmutableSet<String> needCheckKeySet = ImmutableSet
                .of("submit", "unsubmit", "audit", "unaudit", "bill_process_preview", "cancel_invoice",
                        "bill_process", "bill_pratiques_part", "addrelateinvoice", "cancelrelateinvoice", "baritemap",
                        "bill_red_reopen", "bill_invalid", "bill_invalid_reopen", "bill_reopen"
                        , "shelve", "recovery");
        if (needCheckKeySet.contains(itemKey) && rows.size() > 0) {
            // 已关闭的单据，进行这些操作了,就提示
            DynamicObject[] oriBills = BusinessDataServiceHelper.load("sim_original_bill",
                    "closestatus,billno",
                    new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
            for (DynamicObject oriBill : oriBills) {
                if ("1".equals(oriBill.getString("closestatus"))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("所选单据：%s为已关闭单据请重新选择！",
                    "InvoiceOriginalBillPlugin_69", "imc-sim-formplugin", new Object[0]), oriBill.getString("billno")));
                }
            }
        }
    }

    /**
     * 弹出分支选择框校验
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Successful reverse operations, as decided by OriginSelectInvoiceControl, go to
        // openSelectInvoice, and a failed one opens nothing. trackupori hands the view to
        // BillHelper, and next_query also passes the selected keys.
        String operateKey = args.getOperateKey();
        if (OriginSelectInvoiceControl.isReverseOperation(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                //校验订单是否带有外币
                openSelectInvoice(args, operateKey);
            }
        } else if ("trackupori".equals(operateKey)) {
            BillHelper.originalBillTrackup(this);
        } else if ("next_query".equals(operateKey)) {
            BillHelper.nextQuery(this, getSelectedRows().getPrimaryKeyValues());
        }
    }

    private void openSelectInvoice(AfterDoOperationEventArgs args, String operateKey) {
        // The bill ids reported by the operation result are parsed to Long (for example "1001"
        // becomes 1001L) and used both for loading and as the dialog's keys.
        Map<Object, String> billNos = args.getOperationResult().getBillNos(); //可能为多个
        Object[] keys = billNos.keySet().stream().map(e -> Long.parseLong(e.toString())).toArray();

        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill"), new QFilter("id", "in", keys).toArray());
        // A bill with a foreign currency stops the whole flow with a tip naming the operation. A
        // bill that is not all-electronic must pass the EquipmentHelper check, which runs for each
        // bill until the loop ends or a tip returns.
        for (DynamicObject bill : bills) {
            if (CurrencyHelper.isFrom(bill.getDynamicObject("fromcurr"))) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                                "所选单据包含外币单据不支持在开票申请单进行%s操作", "InvoiceOriginalBillPlugin_70",
                                "imc-sim-formplugin", new Object[0]),
                        OriginSelectInvoiceControl.getReverseOperateName(operateKey)));
                return;
            }
            String invoiceType = bill.getString("invoicetype");
            if (!(InvoiceUtils.isAllEInvoice(invoiceType))) {
                EquipmentHelper.checkIssueOriginalBillJQBH(bill);
            }
        }

        HashMap<String, Object> param = Maps.newHashMap();
        param.put("keys", keys);
        param.put("operateKey", operateKey);
        String operate;
        // The label used in tips depends on the operation: invalid gives 作废, red gives 红冲, and
        // anything else gives 重开.
        if (OriginSelectInvoiceControl.isInvalidOperation(operateKey)) {
            operate = "作废";
        } else if (OriginSelectInvoiceControl.isRedOperation(operateKey)) {
            operate = "红冲";
        } else {
            operate = "重开";
        }
        LOGGER.info(String.format("openSelectInvoice keys:%s", keys));
        // 获取可操作的发票
        List<DynamicObject> invoiceList = OriginSelectInvoiceControl.geFilterInvoice(keys, operateKey);

        // With no eligible invoices, a tip names the operation (for example 没有可以红冲数据) and no
        // dialog opens.
        if (CollectionUtils.isEmpty(invoiceList)) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString(
                    "没有可以%s数据", "InvoiceOriginalBillPlugin_83",
                    "imc-sim-formplugin", new Object[0]), operate));
            return;
        }
        param.put("invoiceList", invoiceList);
        LOGGER.info(String.format("openSelectInvoice invoiceList:%s", invoiceList));
        // The dialog receives the keys, the operate key and the eligible invoices, and its form id
        // doubles as the callback id.
        ViewUtil.openDialog(this, param, SIM_ORIGIN_SELECT, SIM_ORIGIN_SELECT);
    }
}
