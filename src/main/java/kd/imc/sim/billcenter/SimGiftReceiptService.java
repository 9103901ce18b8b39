/*
 * Merges bill detail rows into one row per group key and writes the results into a map supplied by
 * the caller. dealGroupGoodsItemMethod buckets the rows by groupKey in input order. mergeItems
 * then copies a representative row and, for groups of two or more rows, replaces its unpushed
 * amount, tax, quantity and price with group totals. systemCode and org are used only in the log
 * line.
 */
package kd.imc.sim.billcenter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 账单中心生成小票
 */
public class SimGiftReceiptService {

    private static final Log LOGGER = LogFactory.getLog(SimGiftReceiptService.class);

    /** 行性质：折扣行 */
    private static final String DISCOUNT_LINE = "1";

    /**
     * 账单明细按商品合并：同一商品（商品编码，无编码时按名称）、同一税率、同一开票开关与推送状态的行合并为一行，
     * 折扣行并入所折扣的商品行。合并行以其中第一条非折扣行为准，未推送金额、税额相加，未推送数量为非折扣行之和，
     * 多行合并时单价按 金额/数量 重算。
     *
     * @param systemCode 账单来源系统
     * @param org 账单组织
     * @param groupItemMap 合并结果，合并键 -> 合并行（账单明细的副本）
     * @param items 账单明细
     */
    public void dealGroupGoodsItemMethod(String systemCode, DynamicObject org, Map<String, DynamicObject> groupItemMap,
            DynamicObjectCollection items) {
        // LinkedHashMap keeps groups in first-seen order; groupItemMap is only added to, so a key
        // already present is overwritten and other existing entries stay.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject item : items) {
            groups.computeIfAbsent(groupKey(item), key -> new ArrayList<>()).add(item);
        }
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            groupItemMap.put(group.getKey(), mergeItems(group.getValue()));
        }
        LOGGER.info("dealGroupGoodsItemMethod, systemCode:{}, org:{}, items:{}, groups:{}", systemCode,
                org == null ? null : org.getPkValue(), items.size(), groupItemMap.size());
    }

    private String groupKey(DynamicObject item) {
        String goods = item.getString("product_code");
        if (StringUtils.isBlank(goods)) {
            goods = item.getString("product_name");
        }
        // The tax rate is normalised, so 0.130 and 0.13 give the same key; for example, goods A01
        // at rate 0.130 with switch 1 and status -1 gives A01|0.13|1|-1.
        return String.join("|", goods,
                item.getBigDecimal("tax_rate").stripTrailingZeros().toPlainString(),
                item.getString("invoicable_switch"),
                item.getString("rowpushstatus"));
    }

    private DynamicObject mergeItems(List<DynamicObject> rows) {
        // Falls back to the first row when every row in the group is a discount row.
        DynamicObject base = rows.get(0);
        for (DynamicObject row : rows) {
            if (!DISCOUNT_LINE.equals(row.getString("line_property"))) {
                base = row;
                break;
            }
        }
        DynamicObject merged = new DynamicObject(base.getDynamicObjectType());
        DynamicObjectUtil.copyDynamicObject(base, merged);
        // A single-row group is returned as an unchanged copy and keeps its own price.
        if (rows.size() == 1) {
            return merged;
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal num = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            amount = amount.add(row.getBigDecimal("unpushamount"));
            tax = tax.add(row.getBigDecimal("unpushtax"));
            // Discount rows add their amount and tax but not their quantity; for example, two
            // goods rows of 100 and quantity 1 each, plus a -20 discount, give amount 180 and
            // quantity 2.
            if (!DISCOUNT_LINE.equals(row.getString("line_property"))) {
                num = num.add(row.getBigDecimal("unpushnum"));
            }
        }
        merged.set("unpushamount", amount);
        merged.set("unpushtax", tax);
        merged.set("unpushnum", num);
        merged.set("product_price", PriceHelper.calcPriceOrNum(amount, num, false));
        return merged;
    }
}
