/*
 * Checks each invoice item in a JSON array for rounding gaps and returns on the first failure with
 * a 1-based row message. An array that passes, or a null or empty one, gives a success result with
 * no message.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.model.TailCheckResult;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 开票明细的尾差校验：数量×单价与金额相差不超过0.01，金额×税率与税额相差不超过0.06（普通征税）
 */
public final class TailDifferenceHelper {

    private static final BigDecimal AMOUNT_DIFF = new BigDecimal("0.01");
    private static final BigDecimal TAX_DIFF = new BigDecimal("0.06");

    private TailDifferenceHelper() {
    }

    public static TailCheckResult checkTailDifference(AbstractFormPlugin plugin, JSONArray items) {
        Object taxedType = plugin.getModel().getValue("taxedtype");
        // A missing levy type counts as normal, so the tax check also runs.
        boolean normalLevy = taxedType == null || TaxedTypeEnum.normal.getValue().equals(taxedType);
        for (int i = 0; i < (items == null ? 0 : items.size()); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal amount = nz(item.getBigDecimal("amount"));
            BigDecimal num = item.getBigDecimal("num");
            BigDecimal price = item.getBigDecimal("unitprice");
            // The quantity check runs only when both quantity and unit price are present, and a
            // missing amount counts as zero. For example, 3 × 3.33 = 9.99 against an amount of
            // 10.00 differs by exactly 0.01 and passes, since only a gap strictly above 0.01
            // fails.
            if (num != null && price != null && num.multiply(price).subtract(amount).abs().compareTo(AMOUNT_DIFF) > 0) {
                return new TailCheckResult(false, String.format(ResManager.loadKDString("第%s行数量×单价与金额的尾差超过0.01", "TailDifferenceHelper_0",
                        "imc-sim-formplugin", new Object[0]), i + 1));
            }
            BigDecimal tax = nz(item.getBigDecimal("tax"));
            // A missing rate or tax counts as zero. For example, amount 100 at rate 0.13 gives 13,
            // so tax 13.07 fails by 0.07. Levy types other than normal skip this check.
            if (normalLevy && amount.multiply(nz(item.getBigDecimal("taxrate"))).subtract(tax).abs().compareTo(TAX_DIFF) > 0) {
                return new TailCheckResult(false, String.format(ResManager.loadKDString("第%s行金额×税率与税额的尾差超过0.06", "TailDifferenceHelper_1",
                        "imc-sim-formplugin", new Object[0]), i + 1));
            }
        }
        return new TailCheckResult(true, null);
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
