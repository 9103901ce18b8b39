/*
 * Merges original invoice-request bills into new unsaved bills. mergeBill groups the request's
 * bills, either by key fields or one group per bill, and merge builds one new bill per group. Each
 * new bill copies its head from the group's first bill and sums the item amounts. While merging,
 * merge records one BillRelationDTO per source item, linking it to its target line, and the
 * response maps every source bill number to its merged bill number. Items with equal key fields
 * can fold into one line, whose unit prices are then recomputed from the sums.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.dto.merge.MergeRequestDTO;
import kd.imc.bdm.common.dto.merge.MergeResponseDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.constant.InvoiceConstant;

/**
 * 开票申请单合并：同购方、同销方、同发票种类与征税方式的单据合并为一张（未保存的）开票申请单，可再合并相同商品的明细
 */
public class BillMergeHelper {

    private static final String ITEM = "sim_original_bill_item";
    /**
     * Head fields are copied from the group's first bill onto the merged bill. Fields not listed
     * keep the new object's values.
     */
    private static final String[] HEAD_FIELDS = {"billno", "orgid", "invoicetype", "iselepaper", "specialtype", "hsbz", "taxationstyle",
        "billproperties", "buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "salername", "salertaxno",
        "saleraddr", "salerbank", "jqbh", "redreason", "remark", "systemsource"};
    /**
     * Together with orgid, these fields form the group key, so bills that differ in any of them
     * are never merged.
     */
    private static final String[] GROUP_FIELDS = {"invoicetype", "iselepaper", "specialtype", "hsbz", "taxationstyle",
        "buyername", "buyertaxno", "salertaxno"};
    /**
     * These values are copied from the item that creates a merged line. unitprice and taxunitprice
     * are overwritten later when the summed quantity is non-zero.
     */
    private static final String[] ITEM_FIELDS = {"goodsname", "goodscode", "spbm", "specification", "unit", "taxrate", "rowtype",
        "policylogo", "policycontants", "unitprice", "taxunitprice"};
    /**
     * Items equal in all these fields fold into one line. unitprice is part of the key, so the
     * same goods at different prices stay on separate lines.
     */
    private static final String[] ITEM_KEY_FIELDS = {"goodsname", "goodscode", "spbm", "specification", "unit", "taxrate", "unitprice"};

    /**
     * 明细的单行税额允许误差：税控设备0.06，数电（无设备）0.01
     */
    public BigDecimal getItemsMaxTaxDiff(String jqbh) {
        // A blank jqbh selects DIFF_01; any other value selects DIFFF_06.
        return StringUtils.isBlank(jqbh) ? InvoiceConstant.DIFF_01 : InvoiceConstant.DIFFF_06;
    }

    public MergeResponseDTO mergeBill(MergeRequestDTO request) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : request.getBills()) {
            // With bill merging off, the primary key makes each bill its own group. Each such bill
            // still becomes a new bill, and item folding can still apply.
            String key = request.isMergeBill() ? groupKey(bill) : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        MergeResponseDTO response = new MergeResponseDTO();
        // Keeps request order. If two source bills share a bill number, only the last mapping
        // remains.
        Map<String, String> billNoMap = new LinkedHashMap<>();
        for (List<DynamicObject> group : groups.values()) {
            // Relations from every group accumulate in the response's single list.
            DynamicObject merged = merge(group, request.isMergeBillDetail(), response.getRelations());
            response.getBills().add(merged);
            for (DynamicObject bill : group) {
                billNoMap.put(bill.getString("billno"), merged.getString("billno"));
            }
        }
        response.setBillNoMap(billNoMap);
        return response;
    }

    private static String groupKey(DynamicObject bill) {
        // The key is the org id followed by each group field after a '|', with null written as
        // empty text. A null field and an empty field therefore give the same key.
        StringBuilder key = new StringBuilder(String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid"))));
        for (String field : GROUP_FIELDS) {
            key.append('|').append(StringUtils.defaultString(bill.getString(field)));
        }
        return key.toString();
    }

    private static DynamicObject merge(List<DynamicObject> bills, boolean mergeDetail, List<BillRelationDTO> relations) {
        DynamicObject first = bills.get(0);
        DynamicObject merged = BusinessDataServiceHelper.newDynamicObject("sim_original_bill");
        // The id is generated up front because every relation needs it as tbillid.
        long mergedId = DBServiceHelper.genGlobalLongId();
        merged.set("id", mergedId);
        for (String field : HEAD_FIELDS) {
            merged.set(field, first.get(field));
        }
        if (bills.size() > 1) {
            // Only a real merge renames the bill: B001 merged with two others becomes B001_M3,
            // while a single-bill group keeps B001.
            merged.set("billno", first.getString("billno") + "_M" + bills.size());
        }
        Map<String, DynamicObject> mergedItems = new LinkedHashMap<>();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection(ITEM)) {
                // Rows with rowtype "1" never fold, and nothing folds when mergeDetail is off. The
                // "row"+id key is unique per source item.
                String key = mergeDetail && !"1".equals(item.getString("rowtype")) ? itemKey(item) : "row" + item.getPkValue();
                DynamicObject target = mergedItems.get(key);
                if (target == null) {
                    // The first item with a given key creates the merged line; later items only
                    // add to its sums.
                    target = merged.getDynamicObjectCollection(ITEM).addNew();
                    target.set("id", DBServiceHelper.genGlobalLongId());
                    for (String field : ITEM_FIELDS) {
                        target.set(field, item.get(field));
                    }
                    mergedItems.put(key, target);
                }
                // Every item adds its num, amount, tax and taxamount, including the item that
                // created the line.
                add(target, item, "num");
                add(target, item, "amount");
                add(target, item, "tax");
                add(target, item, "taxamount");
                // Head totals are summed from the source items directly, so they match the sum
                // over the merged lines.
                amount = amount.add(item.getBigDecimal("amount"));
                tax = tax.add(item.getBigDecimal("tax"));
                // One relation per source item records the share it gave to its merged line.
                BillRelationDTO relation = new BillRelationDTO();
                relation.setSbillid((Long) bill.getPkValue());
                relation.setSbillitemid((Long) item.getPkValue());
                relation.setTbillid(mergedId);
                relation.setTbillitemid((Long) target.get("id"));
                relation.setAmount(item.getBigDecimal("amount"));
                relation.setTax(item.getBigDecimal("tax"));
                relation.setNum(item.getBigDecimal("num"));
                relations.add(relation);
            }
        }
        for (DynamicObject item : mergedItems.values()) {
            BigDecimal num = item.getBigDecimal("num");
            // Unit prices come from the sums: amount 300 over num 3 gives 100. With a zero
            // quantity, the copied prices stay.
            if (num.signum() != 0) {
                // Uses 8 decimals, rounds half up and strips trailing zeros, so 100 over 3 gives
                // 33.33333333.
                item.set("unitprice", item.getBigDecimal("amount").divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros());
                item.set("taxunitprice", item.getBigDecimal("taxamount").divide(num, 8, RoundingMode.HALF_UP).stripTrailingZeros());
            }
        }
        merged.set("invoiceamount", amount);
        merged.set("totaltax", tax);
        // totalamount is amount plus tax, for example 300 + 39 = 339.
        merged.set("totalamount", amount.add(tax));
        return merged;
    }

    private static void add(DynamicObject target, DynamicObject item, String field) {
        target.set(field, target.getBigDecimal(field).add(item.getBigDecimal(field)));
    }

    private static String itemKey(DynamicObject item) {
        StringBuilder key = new StringBuilder();
        for (String field : ITEM_KEY_FIELDS) {
            Object value = item.get(field);
            // BigDecimal values are normalised, so 13, 13.0 and 13.00 give the same key part, and
            // taxrate 0.130 becomes 0.13.
            key.append('|').append(value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString()
                    : value == null ? "" : value.toString());
        }
        return key.toString();
    }
}
