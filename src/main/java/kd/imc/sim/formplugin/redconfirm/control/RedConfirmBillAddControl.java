/*
 * Reacts to edits on red confirmation bill lines and keeps each line and the header totals
 * consistent. Each edit method first checks the new value; a rejected value brings a tip and is
 * put back to the old value. Amount-side edits go through recount, which runs updateField with the
 * row's own rate and then countHeadAmount. Tax-included edits go through fromTaxAmount, which
 * splits the total into tax and amount before the same refresh. Derived values are written between
 * beginInit and endInit.
 */
package kd.imc.sim.formplugin.redconfirm.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 红字确认单明细的联动计算：数量、金额、含税金额、税额为红字（不大于0），单价为正；
 * 金额 = 数量 × 单价，税额 = 金额 × 税率，含税金额 = 金额 + 税额，表头为明细合计
 */
public final class RedConfirmBillAddControl {

    private RedConfirmBillAddControl() {
    }

    /**
     * With a price set, amount becomes quantity × price rounded half-up to two places: -3 × 9.995
     * = -29.985, which gives -29.99.
     */
    public static void editNum(AbstractFormPlugin plugin, int row, BigDecimal newNum, BigDecimal oldNum) {
        if (!isRed(plugin, "num", row, newNum, oldNum)) {
            return;
        }
        BigDecimal price = (BigDecimal) plugin.getModel().getValue("unitprice", row);
        // Without a price, or with a null quantity, only the fields that depend on the current
        // amount are refreshed.
        if (newNum != null && !MathUtils.isNullOrZero(price)) {
            setQuietly(plugin.getModel(), "amount", newNum.multiply(price).setScale(2, RoundingMode.HALF_UP), row);
        }
        recount(plugin, row);
    }

    public static void editUnitPrice(AbstractFormPlugin plugin, int row, BigDecimal newPrice, BigDecimal oldPrice) {
        if (BigDecimalUtil.lessZero(newPrice)) {
            tipAndRestore(plugin, "unitprice", row, oldPrice, ResManager.loadKDString("单价不能小于0", "RedConfirmBillAddControl_1",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        BigDecimal num = (BigDecimal) plugin.getModel().getValue("num", row);
        // The amount changes only with both a new price and a non-zero quantity; otherwise recount
        // works from the old amount.
        if (newPrice != null && !MathUtils.isNullOrZero(num)) {
            setQuietly(plugin.getModel(), "amount", num.multiply(newPrice).setScale(2, RoundingMode.HALF_UP), row);
        }
        recount(plugin, row);
    }

    public static void editAmount(AbstractFormPlugin plugin, int row, BigDecimal newAmount, BigDecimal oldAmount) {
        // The edited amount is kept, and recount derives tax, tax-included amount and prices from
        // it.
        if (isRed(plugin, "amount", row, newAmount, oldAmount)) {
            recount(plugin, row);
        }
    }

    public static void editTaxUnitPrice(AbstractFormPlugin plugin, int row, BigDecimal newPrice, BigDecimal oldPrice) {
        if (BigDecimalUtil.lessZero(newPrice)) {
            tipAndRestore(plugin, "taxunitprice", row, oldPrice, ResManager.loadKDString("含税单价不能小于0", "RedConfirmBillAddControl_2",
                    "imc-sim-formplugin", new Object[0]));
            return;
        }
        BigDecimal num = (BigDecimal) plugin.getModel().getValue("num", row);
        if (newPrice != null && !MathUtils.isNullOrZero(num)) {
            // The tax-included amount is quantity × tax-included price, rounded to two places, and
            // fromTaxAmount then splits it and refreshes the row and the header itself.
            fromTaxAmount(plugin, row, num.multiply(newPrice).setScale(2, RoundingMode.HALF_UP));
        }
    }

    public static void editTaxAmount(AbstractFormPlugin plugin, int row, BigDecimal newTaxAmount, BigDecimal oldTaxAmount) {
        // A null value passes the check but is not split.
        if (isRed(plugin, "taxamount", row, newTaxAmount, oldTaxAmount) && newTaxAmount != null) {
            fromTaxAmount(plugin, row, newTaxAmount);
        }
    }

    public static void editTaxRate(AbstractFormPlugin plugin, int row, String taxRate) {
        // Recomputes tax from the current amount at the new rate, then the header totals.
        updateField(plugin, row, taxRate);
        countHeadAmount(plugin);
    }

    /**
     * 选了开票项：带出名称、税收分类编码、规格、单位、税率，重算税额
     */
    public static void editGoodsId(AbstractFormPlugin plugin, AfterF7SelectEvent event, int row) {
        DynamicObject goods = (DynamicObject) plugin.getModel().getValue("goodsid", row);
        if (goods == null) {
            return;
        }
        IDataModel model = plugin.getModel();
        // The goods fields are set inside one init bracket, and the rate is then applied through
        // editTaxRate so that tax and totals follow.
        model.beginInit();
        model.setValue("goodsname", goods.getString("name"), row);
        model.setValue("goodscode", goods.getString("taxcode.mergecode"), row);
        model.setValue("specification", goods.getString("specifications"), row);
        model.setValue("unit", goods.getString("unit"), row);
        model.setValue("taxrate", goods.getString("taxrate"), row);
        model.endInit();
        editTaxRate(plugin, row, goods.getString("taxrate"));
    }

    /**
     * 由金额重算：给了税率时按税率重算税额；含税金额 = 金额 + 税额，有数量时重算单价与含税单价
     */
    public static void updateField(AbstractFormPlugin plugin, int row, String taxRate) {
        IDataModel model = plugin.getModel();
        BigDecimal amount = nz((BigDecimal) model.getValue("amount", row));
        model.beginInit();
        try {
            // A blank taxRate keeps the stored tax; fromTaxAmount depends on this when it passes
            // null after setting the tax itself.
            if (StringUtils.isNotBlank(taxRate)) {
                model.setValue("tax", TaxCalcUtil.calTax(amount, null, taxRate, false), row);
            }
            // Amount -100 with tax -13 gives a tax-included amount of -113. With num -2, the unit
            // price is derived from -100 and the tax-included price from -113.
            BigDecimal taxAmount = amount.add(nz((BigDecimal) model.getValue("tax", row)));
            model.setValue("taxamount", taxAmount, row);
            BigDecimal num = (BigDecimal) model.getValue("num", row);
            if (!MathUtils.isNullOrZero(num)) {
                model.setValue("unitprice", PriceHelper.calcPriceOrNum(amount, num, true), row);
                model.setValue("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, true), row);
            }
        } finally {
            model.endInit();
        }
    }

    /**
     * 表头金额、税额、价税合计为明细之和
     */
    public static void countHeadAmount(AbstractFormPlugin plugin) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // The header is the sum over all lines: lines of -100/-13 and -50/-6.5 give -150, -19.5
        // and -169.5.
        for (DynamicObject item : plugin.getModel().getEntryEntity("items")) {
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        plugin.getModel().setValue("invoiceamount", amount);
        plugin.getModel().setValue("totaltax", tax);
        plugin.getModel().setValue("totalamount", amount.add(tax));
    }

    private static void recount(AbstractFormPlugin plugin, int row) {
        // The rate is read from the row's stored data, not from the edit event.
        updateField(plugin, row, plugin.getModel().getEntryEntity("items").get(row).getString("taxrate"));
        countHeadAmount(plugin);
    }

    /** 含税金额拆为金额与税额 */
    private static void fromTaxAmount(AbstractFormPlugin plugin, int row, BigDecimal taxAmount) {
        String taxRate = plugin.getModel().getEntryEntity("items").get(row).getString("taxrate");
        // With no rate, tax is zero and the whole total becomes the amount. Otherwise calTax gets
        // the total with true, and the amount is the remainder, so amount plus tax always equals
        // the total.
        BigDecimal tax = StringUtils.isBlank(taxRate) ? BigDecimal.ZERO : TaxCalcUtil.calTax(taxAmount, null, taxRate, true);
        setQuietly(plugin.getModel(), "tax", tax, row);
        setQuietly(plugin.getModel(), "amount", taxAmount.subtract(tax), row);
        // A null rate keeps the tax just set and only refreshes the tax-included amount and the
        // prices.
        updateField(plugin, row, null);
        countHeadAmount(plugin);
    }

    private static boolean isRed(AbstractFormPlugin plugin, String field, int row, BigDecimal newValue, BigDecimal oldValue) {
        // A rejected value is put back to oldValue, and false tells the caller to skip its
        // recalculation.
        if (BigDecimalUtil.greaterZero(newValue)) {
            tipAndRestore(plugin, field, row, oldValue, ResManager.loadKDString("红字确认单明细的数量、金额不能大于0", "RedConfirmBillAddControl_0",
                    "imc-sim-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    private static void tipAndRestore(AbstractFormPlugin plugin, String field, int row, BigDecimal oldValue, String tip) {
        // The restore goes through setQuietly, inside the init bracket.
        plugin.getView().showTipNotification(tip, SimCommonConstant.SHOW_TIME);
        setQuietly(plugin.getModel(), field, oldValue, row);
    }

    private static void setQuietly(IDataModel model, String field, Object value, int row) {
        model.beginInit();
        model.setValue(field, value, row);
        model.endInit();
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
