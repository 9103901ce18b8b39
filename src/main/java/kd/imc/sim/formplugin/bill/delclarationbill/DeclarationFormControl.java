/*
 * Static handlers that a declaration bill form plugin calls when fields change. Each numeric
 * handler first passes the new value through accept, which rejects negatives by restoring the old
 * value and showing a tip. Accepted header rate or charge edits rerun the whole allocation in
 * BgdHelper, while single-line edits rewrite only that line and re-sum the header. Restoring sets
 * a page-cache flag keyed by page id for the duration of the reset.
 */
package kd.imc.sim.formplugin.bill.delclarationbill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.declarationbill.helper.BgdHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 报关单表单的值变化：校验新值（金额、单价、汇率、费率不能为负数，开票规则必填，不合规时恢复原值），
 * 再按 BgdHelper 重算开票金额
 */
public final class DeclarationFormControl {

    /**
     * Prefix of the page-cache key. The page id is appended so each open page has its own flag.
     */
    private static final String NOT_PROPERTY_CHANGE = "not_property_change";

    private DeclarationFormControl() {
    }

    /**
     * A zero BigDecimal, an empty collection, null and whitespace-only text all count as blank.
     * Any other object is tested through its toString.
     */
    public static boolean isFieldNotBlank(Object value) {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).signum() != 0;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        return value != null && StringUtils.isNotBlank(value.toString());
    }

    public static void editIssueRule(AbstractFormPlugin plugin, String name, Object newValue, Object oldValue) {
        // A cleared issue rule is put back. Any other value reruns the full recalculation, since
        // the rule decides which quantity field setItemAmount uses.
        if (newValue == null) {
            restore(plugin, name, oldValue, -1, ResManager.loadKDString("开票规则不能为空", "DeclarationFormControl_0",
                    "imc-sim-formplugin", new Object[0]));
        } else {
            calculateAllIssueAmount(plugin);
        }
    }

    public static void calculateAllIssueAmount(AbstractFormPlugin plugin) {
        // Charges are recomputed (true) so rate-based fees follow the new deal total before the
        // deduction is taken.
        BgdHelper.calcIssueAmount(plugin.getModel().getDataEntity(true), true);
        plugin.getView().updateView();
    }

    public static void editIssuePrice(AbstractFormPlugin plugin, Object oldValue, Object newValue, int index) {
        if (accept(plugin, "issueprice", oldValue, newValue, index)) {
            DynamicObject item = item(plugin, index);
            // The new amount is price × the line's current issue quantity; for example, 2.5 × 4
            // gives 10.00. issueprice is written back afterwards because setItemAmount derives a
            // price from amount and quantity, and writing it back keeps the user's entry.
            editItemAmount(plugin, index, ((BigDecimal) newValue).multiply(item.getBigDecimal("issuenum")));
            item.set("issueprice", newValue);
        }
    }

    public static void editIssueAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue, int index) {
        if (accept(plugin, "issueamount", oldValue, newValue, index)) {
            editItemAmount(plugin, index, (BigDecimal) newValue);
        }
    }

    public static void editIssueAmountByDollar(AbstractFormPlugin plugin, Object oldValue, Object newValue, int index) {
        if (accept(plugin, "issuedolaramount", oldValue, newValue, index)) {
            DynamicObject bill = plugin.getModel().getDataEntity(true);
            // The dollar value is converted at the dollar rate, for example 100 × 7.1 = 710.00.
            // The entered dollar amount is then written back over the value setItemAmount derived
            // by dividing.
            editItemAmount(plugin, index, ((BigDecimal) newValue).multiply(bill.getBigDecimal("dollarexchangerate")));
            item(plugin, index).set("issuedolaramount", newValue);
        }
    }

    public static void editDollarExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        // Only the dollar column is recomputed from the unchanged RMB amounts; a zero rate blanks
        // every dollar amount. Only the items entry is refreshed.
        if (accept(plugin, "dollarexchangerate", oldValue, newValue, -1)) {
            for (DynamicObject item : plugin.getModel().getEntryEntity("items")) {
                item.set("issuedolaramount", BgdHelper.divide(item.getBigDecimal("issueamount"), (BigDecimal) newValue));
            }
            plugin.getView().updateView("items");
        }
    }

    public static void editDealExchangeRate(AbstractFormPlugin plugin, String name, BigDecimal newValue, Object oldValue) {
        // Deal and charge exchange rates are only checked for sign here; no recalculation runs in
        // these handlers.
        accept(plugin, name, oldValue, newValue, -1);
    }

    public static void editFeeExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        accept(plugin, "feeexchangerate", oldValue, newValue, -1);
    }

    public static void editInsurExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        accept(plugin, "insurexchangerate", oldValue, newValue, -1);
    }

    public static void editOtherExchangeRate(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        accept(plugin, "otherexchangerate", oldValue, newValue, -1);
    }

    public static void editFeeRate(AbstractFormPlugin plugin, BigDecimal newValue, Object oldValue) {
        editRate(plugin, "feerate", newValue, oldValue);
    }

    public static void editInsurRate(AbstractFormPlugin plugin, BigDecimal newValue, Object oldValue) {
        editRate(plugin, "insurrate", newValue, oldValue);
    }

    public static void editOtherRate(AbstractFormPlugin plugin, BigDecimal newValue, Object oldValue) {
        editRate(plugin, "otherrate", newValue, oldValue);
    }

    public static void editFeeAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        editChargeAmount(plugin, "feeamount", oldValue, newValue);
    }

    public static void editInsurAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        editChargeAmount(plugin, "insurlocalamount", oldValue, newValue);
    }

    public static void editOtherAmount(AbstractFormPlugin plugin, Object oldValue, Object newValue) {
        editChargeAmount(plugin, "otherlocalamount", oldValue, newValue);
    }

    /**
     * Fee, insurance and other rates feed calcCharge, so an accepted rate reruns the full
     * calculation with charges.
     */
    private static void editRate(AbstractFormPlugin plugin, String name, BigDecimal newValue, Object oldValue) {
        if (accept(plugin, name, oldValue, newValue, -1)) {
            calculateAllIssueAmount(plugin);
        }
    }

    /** 手工改的运保杂费本币金额不再按费率重算 */
    private static void editChargeAmount(AbstractFormPlugin plugin, String name, Object oldValue, Object newValue) {
        // withCharges is false so the manually entered local amount is kept, while deduction still
        // subtracts it when the trade term includes it.
        if (accept(plugin, name, oldValue, newValue, -1)) {
            BgdHelper.calcIssueAmount(plugin.getModel().getDataEntity(true), false);
            plugin.getView().updateView();
        }
    }

    private static void editItemAmount(AbstractFormPlugin plugin, int index, BigDecimal amount) {
        DynamicObject bill = plugin.getModel().getDataEntity(true);
        // The amount is rounded half-up to 2 places before it is stored, for example 3.335 becomes
        // 3.34.
        BgdHelper.setItemAmount(bill, item(plugin, index), amount.setScale(2, RoundingMode.HALF_UP),
                BgdHelper.getBaseConfig(bill.getDynamicObject("issuerule")));
        BgdHelper.sumIssueAmount(bill);
        plugin.getView().updateView();
    }

    private static DynamicObject item(AbstractFormPlugin plugin, int index) {
        return plugin.getModel().getEntryEntity("items").get(index);
    }

    private static boolean accept(AbstractFormPlugin plugin, String name, Object oldValue, Object newValue, int index) {
        // Null and zero pass. The cast means only BigDecimal fields may be routed through accept.
        if (newValue == null || ((BigDecimal) newValue).signum() >= 0) {
            return true;
        }
        restore(plugin, name, oldValue, index, ResManager.loadKDString("金额、单价、汇率和费率不能为负数",
                "DeclarationFormControl_1", "imc-sim-formplugin", new Object[0]));
        return false;
    }

    /** 恢复原值（不再触发值变化），并提示 */
    private static void restore(AbstractFormPlugin plugin, String name, Object oldValue, int index, String tip) {
        // The flag is removed in finally so it never outlives the reset, even when setValue
        // throws.
        String key = NOT_PROPERTY_CHANGE + plugin.getView().getPageId();
        plugin.getPageCache().put(key, "1");
        try {
            // index -1 marks a header field; otherwise it is the row of the items entry.
            if (index < 0) {
                plugin.getModel().setValue(name, oldValue);
            } else {
                plugin.getModel().setValue(name, oldValue, index);
            }
        } finally {
            plugin.getPageCache().remove(key);
        }
        plugin.getView().showTipNotification(tip);
    }
}
