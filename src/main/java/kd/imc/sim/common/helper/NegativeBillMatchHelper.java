/*
 * Keeps negative-bill match records in step with red info tables and red confirmation forms.
 * changePushStatus recounts how many sub-entries of a match bill are done. getMatchBillByTBillId
 * and writeInfoCode2MatchBill both go through sim_match_inv_relation from red document ids to
 * match bills. The latter stamps the info code on sub-entries of the same blue invoice and saves.
 * The static status method only sets the field, while the other two need an instance.
 */
package kd.imc.sim.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import org.apache.commons.lang3.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 负数单据匹配单（sim_match_bill）：匹配明细（subentryentity 蓝票明细、confirmsubentryentity 红字确认单）的推送状态，
 * 与红字信息表、红字确认单的关系（sim_match_inv_relation：sbillid 匹配单，tbillid 红字信息表或确认单）
 */
public class NegativeBillMatchHelper {

    static final String MATCH_BILL = "sim_match_bill";
    static final String MATCH_INV_RELATION = "sim_match_inv_relation";

    /** 匹配单推送状态：未推送、部分推送、全部推送 */
    static final String PUSH_NONE = "0";
    static final String PUSH_PART = "1";
    static final String PUSH_ALL = "2";

    /**
     * 按匹配明细重算匹配单的下推状态 pushdownstatus（蓝票明细 pushstatus=1 为已下推，红字确认单明细 confirmissuestatus=0 为已开具）
     */
    public static void changePushStatus(DynamicObject matchBill) {
        int total = 0;
        int pushed = 0;
        // Both sub-entry kinds count toward one total. Blue sub-entries are done with pushstatus
        // 1, and confirmation sub-entries with confirmissuestatus 0.
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            for (DynamicObject sub : item.getDynamicObjectCollection("subentryentity")) {
                total++;
                if ("1".equals(sub.getString("pushstatus"))) {
                    pushed++;
                }
            }
            for (DynamicObject sub : item.getDynamicObjectCollection("confirmsubentryentity")) {
                total++;
                if ("0".equals(sub.getString("confirmissuestatus"))) {
                    pushed++;
                }
            }
        }
        String status;
        // Four sub-entries with one done give PUSH_PART. A bill with no sub-entries has pushed 0,
        // so it gets PUSH_NONE.
        if (pushed == 0) {
            status = PUSH_NONE;
        } else if (pushed == total) {
            status = PUSH_ALL;
        } else {
            status = PUSH_PART;
        }
        // Set in memory only; the caller must save.
        matchBill.set("pushdownstatus", status);
    }

    /**
     * 与这些红字信息表（或红字确认单）相关的匹配单
     */
    public DynamicObject[] getMatchBillByTBillId(List<Object> tBillIds) {
        // Empty input returns an empty array without querying.
        if (tBillIds == null || tBillIds.isEmpty()) {
            return new DynamicObject[0];
        }
        // distinct removes match bills reached through several red docs.
        Object[] matchBillIds = Arrays.stream(BusinessDataServiceHelper.load(MATCH_INV_RELATION, "sbillid,tbillid",
                new QFilter("tbillid", "in", tBillIds).toArray())).map(r -> r.get("sbillid")).distinct().toArray();
        if (matchBillIds.length == 0) {
            return new DynamicObject[0];
        }
        // Full entity load so callers can edit entries and save.
        return BusinessDataServiceHelper.load(matchBillIds, EntityMetadataCache.getDataEntityType(MATCH_BILL));
    }

    /**
     * 红字信息表上传成功（或红字确认单上传成功）后，把信息表编号（确认单编号）写到相关匹配单中同一蓝票的匹配明细上
     */
    public void writeInfoCode2MatchBill(List<DynamicObject> redDocs) {
        if (redDocs == null || redDocs.isEmpty()) {
            return;
        }
        // Index by pk; a repeated pk keeps the last doc.
        Map<Object, DynamicObject> redDocById = new HashMap<>(redDocs.size());
        for (DynamicObject redDoc : redDocs) {
            redDocById.put(redDoc.getPkValue(), redDoc);
        }
        DynamicObject[] relations = BusinessDataServiceHelper.load(MATCH_INV_RELATION, "sbillid,tbillid",
                new QFilter("tbillid", "in", new ArrayList<>(redDocById.keySet())).toArray());
        if (relations.length == 0) {
            return;
        }
        Map<Object, List<DynamicObject>> docsByMatchBill = new HashMap<>(relations.length);
        for (DynamicObject relation : relations) {
            DynamicObject redDoc = redDocById.get(relation.get("tbillid"));
            // Relation rows whose tbillid is not among the given docs are ignored.
            if (redDoc != null) {
                docsByMatchBill.computeIfAbsent(relation.get("sbillid"), k -> new ArrayList<>()).add(redDoc);
            }
        }
        DynamicObject[] matchBills = BusinessDataServiceHelper.load(docsByMatchBill.keySet().toArray(),
                EntityMetadataCache.getDataEntityType(MATCH_BILL));
        for (DynamicObject matchBill : matchBills) {
            // Each loaded match bill gets the red docs grouped under its id.
            for (DynamicObject redDoc : docsByMatchBill.get(matchBill.getPkValue())) {
                // Uses infocode when it is not blank, else the document number.
                String infoCode = StringUtils.isNotBlank(redDoc.getString("infocode")) ? redDoc.getString("infocode")
                        : redDoc.getString("number");
                writeInfoCode(matchBill, redDoc.getString("originalinvoicecode"), redDoc.getString("originalinvoiceno"), infoCode);
            }
        }
        // One save for all changed match bills.
        ImcSaveServiceHelper.save(matchBills);
    }

    private static void writeInfoCode(DynamicObject matchBill, String invoiceCode, String invoiceNo, String infoCode) {
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObjectCollection subs = item.getDynamicObjectCollection("subentryentity");
            for (DynamicObject sub : subs) {
                // Invoice code is compared after trimming, with null treated as empty, while
                // invoice number must match exactly. Every matching blue sub-entry across all
                // items is stamped; confirmation sub-entries are not touched.
                if (StringUtils.equals(StringUtils.trimToEmpty(invoiceCode), StringUtils.trimToEmpty(sub.getString("oriinvoicecode")))
                        && StringUtils.equals(invoiceNo, sub.getString("oriinvoiceno"))) {
                    sub.set("infocode", infoCode);
                }
            }
        }
    }
}
