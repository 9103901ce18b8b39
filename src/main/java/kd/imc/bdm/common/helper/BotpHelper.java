/*
 * Uses the source-system, bill-source, completeness and close fields to decide how pushed
 * application bills may be edited, checked and closed. It also links voided or red-reversed
 * invoices back to bills whose receivable is confirmed. The lookup chain runs invoice ids through
 * the relation table (billIdsOfTargets) to source bill ids, then filters those to confirmed bills
 * (confirmedArBills); red documents first resolve their blue invoice by original number and code.
 * Red reversal takes two steps: cancelOrRedArInvoice builds a JSON parameter, and
 * writeOffArBillAndAddMark later parses its string form, calls the receivable write-off service,
 * then marks bills and documents.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 下推(BOTP)生成的开票申请单(sim_original_bill)与财务应收：
 * 来源系统systemsource（AR_FINARBILL 财务应收单，AR_BUSBILL 暂估应收单，XMY），单据来源billsource（3 下推），
 * 单据已完整billcomplete（0 不完整），确认应收状态confirmstate（1 已确认应收），关闭状态closestatus（1 已关闭）。
 * 开票申请单已确认应收时，作废、红冲其发票须冲销关联的财务应收单（应收服务 fi.ar.ArWriteOffService）
 */
public final class BotpHelper {

    /** 提示财务应收的参数名 */
    public static final String ArFiTipKEY = "arFiTip";

    private static final String AR_FINARBILL = "AR_FINARBILL";
    private static final String AR_BUSBILL = "AR_BUSBILL";
    private static final String XMY = "XMY";
    private static final String BOTP_BILL_SOURCE = "3";
    private static final String BILL_INV_RELATION = "sim_bill_inv_relation";
    private static final String ORIGINAL_BILL = "sim_original_bill";

    private BotpHelper() {
    }

    public static boolean isFromAr(Object systemSource) {
        // Uses String.equals on the raw object, so only String values can match; null or any other
        // type counts as not from receivables.
        return AR_FINARBILL.equals(systemSource) || AR_BUSBILL.equals(systemSource);
    }

    /**
     * 是否暂估应收下推
     */
    public static boolean isFromArZANGU(Object systemSource) {
        return AR_BUSBILL.equals(systemSource);
    }

    public static boolean isFromXMY(String systemSource) {
        return XMY.equals(systemSource);
    }

    /**
     * 来源系统是否经下推生成开票申请单
     */
    public static boolean isBotpSystemSource(String systemSource) {
        return isFromAr(systemSource) || isFromXMY(systemSource);
    }

    public static boolean isFromBotp(String billSource) {
        return BOTP_BILL_SOURCE.equals(billSource);
    }

    /**
     * 页面上的单据是否下推生成
     */
    public static boolean isBotpCreateBill(AbstractFormPlugin plugin) {
        return isFromBotp((String) plugin.getModel().getValue("billsource"));
    }

    /**
     * 单据是否不完整（不完整的单据可补充明细）
     */
    public static boolean isNotComplete(Object billComplete) {
        // A null, or any value other than "0" (including the empty string), counts as complete.
        // This makes isArBotpCompleteBill true for receivable bills whose flag is empty.
        return billComplete != null && "0".equals(billComplete.toString());
    }

    public static boolean isBillNotComplete(String billComplete) {
        return isNotComplete(billComplete);
    }

    /**
     * 应收下推的完整单据
     */
    public static boolean isArBotpCompleteBill(Object systemSource, Object billComplete) {
        return isFromAr(systemSource) && !isNotComplete(billComplete);
    }

    /**
     * 应收下推的单据修改时，金额、数量不可改
     */
    public static boolean isArEdit(Object systemSource, OperationStatus status) {
        // Every status other than ADDNEW counts as working on an existing bill.
        return isFromAr(systemSource) && OperationStatus.ADDNEW != status;
    }

    /**
     * 保存时是否强校验完整单据（配置 sim_original_bill.force_goods_match 为0时不校验）
     */
    public static boolean isForceGoodsMatch() {
        // Any value other than an exact "0", including an unset one, keeps the check on.
        return !"0".equals(ImcConfigUtil.getValue(ORIGINAL_BILL, "force_goods_match"));
    }

    /**
     * 下推的单据是否只在提交时校验金额（配置 sim_original_bill.only_submit_check 为1）
     */
    public static boolean onlySubmitCheck(DynamicObject bill) {
        // Needs both a pushed bill (billsource 3) and the config flag; a manual bill never
        // qualifies, whatever the config says.
        return isFromBotp(bill.getString("billsource")) && "1".equals(ImcConfigUtil.getValue(ORIGINAL_BILL, "only_submit_check"));
    }

    /**
     * 应收下推的单据已关闭时不能保存；billStatusMap 缓存本批单据在库中的关闭状态
     */
    public static HashMap<Object, String> checkCloseStatusClosed(DynamicObject[] bills, HashMap<Object, String> billStatusMap,
            DynamicObject bill) {
        // Callers pass the map returned by the previous call back in. The close states of the
        // whole batch are therefore loaded in one query on the first bill and reused afterwards.
        HashMap<Object, String> statusMap = billStatusMap;
        if (statusMap == null) {
            statusMap = new HashMap<>(bills.length);
            // Ids come from every bill in the batch. Bills not yet in the database get no entry
            // and so are treated as open.
            Object[] ids = Arrays.stream(bills).map(DataEntityBase::getPkValue).toArray();
            for (DynamicObject stored : BusinessDataServiceHelper.load(ORIGINAL_BILL, "closestatus",
                    new QFilter("id", "in", ids).toArray())) {
                statusMap.put(stored.getPkValue(), stored.getString("closestatus"));
            }
        }
        // Throws at the first closed bill and names its bill number.
        if ("1".equals(statusMap.get(bill.getPkValue()))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s已关闭，不能保存", "BotpHelper_0",
                    "imc-bdm-common", new Object[0]), bill.getString("billno")));
        }
        return statusMap;
    }

    /**
     * 关闭单据
     */
    public static void closeBills(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            // Only the close flag changes; all the objects are then written back in one update.
            bill.set("closestatus", "1");
        }
        SaveServiceHelper.update(bills);
    }

    /**
     * 历史单据补全：应收下推且未标记完整性的单据视为不完整单据（可关闭）
     */
    public static void dealHistoryData() {
        // Picks receivable-pushed bills whose completeness flag is still the empty string and
        // marks them "0", so isNotComplete then reports them as incomplete. The update is skipped
        // when nothing matches.
        DynamicObject[] bills = BusinessDataServiceHelper.load(ORIGINAL_BILL, "systemsource,billcomplete",
                new QFilter("systemsource", "in", new String[]{AR_FINARBILL, AR_BUSBILL}).and("billcomplete", "=", "").toArray());
        for (DynamicObject bill : bills) {
            bill.set("billcomplete", "0");
        }
        if (bills.length > 0) {
            SaveServiceHelper.update(bills);
        }
    }

    /**
     * 明细的待下推应收数量、金额、税额取明细的数量、金额、税额
     */
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // Sets the values on the given objects only; nothing is saved here, so the
                // caller's later save persists them.
                item.set("unpushnum", item.getBigDecimal("num"));
                item.set("unpushamount", item.getBigDecimal("amount"));
                item.set("unpushtax", item.getBigDecimal("tax"));
            }
        }
    }

    /**
     * 作废发票的提示
     */
    public static String getArFiTip() {
        return ResManager.loadKDString("发票关联的开票申请单已确认应收，请到应收系统处理对应的财务应收单", "BotpHelper_1",
                "imc-bdm-common", new Object[0]);
    }

    /**
     * 红冲发票的提示
     */
    public static String getRedFiTip() {
        return ResManager.loadKDString("红冲的蓝票关联的开票申请单已确认应收，请到应收系统处理红字应收", "BotpHelper_2",
                "imc-bdm-common", new Object[0]);
    }

    /**
     * 开票申请单中有已确认应收的
     */
    public static boolean isArNeedShowTip(Collection<?> billPks) {
        return !confirmedArBills(billPks).isEmpty();
    }

    /**
     * 作废的发票中有关联已确认应收的开票申请单的
     */
    public static boolean needCancelShowArTip(DynamicObject[] invoices) {
        // Goes from the invoices to relation rows to source bill ids, then keeps the confirmed
        // ones. Any bill left means the tip is shown.
        return !confirmedArBills(billIdsOfTargets(pks(invoices))).isEmpty();
    }

    /**
     * 红票所红冲的蓝票关联了已确认应收的开票申请单
     */
    public static boolean isRedNeedShowArTip(DynamicObject redInvoice) {
        return isRedConfirmOrInfoNeedShowArTip(redInvoice);
    }

    /**
     * 红字确认单、红字信息表（或红票）对应的蓝票关联了已确认应收的开票申请单
     */
    public static boolean isRedConfirmOrInfoNeedShowArTip(DynamicObject redDoc) {
        // No original invoice number, or no blue invoice found, means no tip.
        DynamicObject blue = blueInvoiceOf(redDoc);
        return blue != null && !confirmedArBills(billIdsOfTargets(Arrays.asList(blue.getPkValue()))).isEmpty();
    }

    public static boolean isRedConfirmOrInfoNeedShowArTips(DynamicObject[] redDocs) {
        // True as soon as any document resolves to a blue invoice tied to a confirmed bill.
        return Arrays.stream(redDocs).anyMatch(BotpHelper::isRedConfirmOrInfoNeedShowArTip);
    }

    /**
     * 红冲前找出须冲销应收的开票申请单：{type, docPks, billPks, billPksSize}
     *
     * @param docs 普票红冲时为蓝票，按信息表、确认单红冲时为红字信息表、红字确认单
     */
    public static JSONObject cancelOrRedArInvoice(DynamicObject[] docs, CancelRedEum type) {
        List<Object> blueIds = new ArrayList<>();
        for (DynamicObject doc : docs) {
            // For a plain red reversal the documents are the blue invoices themselves. Otherwise
            // each red document is resolved to its blue invoice and skipped if none is found,
            // although it still stays in docPks.
            if (CancelRedEum.ISSUE_RED_NORMAL == type) {
                blueIds.add(doc.getPkValue());
            } else {
                DynamicObject blue = blueInvoiceOf(doc);
                if (blue != null) {
                    blueIds.add(blue.getPkValue());
                }
            }
        }
        // Confirmed source bills of all the collected blue invoices, without duplicates because
        // billIdsOfTargets collects them in a set.
        List<Object> billPks = confirmedArBills(billIdsOfTargets(blueIds));
        JSONObject param = new JSONObject();
        param.put("type", type.getCode());
        param.put("docPks", pks(docs));
        param.put("billPks", billPks);
        // For example, two red documents whose blue invoices trace to bills 11 and 12, of which
        // only 12 is confirmed, give billPks [12] and billPksSize 1.
        param.put("billPksSize", billPks.size());
        return param;
    }

    /**
     * 冲销开票申请单关联的财务应收单，并在红冲的单据上标记已冲销应收(cancelredlable)
     *
     * @param paramStr cancelOrRedArInvoice 的结果
     * @param entity 红冲的单据（蓝票、红字信息表、红字确认单）的实体
     */
    public static void writeOffArBillAndAddMark(String paramStr, String entity) {
        JSONObject param = JSON.parseObject(paramStr);
        JSONArray billPks = param.getJSONArray("billPks");
        // No confirmed bills means no write-off and no mark on any document.
        if (billPks == null || billPks.isEmpty()) {
            return;
        }
        // The write-off runs before marking, so a failed service call throws and leaves every
        // document unmarked.
        writeOff(billPks);
        DynamicObject[] docs = BusinessDataServiceHelper.load(param.getJSONArray("docPks").toArray(),
                EntityMetadataCache.getDataEntityType(entity));
        // Every document in docPks gets the mark, not only those whose blue invoice led to a
        // confirmed bill.
        for (DynamicObject doc : docs) {
            doc.set("cancelredlable", "1");
        }
        SaveServiceHelper.update(docs);
    }

    /**
     * 手工冲销所选开票申请单关联的财务应收单
     */
    public static void manualWriteOffArBill(Set<Object> billPks) {
        // Unconfirmed ids in the selection are dropped silently; only a selection with no
        // confirmed bill throws.
        List<Object> confirmed = confirmedArBills(billPks);
        if (confirmed.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("所选单据没有已确认应收的单据", "BotpHelper_3", "imc-bdm-common", new Object[0]));
        }
        writeOff(confirmed);
    }

    /**
     * 单张红冲已确认应收的开票申请单的发票时，须全额红冲
     *
     * @param itemArs 开具的明细（json数组，含amount）
     */
    public static void checkSingleIssuePartRed(AbstractFormPlugin plugin, String itemArs) {
        // The blue invoice id comes from the form's custom parameter redInvoiceFid. With no id, no
        // items, or no confirmed bill behind it, no check is done.
        Object blueId = plugin.getView().getFormShowParameter().getCustomParam("redInvoiceFid");
        if (blueId == null || StringUtils.isBlank(itemArs)
                || confirmedArBills(billIdsOfTargets(Arrays.asList(blueId))).isEmpty()) {
            return;
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueId, "sim_vatinvoice", "invoiceamount");
        BigDecimal redAmount = BigDecimal.ZERO;
        JSONArray items = JSON.parseArray(itemArs);
        for (int i = 0; i < items.size(); i++) {
            BigDecimal amount = items.getJSONObject(i).getBigDecimal("amount");
            // A missing amount counts as zero.
            redAmount = redAmount.add(amount == null ? BigDecimal.ZERO : amount);
        }
        // Compares absolute totals with compareTo, so sign and scale do not matter. For example,
        // blue 1000.00 with red lines -600 and -400 passes, while -600 alone throws. A blue
        // invoice that cannot be loaded skips the check.
        if (blue != null && redAmount.abs().compareTo(blue.getBigDecimal("invoiceamount").abs()) != 0) {
            throw new KDBizException(ResManager.loadKDString("蓝票关联的开票申请单已确认应收，只能全额红冲", "BotpHelper_4",
                    "imc-bdm-common", new Object[0]));
        }
    }

    private static void writeOff(List<Object> billPks) {
        Object result = DispatchServiceHelper.invokeBizService("fi", "ar", "ArWriteOffService", "writeOff", billPks);
        // Only a Map result is inspected. A Map whose success entry is not Boolean.TRUE aborts
        // with its errMsg before any bill is flagged.
        if (result instanceof Map && !Boolean.TRUE.equals(((Map<?, ?>) result).get("success"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("冲销财务应收单失败：%s", "BotpHelper_5",
                    "imc-bdm-common", new Object[0]), ((Map<?, ?>) result).get("errMsg")));
        }
        // After the call passes, each written-off bill gets writeoffstatus "1" in one update.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billPks.toArray(), EntityMetadataCache.getDataEntityType(ORIGINAL_BILL));
        for (DynamicObject bill : bills) {
            bill.set("writeoffstatus", "1");
        }
        SaveServiceHelper.update(bills);
    }

    private static DynamicObject blueInvoiceOf(DynamicObject redDoc) {
        String blueNo = redDoc.getString("originalinvoiceno");
        if (StringUtils.isBlank(blueNo)) {
            return null;
        }
        QFilter filter = new QFilter("invoiceno", "=", blueNo);
        // The code is added to the filter only when present, so a red document that has only a
        // number matches on invoiceno alone.
        if (StringUtils.isNotBlank(redDoc.getString("originalinvoicecode"))) {
            filter.and("invoicecode", "=", redDoc.getString("originalinvoicecode"));
        }
        return BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicecode,invoiceno", filter.toArray());
    }

    private static List<Object> billIdsOfTargets(Collection<?> targetIds) {
        Set<Object> billIds = new HashSet<>();
        // Empty input skips the query and yields an empty list. Relation rows flagged Y as deleted
        // are ignored, and the set drops duplicates when one bill links to several invoices.
        if (!targetIds.isEmpty()) {
            for (DynamicObject relation : BusinessDataServiceHelper.load(BILL_INV_RELATION, "sbillid,tbillid",
                    new QFilter("tbillid", "in", targetIds).and("isdelete", "!=", "Y").toArray())) {
                billIds.add(relation.get("sbillid"));
            }
        }
        return new ArrayList<>(billIds);
    }

    private static List<Object> confirmedArBills(Collection<?> billIds) {
        List<Object> confirmed = new ArrayList<>();
        // Empty input returns an empty list without querying; otherwise only ids whose bill has
        // confirmstate 1 are kept.
        if (!billIds.isEmpty()) {
            for (DynamicObject bill : BusinessDataServiceHelper.load(ORIGINAL_BILL, "confirmstate",
                    new QFilter("id", "in", billIds).and("confirmstate", "=", "1").toArray())) {
                confirmed.add(bill.getPkValue());
            }
        }
        return confirmed;
    }

    private static List<Object> pks(DynamicObject[] docs) {
        // Keeps the input order of the documents.
        List<Object> pks = new ArrayList<>(docs.length);
        for (DynamicObject doc : docs) {
            pks.add(doc.getPkValue());
        }
        return pks;
    }
}
