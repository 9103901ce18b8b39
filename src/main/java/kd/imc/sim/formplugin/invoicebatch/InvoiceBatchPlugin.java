/*
 * Backs a list of pending invoice records stored as "sim_vatinvoice": it opens import and
 * configuration dialogs, submits selected records for issuing, rolls them back, deletes them and
 * traces their upstream documents. Issuing runs in stages: beforeItemClick may cancel the click
 * after a risk-control check, then issueInvoice validates the selection and opens either the
 * single-record relation dialog or the batch list dialog, sometimes after a supplement prompt.
 * Rollback is also staged: preRollBack validates and opens a confirm, and confirmCallBack routes
 * its callback id to a direct rollback, failRollBack or rollbackUnIssue. Page-cache keys carry
 * state between these steps. closedCallBack reports dialog results and always clears and refreshes
 * the list.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.CheckBillRelateInvoiceVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.constant.RpaErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.dto.ErrorMsgDTO;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillRollbackHelper;
import kd.imc.sim.common.helper.CheckCurrentOrgHelper;
import kd.imc.sim.common.helper.ItemMerge2OneHelper;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginalBillPluginIssueControl;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceWaitControl;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang.StringUtils;

/**
 * 批量开票 待开发票列表界面
 */
public class InvoiceBatchPlugin extends AbstractListPlugin {
    /**
     * Used only by failRollBack and rollbackUnIssue, at info level, to record the order numbers
     * that are split into issued and unissued groups.
     */
    private static final Log LOG = LogFactory.getLog(InvoiceBatchPlugin.class);

    /**
     * 蓝票上传
     */
    private static final String FILEIMPORT = "lotsizeimport";
    /**
     * 红票上传
     */
    private static final String RED_FILEIMPORT = "red_lotsizeimport";
    /**
     * 全电发票导入
     */
    private static final String IMPORT_ALL_EINVOICE = "import_all_einvoice";
    /**
     * 批量导入界面
     */
    private static final String SIM_INV_BATCH_IMPORT = "sim_inv_batch_import";
    /**
     * 批量开票配置界面
     */
    private static final String SIM_ISSUE_CONFIG = "sim_issue_config";
    /**
     * 导入开票
     */
    private static final String IMPORT_BILL = "import_bill";
    /**
     * 批量开票列表界面
     */
    private static final String SIM_BATCH_LIST_REVIEW = "sim_batch_list";
    /**
     * 提示删除
     */
    private static final String BTN_BAR_REMOVE = "barremove";
    /**
     * 待开发票查看页关闭回调
     */
    private static final String CLOSE_BACK_SIM_CREATE_INVOICE = "close_back_sim_create_invoice";
    /**
     * 全电关联界面
     */
    private static final String SIM_ALLE_RELATE = "sim_alle_relate";

    /**
     * Only narrows the filter when the list was opened by a link query that carries primary keys.
     * In that case the linked records must show whatever their issue status is.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The cast relies on this plugin being attached to a list form, whose show parameter is a
        // ListShowParameter.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        LinkQueryPkIdCollection linkQueryPkIdCollection = formShowParameter.getLinkQueryPkIdCollection();
        //联查且带有id过滤条件时为true
        boolean isid = false;
        // Both conditions are required: linked primary keys must be present and the incoming
        // filters must already contain one on "id". A plain list opening keeps its status filter.
        if (!CollectionUtils.isEmpty(linkQueryPkIdCollection)) {
            if (e.getQFilters().stream().anyMatch(o -> o.getProperty().equals("id"))) {
                isid = true;
            }
        }
        //联查时去掉开票状态的in过滤条件
        if (isid) {
            // Matches only filters on exactly "issuestatus" whose compare operator, lowercased, is
            // "in", so both "IN" and "in" are removed. An "=" status filter stays in place.
            List<QFilter> collect = e.getQFilters().stream().filter(q -> q.getProperty().equals("issuestatus") && "in".equals(q.getCP().toLowerCase())).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(collect)) {
                e.getQFilters().removeAll(collect);
            }
        }
    }

    /**
     * 隐藏关闭按钮，并显示传入的提示信息
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Runs once when the list page is created. Either message comes from the caller's custom
        // parameters, and an empty or absent value shows nothing.
        HiddenButtonHelper.hideClose(this, "barworkout");
        String showErrorMsg = (String) this.getView().getFormShowParameter().getCustomParam("showErrorMsg");
        String showSuccessMsg = (String) this.getView().getFormShowParameter().getCustomParam("showSuccessMsg");
        if (StringUtils.isNotEmpty(showErrorMsg)) {
            this.getView().showErrorNotification(showErrorMsg);
        }
        if (StringUtils.isNotEmpty(showSuccessMsg)) {
            // The success notice stays for 8000 ms, longer than the 2500 ms used for the import
            // notice in closedCallBack.
            this.getView().showSuccessNotification(showSuccessMsg, 8000);

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Toolbar keys without a case here fall to default. BTN_BAR_REMOVE is handled after the
        // switch.
        switch (key) {
            case IMPORT_ALL_EINVOICE:
            case FILEIMPORT:
            case RED_FILEIMPORT:
                // All three import buttons share one permission item and one dialog. The
                // permission check runs before any dialog opens.
                PermissionHelper.checkPermission(this, ImcPermItemEnum.SIM_BATCH_IMPORT);
                //弹出窗口表单
                Map<String, Object> customParams = new HashMap<>(4);
                // Only FILEIMPORT gets the blue type code. IMPORT_ALL_EINVOICE and RED_FILEIMPORT
                // both pass the red code, and "importKey" tells the dialog which of the three
                // buttons was pressed.
                customParams.put("issuetype", FILEIMPORT.equals(key) ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode());
                customParams.put("importKey", key);
                // The dialog closes with action id IMPORT_BILL, which closedCallBack turns into a
                // success notice when the return data is "success".
                ViewUtil.openDialog(this, customParams, SIM_INV_BATCH_IMPORT, IMPORT_BILL);
                break;
            case "barinvoice":
                //提交开票
                issueInvoice();
                break;
            case "btn_revoke_ori":
                //回退数据
                preRollBack();
                break;
            case "trackup":
                //跟踪上游
                BillHelper.trackup(this, "sim_vatinvoice", ((IListView) this.getView()).getSelectedRows().getPrimaryKeyValues());
                break;
            case "autoconfig":
                //批量开票的配置  打开sim_issue_config
                ViewUtil.openDialog(this, null, SIM_ISSUE_CONFIG, SIM_ISSUE_CONFIG);
                break;
            default:
                break;
        }

        // Compared case-insensitively and outside the switch. The confirm reuses BTN_BAR_REMOVE as
        // its callback id, and only a Yes answer in confirmCallBack deletes the selection.
        if (BTN_BAR_REMOVE.equalsIgnoreCase(key)) {
            ViewUtil.openNormalConfirm(this,
                    // 是否确定删除？
                    ResManager.loadKDString("是否确定删除？", "InvoiceBatchPlugin_0", "imc-sim-formplugin", new Object[0]), BTN_BAR_REMOVE);
        }
    }

    /**
     * 开票
     */
    private void issueInvoice() {
        // "billlistap" is the list control whose selection drives issuing, batch dialogs and
        // refresh throughout this plugin.
        BillList list = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (selectedRows.isEmpty()) {
            // 请至少选中一行数据!
            this.getView().showTipNotification(ResManager.loadKDString("请至少选中一行数据!", "InvoiceBatchPlugin_1", "imc-sim-formplugin", new Object[0]));
            return;
        }

        // Loads full records rather than the list row values, because the checks below read many
        // fields such as issuebillstatus, jqbh, buyertype, result and orgid.
        DynamicObject[] waitInvoiceList = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        final ArrayList<DynamicObject> needUpdateInvs = new ArrayList<>();
        final List<DynamicObject> needUpdateRedConfirms = new ArrayList<>();
        // Red-confirmation invoices whose last result text mentions a missing drawer get a drawer
        // copied from the original blue invoice before validation. The invoice is queued for
        // saving in either case.
        for (DynamicObject inv : waitInvoiceList) {
            if (InvoiceUtils.isRedConfirmInvoice(inv.getString("issuetype"), inv.getString("invoicetype"))
                    && String.valueOf(inv.getString("result")).contains("开票人不能为空")) {
                fillDrawerFromBlueInv(inv, needUpdateRedConfirms);
                needUpdateInvs.add(inv);
            }
        }
        // Saves the patched invoices and the related red-confirmation bills in two separate
        // updates, before any of the issuing checks below run.
        if (needUpdateInvs.size() > 0) {
            ImcSaveServiceHelper.update(needUpdateInvs);
        }
        if (needUpdateRedConfirms.size() > 0) {
            ImcSaveServiceHelper.update(needUpdateRedConfirms);
        }
        // Checks permission and organisation on the full selection before the per-record checks.
        CheckCurrentOrgHelper.checkPermissonAndIsSameOrg(this, ImcPermItemEnum.IMC_SIM_INVOICE, waitInvoiceList);

        // The capacity is kept at least 1, since an ArrayList capacity can be 0 but the count here
        // comes from the load result.
        List<DynamicObject> batchSourceInvoiceList = new ArrayList<>(waitInvoiceList.length > 0 ? waitInvoiceList.length : 1);
        ErrorMsgDTO errorMsgDTO = null;
        // 先判断是否同一类型(数电or纸电)
        OriginalBillPluginIssueControl.checkOnlyType(waitInvoiceList);
        int alleFailCount = 0;
        // A null device number on the first record becomes "", so the comparison below never calls
        // equals on null. A later record with a null jqbh then differs from "" and blocks the
        // batch.
        String firstJqbh = waitInvoiceList[0].getString("jqbh") == null ? "" : waitInvoiceList[0].getString("jqbh");
        for (DynamicObject waitInvoice : waitInvoiceList) {
            // 审核通过才能开票
            if (!StringUtils.isEmpty(waitInvoice.getString("issuebillstatus"))) {
                if (!"D".equals(waitInvoice.getString("issuebillstatus")) && !"C".equals(waitInvoice.getString("issuebillstatus"))) {
                    getView().showTipNotification(
                            String.format(
                                    // 单据编号：%s 需审核通过才可开票
                                    ResManager.loadKDString("单据编号：%s 需审核通过才可开票",
                                            "InvoiceBatchPlugin_2", "imc-sim-formplugin", new Object[0]),
                                    waitInvoice.getString("billno")));
                    return;
                }
                // 非全电情况，必须是同一设备编号的待开发票才能一起开票
                if (!InvoiceUtils.isAllEInvoice(waitInvoice.getString("invoicetype")) &&
                        !firstJqbh.equals(waitInvoice.getString("jqbh"))) {
                    getView().showTipNotification(
                            // 只能选择同一个设备编号的待开发票进行开票
                            ResManager.loadKDString("只能选择同一个设备编号的待开发票进行开票",
                                    "InvoiceBatchPlugin_3", "imc-sim-formplugin", new Object[0]));
                    return;
                }
            }

            // Only buyertype "1" records take part in the special goods-code remark check further
            // down.
            if ("1".equals(waitInvoice.getString("buyertype"))) {
                batchSourceInvoiceList.add(waitInvoice);
            }
            String result = waitInvoice.getString("result");
            // Counts fully electronic records that have failed issuing and whose result text
            // RpaErrorType.issueFail accepts. These records need the relation dialog instead of
            // batch issuing.
            if (InvoiceUtils.isAllEInvoice(waitInvoice.getString("invoicetype")) &&
                    IssueStatusEnum.failed.getCode().equals(waitInvoice.getString("issuestatus")) && RpaErrorType.issueFail(result)) {
                alleFailCount++;
            }
        }
        // 1.发票没查询到，2.查询到了但无结果; 这2种情况，则进行关联
        // 针对这2种情况，则只能选择一张关联
        if (alleFailCount > 1 || (alleFailCount == 1 && waitInvoiceList.length != 1)) {
            // A count of 2 is rejected, and so is a count of 1 among 3 selected rows. A count of 1
            // with exactly one row selected passes and reaches the relation dialog below.
            getView().showTipNotification(String.format(
                    // 失败原因是“%1$s”和“%2$s”的待开记录，仅支持勾选单个请求开票。
                    ResManager.loadKDString("失败原因是“%1$s”和“%2$s”的待开记录，仅支持勾选单个请求开票。",
                            "InvoiceBatchPlugin_31", "imc-sim-formplugin", new Object[0]),
                    RpaErrorType.RPA_91338_INV_NO_MATCH.getMessage(), RpaErrorType.RPA_91339_INV_SUCCESS_NO_RESULT.getMessage()));
            return;
        }
        // Device-number validation for issuing happens after the local checks, so a selection
        // already rejected above never reaches it.
        EquipmentHelper.checkIssueJQBH(waitInvoiceList);

        // 特殊商品编码备注校验
        if (batchSourceInvoiceList.size() > 0) {
            // A null result means no warning. Otherwise its failure message becomes the supplement
            // prompt further down.
            errorMsgDTO = BillHelper.checkInvoiceListSpecialGoodCodeRemark(batchSourceInvoiceList);
        }
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(waitInvoiceList[0].get("orgid")));
        // The invoice type returned here goes to the batch dialog, either directly or through the
        // page cache when a confirm comes first.
        String invoiceType = BatchInvoiceControl.checkSelectData(waitInvoiceList, true);
        // This branch is reached only when exactly one row is selected, because the count check
        // above rejected every other case with a count of 1.
        if (alleFailCount == 1) {
            // 仅选中一条此类数据时，打开关联界面
            Map<String, Object> params = new HashMap<>(4);
            params.put("opt", "barinvoice");
            // Fills params for the relation dialog from the single record. "opt" tells that dialog
            // which toolbar action started it.
            new WaitInvoiceControl().createAllEleRequest(params, waitInvoiceList[0]);
            // The dialog's close is handled by the SIM_ALLE_RELATE case in closedCallBack, which
            // may roll back the record, report issuing or report a relation.
            ViewUtil.openDialog(this,
                    // 提示
                    ResManager.loadKDString("提示", "InvoiceBatchPlugin_7", "imc-sim-formplugin", new Object[0]),
                    params,
                    SIM_ALLE_RELATE,
                    SIM_ALLE_RELATE);
            return;
        }
        // 缓存开票类型，确认补充后打开批量开票弹窗时使用
        getPageCache().put("SPECIAL_GOODSCODE_REMARK_CHECK", invoiceType);
        // When a warning exists, the confirm's callback id equals the cache key. A Yes answer
        // opens the batch dialog with the cached type, and any other answer removes the cache
        // entry in confirmCallBack.
        if (errorMsgDTO != null) {
            // 点击“确定”时
            String msgKey = "SPECIAL_GOODSCODE_REMARK_CHECK";
            // 是否补充
            String msg = String.format(ResManager.loadKDString("%s,是否补充?",
                    "InvoiceBatchPlugin_32", "imc-sim-formplugin", new Object[0]), errorMsgDTO.getFailmsg());
            ViewUtil.openConfirm(msgKey, msg, this,
                    // 补充
                    ResManager.loadKDString("补充", "InvoiceBatchPlugin_9", "imc-sim-formplugin", new Object[0]),
                    // 不补充
                    ResManager.loadKDString("不补充", "InvoiceBatchPlugin_10", "imc-sim-formplugin", new Object[0])
            );
        } else {
            // With no warning, the batch dialog opens at once and the cached type stays in the
            // page cache until a later confirm clears it.
            openBatchDialog(selectedRows, invoiceType);
        }
        return;
    }

    /**
     * 开票人为空时，取原蓝票的开票人，并同步到开票人为空的红字确认单
     */
    private void fillDrawerFromBlueInv(final DynamicObject inv, final List<DynamicObject> needUpdateRedConfirms) {
        // An existing drawer is never overwritten, so nothing is looked up for such records.
        if (StringUtils.isNotBlank(inv.getString("drawer"))) {
            return;
        }
        String oriInvoiceCode = inv.getString("originalinvoicecode");
        String oriInvoiceNo = inv.getString("originalinvoiceno");
        // The original invoice is located by its code and number. If several records match, only
        // the first loaded one is used.
        QFilter filter = InvoiceUtils.getInvoiceFilter(oriInvoiceCode, oriInvoiceNo);
        DynamicObject[] blueInvs = BusinessDataServiceHelper.load("sim_vatinvoice", "drawer", filter.toArray());
        // Without a matching blue invoice both the invoice and any red-confirmation bill stay
        // unchanged.
        if (blueInvs.length == 0) {
            return;
        }
        // Only sets the field in memory. issueInvoice saves it after the loop.
        inv.set("drawer", blueInvs[0].getString("drawer"));

        String number = inv.getString("infocode");
        // The red-confirmation bill is looked up by the invoice's infocode as its "number", inside
        // the organisation filter built from orgid.
        QFilter redConfirmFilter = ImcBaseDataHelper.getRedConfirmFilter(DynamicObjectUtil.getDynamicObjectLongValue(inv.getDynamicObject("orgid"))).and("number", "=", number);
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "drawer", redConfirmFilter.toArray());
        // Only the first matching bill is patched, and only when its drawer is blank. It is saved
        // by the caller together with the other queued bills.
        if (redConfirms.length > 0 && StringUtils.isBlank(redConfirms[0].getString("drawer"))) {
            redConfirms[0].set("drawer", blueInvs[0].getString("drawer"));
            needUpdateRedConfirms.add(redConfirms[0]);
        }
    }
    /**
     * 打开批量开票列表弹窗
     */
    public void openBatchDialog(ListSelectedRowCollection selectedRows, String invoiceType) {
        // Passes every selected key and the invoice type from BatchInvoiceControl. The dialog
        // closes with action id SIM_BATCH_LIST_REVIEW.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("ids", selectedRows.getPrimaryKeyValues());
        customParams.put("invoiceType", invoiceType);
        ViewUtil.openDialog(this, customParams, SIM_BATCH_LIST_REVIEW, SIM_BATCH_LIST_REVIEW);
    }

    /**
     * Opens a record in a new main tab. fromType "bill" adds a "waitFromBill" flag and any other
     * value leaves it out.
     */
    private void showBatchInvoiceView(DynamicObject waitInvoice, Object primaryKey, String fromType) {
        String invoiceState = waitInvoice.getString("issuestatus");
        HashMap<String, Object> params = new HashMap<>();
        // Records that are already issued or still issuing are flagged "hasIssueInvoice" for the
        // target page.
        if (IssueStatusEnum.ok.getCode().equals(invoiceState)
                || IssueStatusEnum.underway.getCode().equals(invoiceState)) {
            params.put("hasIssueInvoice", "1");
        }
        if ("bill".equals(fromType)) {
            // The flag is "1" or "0" depending on the seller tax number's setting read through
            // CreateInvoiceWaitControl.
            boolean waitNeedEditAll = CreateInvoiceWaitControl.isWaitNeedEditAll(waitInvoice.getString("salertaxno"));
            if (waitNeedEditAll) {
                // 代表需要修改待开记录的信息
                params.put("waitFromBill", "1");
            } else {
                params.put("waitFromBill", "0");
            }
        }
        // 传入当前待开记录的主键
        params.put("invoiceBatchShowFid", primaryKey);
        // trimToEmpty turns a null account into "", so the parameter is always a string.
        params.put("account", StringUtils.trimToEmpty(waitInvoice.getString("account")));
        // The tab page id is the list page id joined with the primary key, so each record gets its
        // own tab id. Closing the tab reports back under CLOSE_BACK_SIM_CREATE_INVOICE.
        ViewUtil.openMainNewTabPage(
                this,
                this.getView().getPageId() + primaryKey,
                params,
                "sim_create_invoice_inh",
                CLOSE_BACK_SIM_CREATE_INVOICE,
                // 待开发票查看
                ResManager.loadKDString("待开发票查看", "InvoiceBatchPlugin_11", "imc-sim-formplugin", new Object[0]));

    }


    /**
     * Only the "billno" and "batchbelong" links are taken over. Other link fields keep the default
     * behaviour because their event is not cancelled.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();

        BillList list = this.getView().getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (fieldName.equals("billno")) {
            // Cancelling stops the platform's default drill-down, so only the views chosen below
            // open.
            args.setCancel(true);
            //查看开票记录
            DynamicObject waitInvoice = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "sim_vatinvoice");
            String issueStatus = waitInvoice.getString("issuestatus");
            // Issued records open the finished invoice view. Others open the pending-record tab,
            // as "bill" for buyertype "4" and "other" for every other buyertype.
            if (IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                InvoiceQueryControl.showInvoiceView(this, waitInvoice);
            } else if ("4".equals(waitInvoice.getString("buyertype"))) {
                showBatchInvoiceView(waitInvoice, currentSelectedRowInfo.getPrimaryKeyValue(), "bill");
            } else {
                showBatchInvoiceView(waitInvoice, currentSelectedRowInfo.getPrimaryKeyValue(), "other");
            }
        } else if (fieldName.equals("batchbelong")) {
            args.setCancel(true);
            // 跟踪上游单据
            BillHelper.trackup(this, "sim_vatinvoice", new Object[]{currentSelectedRowInfo.getPrimaryKeyValue()});
        }
    }

    /**
     * Notices are shown only when the closed dialog returned data. The selection is cleared and
     * the list refreshed after every close.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        IListView list = (IListView) this.getView();
        if (closedCallBackEvent.getReturnData() != null) {
            switch (actionId) {
                case IMPORT_BILL:
                    // equals is called on the return data, which the null check above makes safe.
                    // Any other import result shows nothing.
                    if (closedCallBackEvent.getReturnData().equals("success")) {
                        // Excel数据导入成功
                        this.getView().showSuccessNotification(ResManager.loadKDString("Excel数据导入成功", "InvoiceBatchPlugin_12", "imc-sim-formplugin", new Object[0]), 2500);
                    }
                    break;
                case SIM_BATCH_LIST_REVIEW:
                    // Both "success" and the SUBMITED error name count as a successful submission.
                    if (closedCallBackEvent.getReturnData().equals("success") || closedCallBackEvent.getReturnData().equals(ErrorType.SUBMITED.getName())) {
                        // 批量开票提交成功，请稍候刷新列表查看开票状态
                        this.getView().showSuccessNotification(ResManager.loadKDString("批量开票提交成功，请稍候刷新列表查看开票状态", "InvoiceBatchPlugin_13", "imc-sim-formplugin", new Object[0]));
                    }
                    break;
                case CLOSE_BACK_SIM_CREATE_INVOICE:
                    // Shows whatever text the pending-record tab returned for 6000 ms.
                    this.getView().showSuccessNotification(closedCallBackEvent.getReturnData().toString(), 6000);
                    break;
                case SIM_ALLE_RELATE:
                    // The relation dialog is expected to return a map. "callbackId" picks rollback
                    // of the returned "id", an issuing notice, or a relation notice for any other
                    // value.
                    Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                    Object callbackId = returnData.get("callbackId");
                    if ("btn_revoke_ori".equals(callbackId)) {
                        BillRollbackHelper helper = new BillRollbackHelper();
                        helper.rollback(this, new Object[]{returnData.get("id")},
                                "sim_vatinvoice");
                    } else if ("barinvoice".equals(callbackId)) {
                        // 提交开票成功
                        getView().showSuccessNotification(ResManager.loadKDString("提交开票成功", "InvoiceBatchPlugin_14",
                                "imc-sim-formplugin", new Object[0]));
                    } else {
                        // 关联成功
                        this.getView().showSuccessNotification(ResManager.loadKDString("关联成功", "InvoiceBatchPlugin_15",
                                "imc-sim-formplugin", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
        // Runs even when no data came back, so a cancelled dialog still refreshes the list.
        list.clearSelection();
        list.refresh();
    }

    /**
     * Any result other than Yes clears the three cache keys used by the supplement and rollback
     * flows, so stale values cannot leak into a later confirm.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        //判断当前的点击是哪个按钮
        if (!e.getResult().equals(MessageBoxResult.Yes)) {
            // 取消
            getPageCache().remove("SPECIAL_GOODSCODE_REMARK_CHECK");
            getPageCache().remove(INVOICE_ROLLBACK_UNISSUE);
            getPageCache().remove(INVOICE_ISSUED);
            return;
        }
        // defaultString turns a null callback id into "", which then matches no case.
        String callBackId = StringUtils.defaultString(e.getCallBackId());
        if (callBackId.startsWith("risk_control_check_")) {
            // Strips the prefix to recover the toolbar key. For example
            // "risk_control_check_barinvoice" gives "barinvoice".
            String key = callBackId.substring(callBackId.indexOf("risk_control_check_") + "risk_control_check_".length());
            // 解锁风控记录
            BillRiskControlService.unlockRiskRecord(this);
            // Calls itemClick directly with a synthetic event, so beforeItemClick and its risk
            // check are not run a second time.
            ItemClickEvent evt = new ItemClickEvent(new Object(), key, key);
            this.itemClick(evt);
            return;
        }
        switch (callBackId) {
            // Reloads the selected rows and checks their status again just before rolling back. A
            // KDBizException from checkRollbackInvoice stops the rollback.
            case INVOICE_ROLLBACK:
                ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
                DynamicObject[] invoices =
                        BusinessDataServiceHelper.load("sim_vatinvoice",
                                String.join(",", "orderno", "issuestatus", "jqbh",
                                        "issuesource", "invoicetype", "thirdserialno",
                                        "salertaxno", "batchbelong"),
                                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
                checkRollbackInvoice(invoices);
                // 回退选中数据
                BillRollbackHelper helper = new BillRollbackHelper();
                helper.rollback(this, rows.getPrimaryKeyValues(), "sim_vatinvoice");
                refresh();
                break;
            // Reached after preRollBack found failed records. failRollBack checks for issued
            // invoices before opening a second confirm.
            case INVOICE_ROLLBACK_FAILED:
                // 回退开票失败的数据,需先查询已开数据
                failRollBack();
                break;
            // Reached from failRollBack's confirm. It syncs issued invoices, rolls back the
            // unissued ones, then refreshes.
            case INVOICE_ROLLBACK_UNISSUE:
                // 回退其他未开发票的数据
                rollbackUnIssue();
                refresh();
                break;
            // The cached type saved by issueInvoice is read back here and then removed, so it is
            // used by only one dialog opening.
            case "SPECIAL_GOODSCODE_REMARK_CHECK":
                BillList list = this.getView().getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                String invoiceType = getPageCache().get("SPECIAL_GOODSCODE_REMARK_CHECK");
                openBatchDialog(selectedRows, invoiceType);
                getPageCache().remove("SPECIAL_GOODSCODE_REMARK_CHECK");
                break;
            // Deletion runs only after a Yes answer and is followed by a refresh.
            case BTN_BAR_REMOVE:
                new WaitInvoiceControl().deleteWaitInvoice(this);
                refresh();
                break;
            default:
                break;
        }
    }

    /**
     * Throws on the first record that may not be rolled back. The stricter check on failed records
     * applies only when preRollBack stored "checkFail".
     */
    private void checkRollbackInvoice(DynamicObject[] invoices) {
        // "checkFail" is set only when the selection had no failed records at confirm time. A
        // record that fails afterwards is then rejected here.
        boolean isCheckFail = StringUtils.isNotBlank(getPageCache().get("checkFail"));
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            // 已提交、开票中、已开票状态不能回退
            if (IssueStatusEnum.submit.getCode().equals(issueStatus) || IssueStatusEnum.underway.getCode().equals(issueStatus)
                    || IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                throw new KDBizException(String.format(
                        // 流水号%s开票状态为已提交或已开票或开票中，无法进行回退
                        ResManager.loadKDString("流水号%s开票状态为已提交或已开票或开票中，无法进行回退", "InvoiceBatchPlugin_16", "imc-sim-formplugin", new Object[0]),
                        invoice.getString("orderno")));
            }
            if (isCheckFail) {
                if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                    throw new KDBizException(String.format(
                            // 流水号%s开票状态为开票失败，请重新进行回退
                            ResManager.loadKDString("流水号%s开票状态为开票失败，请重新进行回退", "InvoiceBatchPlugin_17", "imc-sim-formplugin", new Object[0]),
                            invoice.getString("orderno")));
                }
            }
        }
    }

    /**
     * Clears the selection before refreshing, so no stale keys stay selected.
     */
    public void refresh() {
        BillList list = (BillList) this.getControl("billlistap");
        list.clearSelection();
        list.refresh();
    }

    /**
     * Callback id for the direct rollback confirm.
     */
    private static final String INVOICE_ROLLBACK = "rollback";
    /**
     * Callback id for the confirm shown when failed records are selected.
     */
    private static final String INVOICE_ROLLBACK_FAILED = "failRollBack";
    /**
     * Used both as a callback id and as the page-cache key holding comma-joined unissued order
     * numbers.
     */
    private static final String INVOICE_ROLLBACK_UNISSUE = "rollbackUnIssue";
    /**
     * Page-cache key holding comma-joined issued order numbers. Its name is passed to
     * WaitInvoiceControl.submitIssueMQ.
     */
    private static final String INVOICE_ISSUED = "issuedInvoice";

    /**
     * 回退前效验
     */
    private void preRollBack() {
        // checkOrg returns null when the organisation or permission check fails, and preRollBack
        // then stops without a message of its own.
        ListSelectedRowCollection selectedRowCollection = ((IListView) this.getView()).getSelectedRows();
        WaitInvoiceControl waitInvoiceControl = new WaitInvoiceControl();
        DynamicObject[] invoices = waitInvoiceControl.checkOrg(this, selectedRowCollection, ImcPermItemEnum.IMC_SIM_ROLLBACK_1);
        if (invoices == null) {
            return;
        }
        boolean isContainFail = false;
        List<Object> merge2OnePks = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            // 已提交、开票中、已开票状态不能回退
            if (IssueStatusEnum.submit.getCode().equals(issueStatus) || IssueStatusEnum.underway.getCode().equals(issueStatus)
                    || IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                this.getView().showTipNotification(
                        String.format(
                                // 流水号%s开票状态为已提交或已开票或开票中，无法进行回退
                                ResManager.loadKDString("流水号%s开票状态为已提交或已开票或开票中，无法进行回退",
                                        "InvoiceBatchPlugin_16", "imc-sim-formplugin", new Object[0]),
                                invoice.getString("orderno"))
                );
                return;
            }
            // Only buyertype "4" or "11" may be rolled back. The first other record stops with a
            // tip.
            if (!"4".equals(invoice.getString("buyertype"))
                    && !"11".equals(invoice.getString("buyertype"))) {
                this.getView().showTipNotification(
                        String.format(
                                // 流水号(%s)：仅从开票申请单推送过来，才允许回退！
                                ResManager.loadKDString("流水号(%s)：仅从开票申请单推送过来，才允许回退！",
                                        "InvoiceBatchPlugin_18", "imc-sim-formplugin", new Object[0]),
                                invoice.getString("orderno"))
                );
                return;
            }
            // 判断是否需要按合并数量额外处理
            if (ItemMerge2OneHelper.isNeedNumExtraDeal(invoice.getString("mergelable"))) {
                merge2OnePks.add(invoice.getPkValue());
            }
            // Becomes true once any selected record has failed and then stays true.
            isContainFail = isContainFail || IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"));
        }
        // The %s is filled with the number of selected rows only on the direct-rollback path
        // below.
        String message = ResManager.loadKDString("已选%s条数据，是否继续回退？",
                "InvoiceBatchPlugin_19", "imc-sim-formplugin", new Object[0]);
        // 合并处理过的单据，需检查单据关联的其他待开发票
        if (merge2OnePks.size() > 0) {
            // Related invoices of merged bills can add a failed record, and can switch the prompt
            // to the wording that warns all related invoices will be rolled back.
            CheckBillRelateInvoiceVo checkResult = ItemMerge2OneHelper.checkRelateOriginalBillInvoicesIsWait(merge2OnePks.toArray());
            isContainFail = isContainFail || checkResult.isIssueFailedExist();
            if (checkResult.isContainOtherInvoice()) {
                // 已选%s条数据,当前所选数据已进行数量处理，回退时需将单据关联的所有待开发票回退，是否继续回退？
                message = ResManager.loadKDString("已选%s条数据,当前所选数据已进行数量处理，回退时需将单据关联的所有待开发票回退，是否继续回退？",
                        "InvoiceBatchPlugin_20", "imc-sim-formplugin", new Object[0]);
            }
        }
        // When any failed record is involved, the user is first asked to allow a check of issued
        // invoices. The wording depends on whether the first record's issue source is a component
        // device.
        if (isContainFail) {
            if (EquipmentHelper.isComponentDevice(invoices[0].getString("issuesource"))) {
                ViewUtil.openNormalConfirm(this,
                        // 为保证数据未开票，需校验待回退数据是否已开票，请确认税盘在线，并启动开票组件。
                        ResManager.loadKDString("为保证数据未开票，需校验待回退数据是否已开票，请确认税盘在线，并启动开票组件。",
                                "InvoiceBatchPlugin_21", "imc-sim-formplugin", new Object[0]),
                        INVOICE_ROLLBACK_FAILED);
            } else {
                ViewUtil.openNormalConfirm(this,
                        // 为保证数据未开票，需校验待回退数据是否已开票。
                        ResManager.loadKDString("为保证数据未开票，需校验待回退数据是否已开票。", "InvoiceBatchPlugin_22", "imc-sim-formplugin", new Object[0]),
                        INVOICE_ROLLBACK_FAILED);
            }
        } else {
            // Marks the selection as free of failed records, so checkRollbackInvoice rejects any
            // record that fails before the rollback runs.
            getPageCache().put("checkFail", "1");
            // For example, 3 selected rows give the prompt "已选3条数据，是否继续回退？".
            ViewUtil.openNormalConfirm(this, String.format(message, selectedRowCollection.size()), INVOICE_ROLLBACK);
        }
    }

    /**
     * 回退含开票失败的数据：
     * - 查询税控中已开的发票
     * - 存在已开发票时，确认后同步已开发票并回退未开发票
     * - 不存在时，确认后回退全部数据
     */
    private void failRollBack() {
        // Loads only the fields the status check and the issued-invoice query need, for the rows
        // selected at this moment.
        DynamicObject[] invoices =
                BusinessDataServiceHelper.load("sim_vatinvoice",
                        String.join(",", "orderno", "issuestatus", "jqbh", "issuesource",
                                "invoicetype", "thirdserialno", "salertaxno", "invoiceno"),
                        new QFilter("id", "in", getSelectRows(this)).toArray());

        // Removing "checkFail" lets failed records pass checkRollbackInvoice on this path.
        // Submitted, issuing and issued records are still rejected.
        getPageCache().remove("checkFail");
        checkRollbackInvoice(invoices);
        //查询税控中已开的发票
        List<JSONObject> issuedInvoiceList = new WaitInvoiceControl().getIssuedInvoiceList(invoices);
        if (!CollectionUtils.isEmpty(issuedInvoiceList)) {
            List<String> showContent = new ArrayList<>(issuedInvoiceList.size());
            List<String> issuedOrderNo = new ArrayList<>(issuedInvoiceList.size());
            for (JSONObject invoiceJson : issuedInvoiceList) {
                // "fplsh" is matched against each record's "orderno" below to split issued from
                // unissued records.
                issuedOrderNo.add(invoiceJson.getString("fplsh"));
                // The detail line includes the invoice code only when the JSON has "fpdm".
                // Otherwise only the number is shown.
                if (invoiceJson.containsKey("fpdm")) {
                    showContent.add(String.format(
                            // 发票流水号%1$s存在已开发票，发票代码%2$s，发票号码%3$s；
                            ResManager.loadKDString("发票流水号%1$s存在已开发票，发票代码%2$s，发票号码%3$s；",
                                    "InvoiceBatchPlugin_33", "imc-sim-formplugin", new Object[0]),
                            invoiceJson.getString("fplsh"), invoiceJson.getString("fpdm"), invoiceJson.getString("fphm")));

                } else {
                    showContent.add(String.format(
                            // 发票流水号%1$s存在已开发票，发票号码%2$s；
                            ResManager.loadKDString("发票流水号%1$s存在已开发票，发票号码%2$s；", "InvoiceBatchPlugin_34",
                                    "imc-sim-formplugin", new Object[0]),
                            invoiceJson.getString("fplsh"), invoiceJson.getString("fphm")));
                }
            }

            if (LOG.isInfoEnabled()) {
                LOG.info(String.format(
                        "当前发票回退包含已开票但待开显示开票失败的数据，发票流水号：[%s]",
                        Stream.of(invoices)
                                .filter(invoice -> issuedOrderNo.contains(invoice.getString("orderno")))
                                .map(invoice -> invoice.getString("orderno"))
                                .collect(Collectors.joining(","))));
            }
            // For example, selected orders A, B and C with issued list [B] cache "A,C" as unissued
            // and "B" as issued.
            getPageCache().put(INVOICE_ROLLBACK_UNISSUE, Stream.of(invoices)
                    .filter(invoice -> !issuedOrderNo.contains(invoice.getString("orderno")))
                    .map(invoice -> invoice.getString("orderno"))
                    .collect(Collectors.joining(",")));
            getPageCache().put(INVOICE_ISSUED, String.join(",", issuedOrderNo));
            // The confirm's callback id is INVOICE_ROLLBACK_UNISSUE, and the per-invoice detail
            // lines are joined with the platform line separator.
            ViewUtil.openConfirm(
                    INVOICE_ROLLBACK_UNISSUE,
                    // 待回退数据在税控中存在已开发票，点击确认将已开发票同步回系统并回退未开发票数据。
                    ResManager.loadKDString("待回退数据在税控中存在已开发票，点击确认将已开发票同步回系统并回退未开发票数据。",
                            "InvoiceBatchPlugin_26", "imc-sim-formplugin", new Object[0]),
                    this,
                    // 取消
                    ResManager.loadKDString("取消", "InvoiceBatchPlugin_27", "imc-sim-formplugin", new Object[0]),
                    // 确认
                    ResManager.loadKDString("确认", "InvoiceBatchPlugin_28", "imc-sim-formplugin", new Object[0]),
                    // [String] 文本内容
                    showContent.stream().collect(Collectors.joining(System.lineSeparator())));
        } else {
            // With no issued invoices, a Yes answer goes through the INVOICE_ROLLBACK case, which
            // reloads and rolls back every selected row.
            ViewUtil.openNormalConfirm(this,
                    // 单据无已开发票数据，是否确认回退全部数据。
                    ResManager.loadKDString("单据无已开发票数据，是否确认回退全部数据。",
                            "InvoiceBatchPlugin_29", "imc-sim-formplugin", new Object[0]),
                    INVOICE_ROLLBACK);
        }
    }

    /**
     * 回退未开发票数据
     */
    private void rollbackUnIssue() {

        // Submits the issued invoices named under the INVOICE_ISSUED cache key before the unissued
        // ones are rolled back.
        new WaitInvoiceControl().submitIssueMQ(this, INVOICE_ISSUED);

        // 回退未开票数据
        String unIssueOrderNos = getPageCache().get(INVOICE_ROLLBACK_UNISSUE);
        // A blank value means every record was issued, so nothing is rolled back here.
        if (StringUtils.isNotBlank(unIssueOrderNos)) {
            if (LOG.isInfoEnabled()) {
                LOG.info(String.format("当前回退未开票数据，发票流水号：[%s]", unIssueOrderNos));
            }
            // The literal equals the INVOICE_ROLLBACK_UNISSUE value, so this clears the list just
            // read.
            getPageCache().remove("rollbackUnIssue");
            // Splitting "A,C" gives ["A","C"]. Only records still in the "none" issue status are
            // picked, so a record issued in the meantime is left alone.
            QFilter qFilter = new QFilter("orderno", "in", unIssueOrderNos.split(","))
                    .and("issuestatus", "=", IssueStatusEnum.none.getCode());
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "", qFilter.toArray());
            // If none match, nothing is rolled back. confirmCallBack still refreshes the list
            // afterwards.
            if (invoices.length == 0) {
                return;
            }
            new BillRollbackHelper().rollback(this, Stream.of(invoices).map(DataEntityBase::getPkValue).toArray(),
                    "sim_vatinvoice");
        }
    }

    /**
     * Reads the selected keys from the given plugin's list view, so the view must be an IListView.
     */
    private Object[] getSelectRows(AbstractFormPlugin that) {
        ListSelectedRowCollection selectedRowCollection = ((IListView) that.getView()).getSelectedRows();
        return selectedRowCollection.getPrimaryKeyValues();
    }

    /**
     * Only "barinvoice" is checked here. Every other toolbar key proceeds to itemClick unchanged.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if ("barinvoice".equals(itemKey)) {
            ListSelectedRowCollection rows = ((IListView) this.getView()).getSelectedRows();
            Object[] idArr = rows.getPrimaryKeyValues();
            // 执行风控查验
            boolean antiReplayControlFlag = BillRiskControlService.riskControl(
                    idArr, "sim_invoice_wait",
                    RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE,
                    this, "risk_control_check_" + itemKey);
            evt.setCancel(antiReplayControlFlag);
        }
    }
}
