/*
 * Matches negative bills against red confirmation bills, one whole confirmation at a time. use()
 * first finds a bill line for every confirmation line: same tax rate, matching configured fields,
 * and enough unmatched negative amount to absorb it. Only then does it record the lines as new
 * results in the DTO, whose item list is index-aligned with the bill's item rows. A line's
 * unmatched amount is its amount minus the confirmation lines already stored under it and the
 * results added in this run, so each accepted confirmation shrinks what later ones can take.
 * updateMatchBillFromMatchDTO then writes the new results into the match bill and recomputes
 * statuses and totals.
 */
package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillItemDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResponse;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResultDTO;
import kd.imc.sim.formplugin.bill.matchbill.BillMatchDetailPlugin;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

/**
 * 负数单据（合并单）或匹配单匹配数电红字确认单：确认单整张使用，其每行明细须落在单据同税率（及红冲规则的明细字段一致）、
 * 尚未匹配的明细金额内；匹配结果记在匹配单明细的 confirmsubentryentity
 */
public class RedConfirmMatchHelper {

    private static final String ITEM = "sim_original_bill_item";
    /**
     * Sub-entry under each item row that holds the confirmation lines matched to it.
     */
    private static final String CONFIRM_SUB = "confirmsubentryentity";

    /** 同销方、购方、数电票种，已确认（无需确认或购销双方已确认）且未占用的红字确认单，能整张对上的依次使用 */
    public MatchRedConfirmResponse matchRedConfirmBillFromOriginalBillOrMatchBill(DynamicObject bill, DynamicObject matchConfig) {
        // The invoice type is mapped to the fully digital normal or special code, so other normal
        // types still find digital confirmations; occupied confirmations (occupystatus "1") are
        // excluded.
        QFilter filter = new QFilter("salertaxno", "=", bill.getString("salertaxno"))
                .and("buyertaxno", "=", bill.getString("buyertaxno"))
                .and("invoicetype", "=", allEInvoiceType(bill.getString("invoicetype")))
                .and("confirmstatus", "in", new String[]{RedConfirmStatusEnum.NO_CONFIRM.getBillCode(), RedConfirmStatusEnum.ALL_CONFIRM.getBillCode()})
                .and("occupystatus", "!=", "1");
        MatchRedConfirmBillDTO dto = newResult(bill);
        List<String> itemFields = itemFields(matchConfig);
        // Candidates are tried in load order, and a fitting confirmation is recorded before the
        // next is tried, so earlier confirmations can leave too little room for later ones.
        for (DynamicObject redConfirm : BusinessDataServiceHelper.load("sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill"), filter.toArray())) {
            use(bill, dto, redConfirm, itemFields);
        }
        // The status reflects what remains unmatched after every candidate has been tried.
        dto.setMatchStatusCode(matchStatus(bill, dto));
        return new MatchRedConfirmResponse(dto);
    }

    /** 手工为匹配单选择的红字确认单：须未占用、同购方，且能整张对上匹配单尚未匹配的明细 */
    public CheckRedConfirmDTO checkRedConfirmCanUsedByMatchBill(DynamicObject matchBill, DynamicObject redConfirm) {
        String number = redConfirm.getString("number");
        // Checks run in this order: occupation, then buyer tax number, then the full line fit.
        // Each failure returns only a message and no result.
        if ("1".equals(redConfirm.getString("occupystatus"))) {
            return new CheckRedConfirmDTO(String.format(ResManager.loadKDString("红字确认单%s已被占用", "RedConfirmMatchHelper_0",
                    "imc-sim-formplugin", new Object[0]), number), null);
        }
        if (!matchBill.getString("buyertaxno").equals(redConfirm.getString("buyertaxno"))) {
            return new CheckRedConfirmDTO(String.format(ResManager.loadKDString("红字确认单%s的购方税号与匹配单不一致", "RedConfirmMatchHelper_1",
                    "imc-sim-formplugin", new Object[0]), number), null);
        }
        MatchRedConfirmBillDTO dto = newResult(matchBill);
        // The match configuration stored on the match bill supplies the item fields; a null
        // configuration gives an empty field list.
        if (!use(matchBill, dto, redConfirm, itemFields(matchBill.getDynamicObject("matchconfig")))) {
            return new CheckRedConfirmDTO(String.format(ResManager.loadKDString("红字确认单%s的明细与匹配单未匹配的明细对不上（税率、金额）",
                    "RedConfirmMatchHelper_2", "imc-sim-formplugin", new Object[0]), number), null);
        }
        // Status is computed before stored confirmations are copied into the DTO. rest() already
        // subtracts the stored sub-entry rows, so adding their copies first would count them
        // twice.
        dto.setMatchStatusCode(matchStatus(matchBill, dto));
        addMatchedConfirms(matchBill, dto);
        return new CheckRedConfirmDTO(null, dto);
    }

    /** 匹配单已记入的确认单明细也放入结果（非新匹配），结果含匹配单的全部确认单 */
    private static void addMatchedConfirms(DynamicObject matchBill, MatchRedConfirmBillDTO dto) {
        // Index i pairs each item row with the DTO item that newResult created for it in the same
        // row order.
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        for (int i = 0; i < items.size(); i++) {
            for (DynamicObject sub : items.get(i).getDynamicObjectCollection(CONFIRM_SUB)) {
                // Each stored sub-entry row reloads its confirmation bill and finds the line by
                // id; rows whose bill or line cannot be found are left out of the result.
                DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle(sub.getLong("redconfirmpk"), "sim_red_confirm_bill");
                DynamicObject confirmItem = redConfirm == null ? null : redConfirm.getDynamicObjectCollection("items").stream()
                        .filter(row -> row.getLong("id") == sub.getLong("redconfirmitempk")).findFirst().orElse(null);
                if (confirmItem != null) {
                    // These results are flagged as not new, so updateMatchBillFromMatchDTO does
                    // not store them again.
                    dto.getItems().get(i).getMatchResult().add(new MatchRedConfirmResultDTO(redConfirm, confirmItem,
                            sub.getBigDecimal("confirmoriitemamount"), sub.getBigDecimal("confirmoriitemtax"),
                            sub.getBigDecimal("confirmoriitemnum"), false));
                }
            }
        }
    }

    /** 由合并单新建匹配红字确认单的匹配单 */
    public DynamicObject createMatchBillFromOriginalBill(DynamicObject mergeBill, MatchRedConfirmBillDTO dto) {
        DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
        // The match bill starts as a copy of the merge bill, then gets its own bill number,
        // status, creator and applied totals.
        DynamicObjectUtil.copyDynamicObject(mergeBill, matchBill, true, true, true);
        matchBill.set("billno", MinusBillMatchHelper.getMergeBillNoFirst(mergeBill.getString("billno")));
        matchBill.set("billstatus", BillStatusEnum.AUDIT_SUCCESS.getCode());
        // The creator is the current user; the id string is parsed to a long, which throws if it
        // is not numeric.
        matchBill.set("creator", Long.parseLong(RequestContext.get().getUserId()));
        matchBill.set("org", mergeBill.get("orgid"));
        // Applied amount, tax and total come from the merge bill's invoice amount, total tax and
        // total amount; status() later compares the matched sums against applyamount and applytax.
        matchBill.set("applyamount", mergeBill.get("invoiceamount"));
        matchBill.set("applytax", mergeBill.get("totaltax"));
        matchBill.set("applytotalamount", mergeBill.get("totalamount"));
        matchBill.set("matchtype", "1");
        matchBill.set("matchbatch", BillMatchDetailPlugin.createMatchBatch());
        matchBill.set("pushdownstatus", "0");
        // Writes the match results, so the new bill carries its sub-entry rows and statuses from
        // the start.
        updateMatchBillFromMatchDTO(matchBill, dto);
        return matchBill;
    }

    /** 匹配结果中新匹配到的确认单明细记入匹配单，重算明细与整单的匹配状态、匹配金额、确认单张数 */
    public void updateMatchBillFromMatchDTO(DynamicObject matchBill, MatchRedConfirmBillDTO dto) {
        DynamicObjectCollection items = matchBill.getDynamicObjectCollection(ITEM);
        BigDecimal matchAmount = BigDecimal.ZERO;
        BigDecimal matchTax = BigDecimal.ZERO;
        Set<String> infoCodes = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            DynamicObjectCollection subs = item.getDynamicObjectCollection(CONFIRM_SUB);
            // Only new results become sub-entry rows; results copied from stored rows are skipped.
            for (MatchRedConfirmResultDTO result : dto.getItems().get(i).getMatchResult()) {
                if (result.isNewMatchInfo()) {
                    addConfirmSub(subs, result);
                }
            }
            // Totals are summed over all sub-entry rows, old and new, so they cover everything
            // matched to the line so far.
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal tax = BigDecimal.ZERO;
            for (DynamicObject sub : subs) {
                amount = amount.add(sub.getBigDecimal("confirmoriitemamount"));
                tax = tax.add(sub.getBigDecimal("confirmoriitemtax"));
                // Info codes from all lines go into one set, so a confirmation spread over several
                // lines counts once in matchinvoicenum.
                infoCodes.add(sub.getString("confirminfocode"));
            }
            item.set("itemmatchstatus", status(item.getBigDecimal("amount"), item.getBigDecimal("tax"), amount, tax));
            matchAmount = matchAmount.add(amount);
            matchTax = matchTax.add(tax);
        }
        matchBill.set("matchstatus", status(matchBill.getBigDecimal("applyamount"), matchBill.getBigDecimal("applytax"), matchAmount, matchTax));
        matchBill.set("matchamount", matchAmount);
        matchBill.set("matchtax", matchTax);
        matchBill.set("matchtotalamount", matchAmount.add(matchTax));
        matchBill.set("matchinvoicenum", infoCodes.size());
        matchBill.set("matchtime", new Date());
    }

    /**
     * Copies the result's confirmation details into a new sub-entry row, including the bill and
     * line keys that addMatchedConfirms later uses to reload them.
     */
    private static void addConfirmSub(DynamicObjectCollection subs, MatchRedConfirmResultDTO result) {
        DynamicObject sub = subs.addNew();
        sub.set("confirminfocode", result.getInfocode());
        sub.set("confirmoriinvoicecode", result.getBlueInvoiceCode());
        sub.set("confirmoriinvoiceno", result.getBlueInvoiceNo());
        sub.set("confirmoriitemseq", result.getConfirmOriItemSeq());
        sub.set("confirmoriitemamount", result.getOriItemAmount());
        sub.set("confirmoriitemtax", result.getOriItemTax());
        sub.set("confirmoritaxrate", result.getOriTaxRate());
        sub.set("confirmoriitemnum", result.getOriItemNum());
        sub.set("confirmoriitemunitprice", result.getOriItemUnitprice());
        sub.set("confiroriitemtaxunitprice", result.getOriItemTaxUnitprice());
        sub.set("confirmoriitemgoodsname", result.getOriitemGoodsName());
        sub.set("conforiitemspecification", result.getOriItemSpecification());
        sub.set("confirmoriitemunit", result.getOriItemUnit());
        sub.set("redconfirmpk", result.getRedConfirmPk());
        sub.set("redconfirmitempk", result.getRedConfirmItemPk());
        sub.set("confirmissuestatus", "2");
    }

    private static String status(BigDecimal amount, BigDecimal tax, BigDecimal matchAmount, BigDecimal matchTax) {
        // compareTo makes -100 and -100.00 equal. With applied -100 and -13: matched -100 and -13
        // gives success, matched -60 and -7.80 gives partial success, and nothing matched gives
        // failure.
        if (amount.compareTo(matchAmount) == 0 && tax.compareTo(matchTax) == 0) {
            return MatchStatusEnum.MATCH_SUCCESS.getCode();
        }
        // A negative matched amount means something was matched; zero or positive is treated as
        // failure.
        return matchAmount.signum() < 0 ? MatchStatusEnum.MATCH_PART_SUCCESS.getCode() : MatchStatusEnum.MATCH_FAIL.getCode();
    }

    private static String allEInvoiceType(String invoiceType) {
        // Normal types and the fully digital normal type map to the fully digital normal code;
        // every other type maps to fully digital special.
        return InvoiceUtils.isNormalInvoice(invoiceType) || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)
                ? InvoiceType.ALL_E_NORMAL.getTypeCode() : InvoiceType.ALL_E_SPECIAL.getTypeCode();
    }

    private static List<String> itemFields(DynamicObject matchConfig) {
        // A null configuration yields an empty list instead of building a configuration.
        return matchConfig == null ? Collections.emptyList() : AutoBillMatchTask.buildMatchConfigByDynamicObject(matchConfig).getItemField();
    }

    private static MatchRedConfirmBillDTO newResult(DynamicObject bill) {
        MatchRedConfirmBillDTO dto = new MatchRedConfirmBillDTO();
        for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
            // Creates one DTO item per bill item row in row order; the other methods rely on this
            // index alignment.
            dto.getItems().add(new MatchRedConfirmBillItemDTO((Long) item.getPkValue()));
        }
        return dto;
    }

    /** 明细尚未匹配的金额（负数）：扣除已记入的确认单明细和本次匹配结果 */
    private static BigDecimal rest(DynamicObject item, MatchRedConfirmBillItemDTO itemDto) {
        // Amounts are negative. Example: an amount of -100, a stored row of -30 and a result of
        // -50 leave -20 unmatched; 0 means the line is fully matched.
        BigDecimal rest = item.getBigDecimal("amount");
        for (DynamicObject sub : item.getDynamicObjectCollection(CONFIRM_SUB)) {
            rest = rest.subtract(sub.getBigDecimal("confirmoriitemamount"));
        }
        for (MatchRedConfirmResultDTO result : itemDto.getMatchResult()) {
            rest = rest.subtract(result.getOriItemAmount());
        }
        return rest;
    }

    /** 确认单的每行明细都能落在单据某行明细未匹配的金额内时，整张记入匹配结果 */
    private static boolean use(DynamicObject bill, MatchRedConfirmBillDTO dto, DynamicObject redConfirm, List<String> itemFields) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        // Working copies of the unmatched amounts, so planned lines reduce them without touching
        // the DTO until the whole confirmation fits.
        BigDecimal[] rests = new BigDecimal[items.size()];
        for (int i = 0; i < items.size(); i++) {
            rests[i] = rest(items.get(i), dto.getItems().get(i));
        }
        List<Object[]> plan = new ArrayList<>();
        for (DynamicObject confirmItem : redConfirm.getDynamicObjectCollection("items")) {
            BigDecimal amount = confirmItem.getBigDecimal("amount");
            int found = -1;
            for (int i = 0; i < items.size() && found < 0; i++) {
                // A line fits a row when both are negative and the line is no larger in size: -30
                // fits a rest of -100 because -30 ≥ -100, but -120 does not. Tax rates must also
                // be equal and the configured item fields must agree. The first fitting row is
                // taken, with no search for a better arrangement.
                if (rests[i].signum() < 0 && amount.signum() < 0 && amount.compareTo(rests[i]) >= 0
                        && MinusBillMatchHelper.value(items.get(i), "taxrate").equals(MinusBillMatchHelper.value(confirmItem, "taxrate"))
                        && MinusBillMatchHelper.sameFields(MinusBillMatchHelper.getExtJson(itemFields, items.get(i)), confirmItem)) {
                    found = i;
                }
            }
            // One line without a place rejects the whole confirmation, and nothing has been added
            // to the DTO yet.
            if (found < 0) {
                return false;
            }
            // Example: a rest of -100 minus a line of -30 leaves -70 for the next line of the same
            // confirmation.
            rests[found] = rests[found].subtract(amount);
            plan.add(new Object[]{found, confirmItem});
        }
        // Results are written only after every line has found a row, which keeps matching
        // all-or-nothing.
        for (Object[] step : plan) {
            DynamicObject confirmItem = (DynamicObject) step[1];
            dto.getItems().get((Integer) step[0]).getMatchResult().add(new MatchRedConfirmResultDTO(redConfirm, confirmItem,
                    confirmItem.getBigDecimal("amount"), confirmItem.getBigDecimal("tax"), confirmItem.getBigDecimal("num"), true));
        }
        // A confirmation with no lines gives an empty plan and is reported as not used.
        return !plan.isEmpty();
    }

    private static String matchStatus(DynamicObject bill, MatchRedConfirmBillDTO dto) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection(ITEM);
        // Success needs every row's unmatched amount at zero or above. Partial success needs at
        // least one row whose unmatched amount differs from its original amount. Anything else is
        // failure.
        boolean all = true;
        boolean any = false;
        for (int i = 0; i < items.size(); i++) {
            BigDecimal rest = rest(items.get(i), dto.getItems().get(i));
            all = all && rest.signum() >= 0;
            any = any || rest.compareTo(items.get(i).getBigDecimal("amount")) != 0;
        }
        return all ? MatchStatusEnum.MATCH_SUCCESS.getCode() : any ? MatchStatusEnum.MATCH_PART_SUCCESS.getCode() : MatchStatusEnum.MATCH_FAIL.getCode();
    }
}
