/*
 * Computes invoice amounts for customs declaration bills. calcIssueAmount sums the lines' declared
 * totals, converts them at the deal rate, and optionally recomputes freight, insurance and other
 * charges through calcCharge. It then subtracts the charges included in the trade term via
 * deduction, allocates the result to lines through setItemAmount, and totals the header with
 * sumIssueAmount. The form control also calls setItemAmount and sumIssueAmount directly for
 * single-line edits, so both must stay consistent with this allocation. goodsMatch separately
 * fills goods and tax-code data on application bill items.
 */
package kd.imc.sim.declarationbill.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

/**
 * 报关单开票金额：开票总价(人民币) = 成交总价(原币) × 成交汇率 − 成交方式中含的运费、保费（CIF含运保费，C&F含运费，C&I含保费），
 * 按各行成交总价的比例分到明细，尾差计入最后一行；运保杂费标记1为费率(%)、3为总价(原币)，2为单价时本币金额手工录入
 */
public final class BgdHelper {

    /** 运费、保费、杂费：字段前缀和本币金额字段 */
    public static final String[][] CHARGES = {{"fee", "feeamount"}, {"insur", "insurlocalamount"}, {"other", "otherlocalamount"}};
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private BgdHelper() {
    }

    /**
     * With no issue rule the config stays empty, so setItemAmount falls back to the gqty quantity
     * field.
     */
    public static BgdConfig getBaseConfig(DynamicObject issueRule) {
        BgdConfig config = new BgdConfig();
        if (issueRule != null) {
            config.setNumConfig(issueRule.getString("numconfig"));
            config.setSpecConfig(issueRule.getString("specconfig"));
            config.setRemarkKeys(issueRule.getString("remarkkeys"));
            config.setSplitRemark(issueRule.getString("splitremark"));
            config.setShowFields(issueRule.getString("showfields"));
        }
        return config;
    }

    /**
     * 开票申请单明细按商品名称匹配组织的商品信息(bdm_goods_info)：带出商品、可开票的税收分类编码及简称
     */
    public static void goodsMatch(List<DynamicObject> bills, long orgId, BgdConfig config) {
        // Names from all bills are gathered first so the cache is queried once; the set drops
        // duplicate names.
        Set<String> names = new HashSet<>();
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                names.add(item.getString("goodsname"));
            }
        }
        Map<String, DynamicObject> goodsMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId, names);
        for (DynamicObject bill : bills) {
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                DynamicObject goods = goodsMap.get(item.getString("goodsname"));
                // An item is filled only when the goods exists, has a tax code, and that code's
                // mergecode is in the config's tax-class map. Otherwise the item's existing values
                // stay.
                DynamicObject taxCode = goods == null || goods.getDynamicObject("taxcode") == null ? null
                        : config.getTaxClassCodeObjMap().get(goods.getDynamicObject("taxcode").getString("mergecode"));
                if (taxCode != null) {
                    item.set("goodsid", goods);
                    item.set("goodscode", taxCode.getString("mergecode"));
                    item.set("goodssimplename", taxCode.getString("simplename"));
                }
            }
        }
    }

    /**
     * 重算成交总价、运保杂费（withCharges）和全部明细的开票金额
     */
    public static void calcIssueAmount(DynamicObject bill, boolean withCharges) {
        BgdConfig config = getBaseConfig(bill.getDynamicObject("issuerule"));
        DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
        BigDecimal fromTotal = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            fromTotal = fromTotal.add(item.getBigDecimal("decltotal"));
        }
        // Example: declared totals 100 and 200 at deal rate 6.5 give fromTotal 300 and dealTotal
        // 1950.00.
        BigDecimal dealTotal = fromTotal.multiply(bill.getBigDecimal("dealexchangerate")).setScale(2, RoundingMode.HALF_UP);
        bill.set("dealtotalfromamount", fromTotal);
        bill.set("dealtotalamount", dealTotal);
        if (withCharges) {
            for (String[] charge : CHARGES) {
                // Charges must be recomputed before deduction reads feeamount and insurlocalamount
                // below.
                calcCharge(bill, charge[0], charge[1], dealTotal);
            }
        }
        BigDecimal issueTotal = dealTotal.subtract(deduction(bill));
        BigDecimal rest = issueTotal;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal amount = rest;
            // Every line except the last gets a proportional share rounded to 2 places, and the
            // last takes the remainder, so line amounts sum exactly to issueTotal. For example,
            // 100.00 over totals 1, 1, 1 gives 33.33, 33.33 and 33.34. When fromTotal is zero, the
            // first line takes all of issueTotal and the rest get zero.
            if (i < items.size() - 1 && fromTotal.signum() != 0) {
                amount = issueTotal.multiply(item.getBigDecimal("decltotal"))
                        .divide(fromTotal, 2, RoundingMode.HALF_UP);
            }
            rest = rest.subtract(amount);
            setItemAmount(bill, item, amount, config);
        }
        sumIssueAmount(bill);
    }

    /**
     * Mark 1 treats prefix+rate as a percentage of dealTotal: rate 2 on 1950 gives 39.00. Mark 3
     * treats the same field as an original-currency total and converts it at the charge's own
     * exchange rate. Any other mark leaves the stored local amount as it is.
     */
    private static void calcCharge(DynamicObject bill, String prefix, String amountField, BigDecimal dealTotal) {
        BigDecimal rate = bill.getBigDecimal(prefix + "rate");
        String mark = bill.getString(prefix + "Mark");
        if ("1".equals(mark)) {
            bill.set(amountField, dealTotal.multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP));
        } else if ("3".equals(mark)) {
            bill.set(amountField, rate.multiply(bill.getBigDecimal(prefix + "exchangerate")).setScale(2, RoundingMode.HALF_UP));
        }
    }

    private static BigDecimal deduction(DynamicObject bill) {
        String transMode = bill.getString("transmodename");
        BigDecimal deduction = BigDecimal.ZERO;
        if ("CIF".equals(transMode) || "C&F".equals(transMode)) {
            deduction = deduction.add(bill.getBigDecimal("feeamount"));
        }
        if ("CIF".equals(transMode) || "C&I".equals(transMode)) {
            deduction = deduction.add(bill.getBigDecimal("insurlocalamount"));
        }
        return deduction;
    }

    /**
     * 明细的开票金额，及由它算出的开票数量（按开票规则的数量取值）、单价、美元金额、原币金额
     */
    public static void setItemAmount(DynamicObject bill, DynamicObject item, BigDecimal amount, BgdConfig config) {
        // numconfig "1" picks qty1, "2" picks qty2, and anything else, including null, picks gqty.
        String numField = "1".equals(config.getNumConfig()) ? "qty1" : "2".equals(config.getNumConfig()) ? "qty2" : "gqty";
        BigDecimal num = item.getBigDecimal(numField);
        item.set("issueamount", amount);
        item.set("issuenum", num);
        item.set("issueprice", PriceHelper.calcPriceOrNum(amount, num, true));
        // The dollar and original-currency amounts become null when the matching exchange rate is
        // zero, via divide.
        item.set("issuedolaramount", divide(amount, bill.getBigDecimal("dollarexchangerate")));
        item.set("issueoriginamount", divide(amount, bill.getBigDecimal("dealexchangerate")));
    }

    public static BigDecimal divide(BigDecimal amount, BigDecimal rate) {
        // Returns null instead of dividing by zero, and otherwise rounds half-up to 2 places; the
        // rate must be non-null.
        return rate.signum() == 0 ? null : amount.divide(rate, 2, RoundingMode.HALF_UP);
    }

    /**
     * 表头开票总价(人民币、原币)为明细合计
     */
    public static void sumIssueAmount(DynamicObject bill) {
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal fromTotal = BigDecimal.ZERO;
        // Header totals are re-summed from the lines rather than taken from the allocation, so
        // single-line edits made through the form are reflected.
        for (DynamicObject item : bill.getDynamicObjectCollection("items")) {
            total = total.add(item.getBigDecimal("issueamount"));
            fromTotal = fromTotal.add(item.getBigDecimal("issueoriginamount"));
        }
        bill.set("issuetotalamount", total);
        bill.set("issuefromamount", fromTotal);
    }
}
