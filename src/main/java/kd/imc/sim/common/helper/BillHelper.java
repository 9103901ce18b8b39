/*
 * Shared operations for application bills. They trace up to source or application bills and down
 * to invoices, red info forms and red confirm bills through the relation entity, and block closure
 * while downstream documents are still pending. They also classify negative bills, read the limit
 * and approval settings, clear workbench cache keys, and check that lines with special goods codes
 * carry a remark before issuing. Relation rows are soft-deleted with isdelete "Y", and every
 * relation query here filters those rows out. Issuing runs through
 * checkIssuePushSpecialCodeRemark, which either opens a confirm box or calls issuePushBill, and
 * issuePushBill opens the device selection dialog.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import org.apache.commons.lang3.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.ErrorMsgDTO;

/**
 * 开票申请单（原始单据 sim_original_bill）的公共处理：上查下查、特殊商品备注校验、单据状态等。
 * 单据与下游（发票、待开发票、红字信息表、红字确认单）的关系在 sim_bill_inv_relation（sbillid 单据，tbillid 下游）
 */
public final class BillHelper {

    /**
     * These names are package-visible so that BillRollbackHelper uses the same entity names for
     * bills and relations.
     */
    static final String ORIGINAL_BILL = "sim_original_bill";
    static final String BILL_INV_RELATION = "sim_bill_inv_relation";
    static final String MATCHBILL_RELATION = "sim_matchbill_relation";
    /**
     * Cache key prefix: each bill's key is the prefix plus its primary key, so pk 1001 gives
     * sim_bill_workbench_1001.
     */
    private static final String WORKBENCH_CACHE = "sim_bill_workbench_";
    /** 一次提交开票的单据数默认上限 */
    static final int DEFAULT_BILL_LIMIT = 500;
    /**
     * 需要在备注中注明信息的税收分类编码（前缀）：建筑服务需注明发生地和项目名称，不动产销售、租赁需注明不动产地址，
     * 货物运输服务需注明起运地、到达地、车种车号及运输货物信息
     */
    private static final Map<String, String> SPECIAL_CODE_PREFIX = new HashMap<>(8);

    static {
        // Keys are matched against goods codes with startsWith, so a longer code such as 3050...
        // falls under 305; the values are the kind names joined into the remark message.
        SPECIAL_CODE_PREFIX.put("305", "建筑服务");
        SPECIAL_CODE_PREFIX.put("501", "销售不动产");
        SPECIAL_CODE_PREFIX.put("3040502", "不动产经营租赁服务");
        SPECIAL_CODE_PREFIX.put("3010101", "陆路货物运输服务");
        SPECIAL_CODE_PREFIX.put("3010201", "水路货物运输服务");
        SPECIAL_CODE_PREFIX.put("3010301", "航空货物运输服务");
    }

    private BillHelper() {
    }

    /**
     * 上查：按下游单据（发票、红字确认单等）找到生成它的开票申请单并打开列表
     */
    public static void trackup(AbstractFormPlugin plugin, String entityName, Object[] pks) {
        if (pks == null || pks.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BillHelper_0", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Relations whose tbillid is one of the selected downstream ids supply their sbillid. The
        // LinkedHashSet drops duplicates when several downstream documents share one bill, and it
        // keeps load order.
        Set<Object> billIds = Arrays.stream(BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                new QFilter("tbillid", "in", pks).and(notDeleteFilter()).toArray())).map(r -> r.get("sbillid"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (billIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有查询到上游单据", "BillHelper_1", "imc-sim-formplugin", new Object[0]));
            return;
        }
        ViewUtil.openTrackListPage(plugin, ORIGINAL_BILL, billIds);
    }

    /**
     * 上查负数单据：打开给定的开票申请单（以指定的列表页）
     */
    public static void trackupOriginalBill(AbstractFormPlugin plugin, String listFormId, Set<Object> billIds) {
        if (billIds == null || billIds.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有查询到上游单据", "BillHelper_1", "imc-sim-formplugin", new Object[0]));
            return;
        }
        ViewUtil.openTrackListPage(plugin, listFormId, billIds);
    }

    /**
     * 开票申请单列表的上查：打开选中单据的来源业务单据（来源单据编号相同的同来源单据）
     */
    public static void originalBillTrackup(AbstractFormPlugin plugin) {
        // The view is cast to a list view, so this overload works only from a list page.
        Object[] pks = ((kd.bos.list.IListView) plugin.getView()).getSelectedRows().getPrimaryKeyValues();
        // Stops early, after the tip has been shown, if any selected bill lacks a source.
        if (!originalBillTrackup(plugin, ORIGINAL_BILL, pks)) {
            return;
        }
        Set<Object> billIds = new LinkedHashSet<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(ORIGINAL_BILL, "systemsource,sourcebillno",
                new QFilter("id", "in", pks).toArray())) {
            // For each selected bill, every bill sharing its systemsource and sourcebillno is
            // collected, so bills split from one source document open together; this costs one
            // query per selected bill.
            QFilter filter = new QFilter("systemsource", "=", bill.getString("systemsource"))
                    .and(new QFilter("sourcebillno", "=", bill.getString("sourcebillno")));
            for (DynamicObject row : QueryServiceHelper.query(ORIGINAL_BILL, "id", filter.toArray())) {
                billIds.add(row.get("id"));
            }
        }
        trackupOriginalBill(plugin, ORIGINAL_BILL, billIds);
    }

    /**
     * 开票申请单的上查：单据须有来源单据（系统来源与来源单据编号）
     *
     * @return 能否上查
     */
    public static boolean originalBillTrackup(AbstractFormPlugin plugin, String entityId, Object[] pks) {
        if (pks == null || pks.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BillHelper_0", "imc-sim-formplugin", new Object[0]));
            return false;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entityId, "billno,systemsource,sourcebillno,sourcebilltype",
                new QFilter("id", "in", pks).toArray());
        // Checks the bills in load order and reports only the first one that has no systemsource
        // or no sourcebillno.
        for (DynamicObject bill : bills) {
            if (StringUtils.isBlank(bill.getString("systemsource")) || StringUtils.isBlank(bill.getString("sourcebillno"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("单据%s不是由业务单据生成，没有上游单据", "BillHelper_2",
                        "imc-sim-formplugin", new Object[0]), bill.getString("billno")));
                return false;
            }
        }
        return true;
    }

    /**
     * 下查：按开票申请单找到下游的发票（含待开发票）、红字信息表、红字确认单并打开列表
     */
    public static void nextQuery(AbstractFormPlugin plugin, Object[] pks) {
        if (pks == null || pks.length == 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BillHelper_0", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Downstream ids are collected without knowing their entity; existIds then sorts them by
        // asking each entity which of the ids it holds.
        Set<Object> targetIds = Arrays.stream(BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                new QFilter("sbillid", "in", pks).and(notDeleteFilter()).toArray())).map(r -> r.get("tbillid"))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        boolean found = false;
        // Each entity with matches opens its own list, so up to three lists can open; the tip
        // appears only when none of them match.
        for (String entity : new String[]{"sim_vatinvoice", "sim_red_info", "sim_red_confirm_bill"}) {
            Set<Object> ids = existIds(entity, targetIds);
            if (!ids.isEmpty()) {
                ViewUtil.openTrackListPage(plugin, entity, ids);
                found = true;
            }
        }
        if (!found) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有查询到下游单据", "BillHelper_3", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 匹配单的下查：按匹配单关系找到负数单据，再按负数单据的下游分出开具成功的发票、未开具成功的（待开）发票、红字信息表、红字确认单
     */
    public static void matchBillTrackDown(List<Object> matchBillIds, Set<Object> successInvIds, Set<Object> unSuccessInvIds,
            Set<Object> redInfoIds, Set<Object> redConfirmBillIds) {
        // The four sets passed in are filled, not replaced. The match bill ids are kept together
        // with the bills linked to them as sbillid, so the downstream documents of both are found.
        Set<Object> billIds = new LinkedHashSet<>(matchBillIds);
        for (DynamicObject relation : BusinessDataServiceHelper.load(MATCHBILL_RELATION, "sbillid,tbillid",
                new QFilter("tbillid", "in", matchBillIds).toArray())) {
            billIds.add(relation.get("sbillid"));
        }
        Set<Object> targetIds = Arrays.stream(BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                new QFilter("sbillid", "in", billIds).and(notDeleteFilter()).toArray())).map(r -> r.get("tbillid"))
                .collect(Collectors.toSet());
        // Invoices whose issuestatus equals the ok code count as issued; every other status, blank
        // included, goes to the unsuccessful set.
        for (DynamicObject invoice : QueryServiceHelper.query("sim_vatinvoice", "id,issuestatus",
                new QFilter("id", "in", targetIds).toArray())) {
            if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                successInvIds.add(invoice.get("id"));
            } else {
                unSuccessInvIds.add(invoice.get("id"));
            }
        }
        redInfoIds.addAll(existIds("sim_red_info", targetIds));
        redConfirmBillIds.addAll(existIds("sim_red_confirm_bill", targetIds));
    }

    private static Set<Object> existIds(String entity, Collection<Object> ids) {
        // Empty input returns an empty mutable set without running a query with an empty in list.
        if (ids.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return QueryServiceHelper.query(entity, "id", new QFilter("id", "in", ids).toArray()).stream()
                .map(row -> row.get("id")).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * BillRollbackHelper marks relation rows with isdelete Y instead of removing them, and this
     * filter hides those rows.
     */
    private static QFilter notDeleteFilter() {
        return new QFilter("isdelete", "!=", "Y");
    }

    /**
     * 回填发票关系中未取消的
     */
    public static QFilter notCancelFilter() {
        // Both "1" and "Y" are treated as cancelled, so rows carrying either flag are excluded.
        return new QFilter("iscancel", "not in", new String[]{"1", "Y"});
    }

    /**
     * 关闭单据前的校验：单据不能有处理中的下游（待开发票、未开具的红字信息表、未开具的红字确认单）
     */
    public static void checkRelation(List<Object> redSpecialPks, List<Object> otherPks, List<Object> redConfirmPks) {
        // Each list is checked against one downstream type and its finished state: red info forms
        // with status 4, red confirm bills with issuestatus 1, and invoices with the ok status
        // count as done, and any other state blocks closure. The first hit throws, so the lists
        // after it are not checked.
        checkNoDownstream(redSpecialPks, "sim_red_info", new QFilter("status", "!=", "4"),
                ResManager.loadKDString("单据%s存在未开具的红字信息表，不能关闭", "BillHelper_4", "imc-sim-formplugin", new Object[0]));
        checkNoDownstream(redConfirmPks, "sim_red_confirm_bill", new QFilter("issuestatus", "!=", "1"),
                ResManager.loadKDString("单据%s存在未开具的红字确认单，不能关闭", "BillHelper_5", "imc-sim-formplugin", new Object[0]));
        checkNoDownstream(otherPks, "sim_vatinvoice", new QFilter("issuestatus", "!=", IssueStatusEnum.ok.getCode()),
                ResManager.loadKDString("单据%s存在待开发票，不能关闭", "BillHelper_6", "imc-sim-formplugin", new Object[0]));
    }

    private static void checkNoDownstream(List<Object> billPks, String entity, QFilter stateFilter, String message) {
        // Null or empty lists are skipped.
        if (billPks == null || billPks.isEmpty()) {
            return;
        }
        // Each live relation of these bills gets its own exists query, and a null stateFilter lets
        // any existing downstream row block closure.
        for (DynamicObject relation : BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                new QFilter("sbillid", "in", billPks).and(notDeleteFilter()).toArray())) {
            QFilter filter = new QFilter("id", "=", relation.get("tbillid"));
            if (stateFilter != null) {
                filter.and(stateFilter);
            }
            if (QueryServiceHelper.exists(entity, filter.toArray())) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(ORIGINAL_BILL, "billno",
                        new QFilter("id", "=", relation.get("sbillid")).toArray());
                // The message names the bill's billno and falls back to the raw sbillid when the
                // bill cannot be loaded.
                throw new KDBizException(String.format(message, bill == null ? relation.get("sbillid") : bill.getString("billno")));
            }
        }
    }

    /**
     * 是否需开红字信息表的负数单据（税控专票的红票）
     */
    public static boolean isRedInfo(DynamicObject bill) {
        String invoiceType = bill.getString("invoicetype");
        // A red info form is needed only for a negative bill of a special invoice type that is not
        // fully electronic and not marked iselepaper 1.
        return isNegative(bill) && InvoiceUtils.isSpecialInvoice(invoiceType) && !InvoiceUtils.isAllEInvoice(invoiceType)
                && !"1".equals(bill.getString("iselepaper"));
    }

    private static boolean isNegative(DynamicObject bill) {
        BigDecimal amount = bill.getBigDecimal("totalamount");
        // A zero totalamount falls back to invoiceamount, so totalamount 0 with invoiceamount -100
        // counts as negative; billproperties -1 marks a bill negative whatever its amounts.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            amount = bill.getBigDecimal("invoiceamount");
        }
        return amount.compareTo(BigDecimal.ZERO) < 0 || "-1".equals(bill.getString("billproperties"));
    }

    /**
     * 负数单据是否已填好蓝票信息（蓝票号码，税控票还要蓝票代码）
     */
    public static boolean isFilledBlue(DynamicObject bill) {
        if (StringUtils.isBlank(bill.getString("blueinvoiceno"))) {
            return false;
        }
        // The blue invoice number is always required; the blue invoice code is also required
        // unless the invoice is fully electronic or marked iselepaper 1.
        return InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || "1".equals(bill.getString("iselepaper"))
                || StringUtils.isNotBlank(bill.getString("blueinvoicecode"));
    }

    /**
     * 一次提交开票的单据数上限（配置 sim_bill_config.bill_limit_count）
     */
    public static int getBillLimitCount() {
        String value = ImcConfigUtil.getValue("sim_bill_config", "bill_limit_count");
        // Only a trimmed all-digit value is used: " 200 " gives 200 and "0" gives 0, while blank,
        // "-5" or "abc" give 500.
        if (StringUtils.isNotBlank(value) && value.trim().matches("\\d+")) {
            return Integer.parseInt(value.trim());
        }
        return DEFAULT_BILL_LIMIT;
    }

    /**
     * 新单据的单据状态：该单据配置了审批（sim_bill_approval.<表名>=1）时为暂存，否则为无需审批
     *
     * @param source 单据来源（1 手工新增，3 导入）
     */
    public static String getBillStatusByTableName(String tableName, String source) {
        String approval = ImcConfigUtil.getValue("sim_bill_approval", tableName);
        // Only "1", or "true" in any case, turns approval on; any other value, null included,
        // means no approval is required.
        if ("1".equals(approval) || "true".equalsIgnoreCase(approval)) {
            return BillStatusEnum.TEMP_SAVE.getCode();
        }
        return BillStatusEnum.NO_APPROVAL_REQUIRED.getCode();
    }

    /**
     * 由单据状态得综合状态：暂存-00，审批中-02，审批通过或无需审批-01（待开票）
     */
    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        // Any status other than temp save and in audit, null included, maps to 01.
        if (BillStatusEnum.TEMP_SAVE.getCode().equals(billStatus)) {
            return "00";
        }
        if (BillStatusEnum.IN_AUDIT.getCode().equals(billStatus)) {
            return "02";
        }
        return "01";
    }

    /**
     * 清除单据在工作台中的缓存
     */
    public static void clearWorkbench(ListSelectedRowCollection rows) {
        // A null collection is ignored; otherwise its primary keys are passed to the array
        // overload.
        if (rows != null) {
            clearWorkbench(rows.getPrimaryKeyValues());
        }
    }

    public static void clearWorkbench(Object[] pks) {
        // A null array is ignored; otherwise one cache key is removed for each pk.
        if (pks == null) {
            return;
        }
        for (Object pk : pks) {
            CacheHelper.remove(WORKBENCH_CACHE + pk);
        }
    }

    /**
     * 特殊商品编码的备注校验（开票申请单）
     *
     * @return 有单据缺少备注时的提示，否则为null
     */
    public static ErrorMsgDTO checkBillSpecialGoodCodeRemark(DynamicObject[] bills) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // Application bills are checked on the sim_original_bill_item entry and the remark
            // field, and each is named by its billno.
            String msg = checkSpecialGoodCodeRemark(bill, "sim_original_bill_item", "remark", bill.getString("billno"));
            if (msg != null) {
                messages.add(msg);
            }
        }
        // Messages from all bills are joined with a full-width semicolon; null means every bill
        // passed.
        return toErrorMsg(messages);
    }

    /**
     * 特殊商品编码的备注校验（发票、待开发票）
     */
    public static ErrorMsgDTO checkInvoiceSpecialGoodCodeRemark(DynamicObject invoice) {
        return checkInvoiceListSpecialGoodCodeRemark(java.util.Collections.singletonList(invoice));
    }

    public static ErrorMsgDTO checkInvoiceSpecialGoodCodeRemark(ListSelectedRowCollection rows) {
        // Reloads the selected rows as full invoices so that the items entry and the remark fields
        // can be read.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                kd.bos.entity.EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
        return checkInvoiceListSpecialGoodCodeRemark(Arrays.asList(invoices));
    }

    public static ErrorMsgDTO checkInvoiceListSpecialGoodCodeRemark(List<DynamicObject> invoices) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            // Pending invoices without a billno are named by their orderno.
            String no = StringUtils.isNotBlank(invoice.getString("billno")) ? invoice.getString("billno") : invoice.getString("orderno");
            String msg = checkSpecialGoodCodeRemark(invoice, "items", "invoiceremark", no);
            if (msg != null) {
                messages.add(msg);
            }
        }
        return toErrorMsg(messages);
    }

    private static ErrorMsgDTO toErrorMsg(List<String> messages) {
        if (messages.isEmpty()) {
            return null;
        }
        ErrorMsgDTO dto = new ErrorMsgDTO();
        dto.setFailmsg(String.join("；", messages));
        return dto;
    }

    private static String checkSpecialGoodCodeRemark(DynamicObject bill, String itemEntry, String remarkField, String no) {
        String remark = bill.getString(remarkField);
        // For invoices, a blank invoiceremark falls back to the remark field; for bills,
        // remarkField already is remark, so no second read is made.
        if (StringUtils.isBlank(remark) && !"remark".equals(remarkField)) {
            remark = bill.getString("remark");
        }
        // Any non-blank remark passes, and its content is not checked against the kinds found.
        if (StringUtils.isNotBlank(remark)) {
            return null;
        }
        DynamicObjectCollection items = bill.getDynamicObjectCollection(itemEntry);
        Set<String> kinds = new LinkedHashSet<>();
        for (DynamicObject item : items) {
            String goodsCode = item.getString("goodscode");
            if (StringUtils.isBlank(goodsCode)) {
                continue;
            }
            // One code can match several prefixes. The set keeps each kind once, in the order
            // found, so lines coded 305... and then 3010101... yield 建筑服务、陆路货物运输服务.
            for (Map.Entry<String, String> entry : SPECIAL_CODE_PREFIX.entrySet()) {
                if (goodsCode.startsWith(entry.getKey())) {
                    kinds.add(entry.getValue());
                }
            }
        }
        if (kinds.isEmpty()) {
            return null;
        }
        return String.format(ResManager.loadKDString("单据%1$s含%2$s类商品，开票备注未填写", "BillHelper_7", "imc-sim-formplugin",
                new Object[0]), no, String.join("、", kinds));
    }

    /**
     * 一键开票前的特殊商品备注校验：缺备注时先提示是否补充（确认框 bill_issuepush_check_remark，选不补充继续开票），否则直接进入开票
     */
    public static void checkIssuePushSpecialCodeRemark(AbstractFormPlugin plugin, DynamicObject[] bills, Set<Object> typeSet) {
        ErrorMsgDTO errorMsgDTO = checkBillSpecialGoodCodeRemark(bills);
        if (errorMsgDTO != null) {
            // The first issue type is saved in the page cache under select_bill_issyetype before
            // the confirm box opens, so it is still available after the box returns.
            if (!typeSet.isEmpty()) {
                plugin.getPageCache().put("select_bill_issyetype", String.valueOf(typeSet.iterator().next()));
            }
            String msg = String.format(ResManager.loadKDString("%s,是否补充?", "BillHelper_8", "imc-sim-formplugin", new Object[0]),
                    errorMsgDTO.getFailmsg());
            ViewUtil.openConfirm("bill_issuepush_check_remark", msg, plugin,
                    ResManager.loadKDString("补充", "BillHelper_9", "imc-sim-formplugin", new Object[0]),
                    ResManager.loadKDString("不补充", "BillHelper_10", "imc-sim-formplugin", new Object[0]));
            // Returns here without calling issuePushBill.
            return;
        }
        Object[] pks = Arrays.stream(bills).map(DynamicObject::getPkValue).toArray();
        issuePushBill(plugin, pks, typeSet);
    }

    /**
     * 一键开票：打开选择开票设备的界面（回调 btn_clickopeninvoice），返回后由 OriginalBillPluginIssueControl.issuePush 开票
     *
     * @param typeSet 单据的开票类型：1 蓝票，-1 需红字信息表的红票
     */
    public static void issuePushBill(AbstractFormPlugin plugin, Object[] pks, Set<Object> typeSet) {
        // Blue bills and red-info bills cannot be mixed; an empty set is allowed and is later sent
        // as issue type 1.
        if (typeSet.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("蓝字单据和需红字信息表的红字单据不能一起开票", "BillHelper_11",
                    "imc-sim-formplugin", new Object[0]));
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(ORIGINAL_BILL,
                "orgid,invoicetype,salertaxno,iselepaper,totalamount,jqbh", new QFilter("id", "in", pks).toArray());
        if (bills.length == 0) {
            throw new KDBizException(ResManager.loadKDString("未查询到相关开票申请单", "BillHelper_12", "imc-sim-formplugin", new Object[0]));
        }
        // Totals are summed with their signs, so 100 and -30 give 70, and the sum is passed as a
        // plain string.
        BigDecimal confirmAmount = Arrays.stream(bills).map(b -> b.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Map<String, Object> params = new HashMap<>(8);
        params.put("pks", Arrays.asList(pks));
        // The org, invoice type, seller tax number, paper flag and device number are taken from
        // the first loaded bill only.
        params.put("orgid", DynamicObjectUtil.getDynamicObjectLongValue(bills[0].get("orgid")));
        params.put("invoicetype", bills[0].getString("invoicetype"));
        params.put("salertaxno", bills[0].getString("salertaxno"));
        params.put("iselepaper", bills[0].getString("iselepaper"));
        params.put("jqbh", bills[0].getString("jqbh"));
        params.put("confirmAmount", confirmAmount.toPlainString());
        params.put("issuetype", typeSet.isEmpty() ? "1" : String.valueOf(typeSet.iterator().next()));
        // Opens sim_operation_select_device with these params and the action key
        // btn_clickopeninvoice.
        ViewUtil.openDialog(plugin, params, "sim_operation_select_device", "btn_clickopeninvoice");
    }
}
