/*
 * Matches negative bill lines against a seller's blue invoices and records the results on match
 * bills. value reduces field values to comparable text, getExtJson stores them as JSON, and
 * sameFields compares a candidate row with that JSON. match loads candidates, drops claimed or
 * differing ones, and walks each negative line over every candidate line. It lowers the blue
 * line's remaining amounts in memory, so later lines of the same bill see only what is left.
 * createMinusBillByMatchBill prepares a re-match of a saved bill, and updateMatchBill writes
 * results back through createOriInvoice. saveCreateMatchBills and updateInvoiceOccupyStatus
 * persist bills, relations and occupancy.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.dto.minusbill.MatchBillRequest;
import kd.imc.sim.common.dto.minusbill.MatchInvoiceDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillItemDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 负数单据匹配原蓝票：按匹配配置（表头、明细须一致的字段）在销方的可红冲蓝票中找同税率明细，按可红冲金额冲抵
 */
public class MinusBillMatchHelper {

    /**
     * Line entry of the match bill; each line holds a subentryentity of matched blue lines.
     */
    private static final String ITEM = "sim_original_bill_item";

    /** 字段在单据（或明细）上的值，数值去掉尾零、基础资料取主键，用于比较 */
    public static JSONObject getExtJson(List<String> fields, DynamicObject row) {
        // A null field value is stored as "", so it matches another null or an empty string.
        JSONObject json = new JSONObject();
        for (String field : fields) {
            json.put(field, value(row, field));
        }
        return json;
    }

    static boolean sameFields(JSONObject ext, DynamicObject row) {
        // Every key in ext must match, so an empty ext matches any row. Both sides go through
        // value, so 13.00 on one side equals 13 on the other.
        return ext.entrySet().stream().allMatch(e -> value(row, e.getKey()).equals(e.getValue()));
    }

    static String value(DynamicObject row, String field) {
        Object value = row.get(field);
        if (value instanceof BigDecimal) {
            // stripTrailingZeros with toPlainString gives one text per number: 0.130 and 0.13 both
            // become 0.13, and 100 stays "100" instead of 1E+2.
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            // Reference fields compare by primary key.
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? "" : value.toString();
    }

    /** 合并单的单据编号（首张单据编号_M张数）对应的首张单据编号 */
    public static String getMergeBillNoFirst(String billNo) {
        // Strips only a trailing _M followed by digits: ABC_M3 gives ABC, while ABC_Mx or ABC_M3x
        // is returned unchanged.
        return billNo.replaceFirst("_M\\d+$", "");
    }

    /** 已匹配过的匹配单再匹配：只匹配各明细尚未匹配的金额、税额 */
    public MinusBillDTO createMinusBillByMatchBill(MinusBillMatchConfig config, DynamicObject matchBill) {
        // DTO lines are read by index, so minusBill.getItems() must hold at least as many entries
        // as the bill's line entry, in the same order.
        MinusBillDTO minusBill = DynamicObjectUtil.dynamicObject2Bean(MinusBillDTO.class, matchBill);
        minusBill.setHeadExtJson(getExtJson(config.getHeadField(), matchBill));
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        for (int i = 0; i < items.size(); i++) {
            MinusBillItemDTO minusItem = minusBill.getItems().get(i);
            minusItem.setItemExtJson(getExtJson(config.getItemField(), items.get(i)));
            // Already matched amounts are added back: a line of -100 with a sub-row of 60 becomes
            // -40, so match only looks for the remaining 40.
            for (DynamicObject sub : items.get(i).getDynamicObjectCollection("subentryentity")) {
                minusItem.setAmount(minusItem.getAmount().add(sub.getBigDecimal("oriitemamount")));
                minusItem.setTax(minusItem.getTax().add(sub.getBigDecimal("oriitemtax")));
            }
        }
        // Starts an empty set of invoiceId_lineId keys for this run.
        minusBill.setMatchInvoiceItems(new HashSet<>(16));
        return minusBill;
    }

    /**
     * 匹配蓝票：同销方、未占用（也未被本次其他单据占用）、可红冲的蓝票，表头字段一致；其明细同税率、明细字段一致、有可红冲金额。
     * 最近开具的蓝票优先，负数明细的金额冲完为止
     */
    public void match(MinusBillDTO minusBill) {
        // Candidates share the seller tax number, are blue, have a status in the normal list and
        // an occupystatus other than 1, and are loaded newest issuetime first.
        QFilter filter = new QFilter("salertaxno", "=", minusBill.getSalertaxno())
                .and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode())
                .and("invoicestatus", "in", InvoiceStatus.NormalStatusArray)
                .and("occupystatus", "!=", "1");
        List<DynamicObject> invoices = new ArrayList<>();
        for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray(), "issuetime desc")) {
            // Invoices already among this bill's match ids are skipped, as are those whose head
            // fields differ.
            if (!minusBill.getMatchInvoiceIds().contains(invoice.getPkValue()) && sameFields(minusBill.getHeadExtJson(), invoice)) {
                invoices.add(invoice);
            }
        }
        for (MinusBillItemDTO item : minusBill.getItems()) {
            // Bill lines are negative, and negating them gives positive amounts to consume: -100
            // becomes 100.
            BigDecimal restAmount = item.getAmount().negate();
            BigDecimal restTax = item.getTax().negate();
            for (DynamicObject invoice : invoices) {
                for (DynamicObject blueItem : invoice.getDynamicObjectCollection("items")) {
                    BigDecimal remain = blueItem.getBigDecimal("itemremainredamount");
                    // A blue line is skipped when nothing is left to match, when it has no
                    // remaining red amount, when its rowtype is "1", or when its rate text or line
                    // fields differ. Rates compare as stripped text, so 0.13 equals 0.130.
                    if (restAmount.signum() <= 0 || remain.signum() <= 0 || "1".equals(blueItem.getString("rowtype"))
                            || !value(blueItem, "taxrate").equals(new BigDecimal(item.getTaxRate()).stripTrailingZeros().toPlainString())
                            || !sameFields(item.getItemExtJson(), blueItem)) {
                        continue;
                    }
                    BigDecimal remainTax = blueItem.getBigDecimal("itemremainredtax");
                    // If the need covers the whole remainder, the blue line is taken whole, tax
                    // included; otherwise only restAmount is taken, with tax capped by restTax and
                    // the remaining tax. For a need of 100/13, a remainder of 60/7.8 is taken
                    // whole, leaving 40/5.2, while a remainder of 150/19.5 gives 100/13.
                    boolean all = restAmount.compareTo(remain) >= 0;
                    BigDecimal amount = all ? remain : restAmount;
                    BigDecimal tax = all ? remainTax : restTax.min(remainTax);
                    item.getInvoiceList().add(new MatchInvoiceDTO(invoice, blueItem, amount, tax));
                    minusBill.getMatchInvoiceItems().add(invoice.getPkValue() + "_" + blueItem.getPkValue());
                    // 同一蓝票明细可再被本单其他明细冲抵剩余部分
                    blueItem.set("itemremainredamount", remain.subtract(amount));
                    blueItem.set("itemremainredtax", remainTax.subtract(tax));
                    restAmount = restAmount.subtract(amount);
                    restTax = restTax.subtract(tax);
                }
            }
            // No amount left gives success; an amount left with an empty invoice list gives fail;
            // anything else gives part success.
            item.setMatchStatus(restAmount.signum() <= 0 ? MatchStatusEnum.MATCH_SUCCESS.getCode()
                    : item.getInvoiceList().isEmpty() ? MatchStatusEnum.MATCH_FAIL.getCode() : MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
    }

    /** 匹配单明细下新增一行匹配到的蓝票明细（未下推） */
    public DynamicObject createOriInvoice(DynamicObjectCollection oriInvoices, MatchInvoiceDTO matchInvoice, MinusBillItemDTO minusBillItem) {
        // Copies the blue invoice's and the blue line's identity and descriptive fields, and takes
        // the amount and tax from matchInvoice, not from the blue line.
        DynamicObject invoice = matchInvoice.getInvoice();
        DynamicObject blueItem = matchInvoice.getItem();
        DynamicObject sub = oriInvoices.addNew();
        sub.set("oriinvoiceid", invoice.getPkValue());
        sub.set("oriinvoicecode", invoice.getString("invoicecode"));
        sub.set("oriinvoiceno", invoice.getString("invoiceno"));
        sub.set("oriitemid", blueItem.getPkValue());
        sub.set("oriitemseq", blueItem.get("seq"));
        sub.set("oriitemgoodsname", blueItem.getString("goodsname"));
        sub.set("oriitemspecification", blueItem.getString("specification"));
        sub.set("oriitemunit", blueItem.getString("unit"));
        sub.set("oritaxrate", blueItem.get("taxrate"));
        sub.set("oriitemunitprice", blueItem.get("unitprice"));
        sub.set("oriitemtaxunitprice", blueItem.get("taxunitprice"));
        sub.set("oriitemamount", matchInvoice.getItemAmount());
        sub.set("oriitemtax", matchInvoice.getItemTax());
        // The blue line's unit price is used, or the negative line's price when that is null or
        // zero. With no usable price the quantity stays null; otherwise the matched amount and the
        // price go to calcNum.
        BigDecimal price = MathUtils.isNullOrZero(blueItem.getBigDecimal("unitprice")) ? minusBillItem.getUnitprice() : blueItem.getBigDecimal("unitprice");
        sub.set("oriitemnum", MathUtils.isNullOrZero(price) ? null : UnitPriceHelper.calcNum(matchInvoice.getItemAmount(), price));
        sub.set("pushstatus", "-1");
        return sub;
    }

    /** 已有匹配单再匹配后：追加新匹配到的蓝票明细，重算明细与整单的匹配状态、匹配金额 */
    public void updateMatchBill(MinusBillDTO minusBill, DynamicObject matchBill, Set<Long> oriInvoiceIdSet) {
        // Bill lines and minusBill lines are paired by index, as in createMinusBillByMatchBill.
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        Set<Object> invoiceIds = new HashSet<>();
        Set<String> statuses = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            MinusBillItemDTO minusItem = minusBill.getItems().get(i);
            DynamicObjectCollection subs = item.getDynamicObjectCollection("subentryentity");
            // New matches are appended before the totals, so the sums below cover both the earlier
            // sub-rows and the new ones. Each invoice id matched in this run also goes into the
            // caller's oriInvoiceIdSet.
            for (MatchInvoiceDTO matchInvoice : minusItem.getInvoiceList()) {
                createOriInvoice(subs, matchInvoice, minusItem);
                oriInvoiceIdSet.add(matchInvoice.getInvoiceid());
            }
            for (DynamicObject sub : subs) {
                matchAmount = matchAmount.add(sub.getBigDecimal("oriitemamount"));
                matchTax = matchTax.add(sub.getBigDecimal("oriitemtax"));
                invoiceIds.add(sub.get("oriinvoiceid"));
            }
            // A line keeps its run status when that is success or when it has no sub-rows. A line
            // that has sub-rows but is not fully matched becomes part success, even if this run
            // found nothing.
            String status = MatchStatusEnum.MATCH_SUCCESS.getCode().equals(minusItem.getMatchStatus()) || subs.isEmpty()
                    ? minusItem.getMatchStatus() : MatchStatusEnum.MATCH_PART_SUCCESS.getCode();
            item.set("itemmatchstatus", status);
            statuses.add(status);
        }
        // The head takes the single status shared by all lines; mixed statuses, or no lines at
        // all, give part success. One success line and one fail line therefore give part success.
        matchBill.set("matchstatus", statuses.size() == 1 ? statuses.iterator().next() : MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        // Matched sums are positive and are negated to the bill's sign: an amount of 60 and tax of
        // 7.8 give -60, -7.8 and a total of -67.8.
        matchBill.set("matchamount", matchAmount.negate());
        matchBill.set("matchtax", matchTax.negate());
        matchBill.set("matchtotalamount", matchAmount.add(matchTax).negate());
        // Counts the distinct blue invoices across all sub-rows.
        matchBill.set("matchinvoicenum", invoiceIds.size());
        matchBill.set("matchtime", new Date());
    }

    /** 保存新匹配单、单据与匹配单的关系，并把匹配结果写回单据 */
    public void saveCreateMatchBills(List<DynamicObject> createMatchBills, MatchBillRequest request, Map<Long, String> matchBillStatus) {
        // Match bills are saved first. Relations whose target is a key of matchBillStatus are
        // kept, one per source bill, so a later relation for the same source replaces an earlier
        // one.
        ImcSaveServiceHelper.save(createMatchBills);
        Map<Long, Long> billToMatchBill = new HashMap<>();
        for (BillRelationDTO relation : request.getRelations()) {
            if (matchBillStatus.containsKey(relation.getTbillid())) {
                billToMatchBill.put(relation.getSbillid(), relation.getTbillid());
            }
        }
        List<DynamicObject> relations = new ArrayList<>(billToMatchBill.size());
        for (Map.Entry<Long, Long> e : billToMatchBill.entrySet()) {
            DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            relation.set("sbillid", e.getKey());
            relation.set("tbillid", e.getValue());
            relations.add(relation);
        }
        ImcSaveServiceHelper.save(relations);
        // Only bills with a kept relation get a status, and the bills themselves are not saved
        // here.
        for (DynamicObject bill : request.getNoMatchOriginalBills()) {
            Long matchBillId = billToMatchBill.get(bill.getPkValue());
            if (matchBillId != null) {
                bill.set("matchstatus", matchBillStatus.get(matchBillId));
            }
        }
    }

    /** 发票（或红字确认单）的占用状态：1占用，0释放 */
    public void updateInvoiceOccupyStatus(Set<Long> ids, String occupyStatus, String entity) {
        // Loads only occupystatus for the given ids, sets the same value on each row and updates
        // all rows in one call.
        DynamicObject[] rows = BusinessDataServiceHelper.load(entity, "occupystatus", new QFilter("id", "in", ids).toArray());
        Arrays.stream(rows).forEach(row -> row.set("occupystatus", occupyStatus));
        ImcSaveServiceHelper.update(rows);
    }
}
