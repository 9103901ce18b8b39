/*
 * Recalculates the item rows and header totals of a billing request whenever a quantity, price,
 * amount, tax, rate, foreign-currency or gift field changes, and shows or hides the
 * special-invoice-type panels. Most row edits end in calcRow. calcRow rounds a base figure to two
 * places and derives tax through TaxCalcUtil. It then writes amount, tax and total inside a
 * noReact/react bracket, refreshes unit prices through setPrices and re-sums the header with
 * countHeadAmount. Whether a base is tax-inclusive follows the header hsbz flag. decimal turns any
 * field value into a BigDecimal, with null or blank treated as zero.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.table.EstateLeaseConstant;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OriginalBillHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.TaxCalcUtil;

/**
 * 开票申请单明细的金额、税额、单价联动计算与特殊票种界面
 */
public final class OriginalBillPluginControl {

    /**
     * Entry key of the item rows, reused by the row and taxation-style controls.
     */
    static final String ITEM = "sim_original_bill_item";
    /**
     * Tolerance for changeTaxAdjust when the page cache holds no itemsMaxTaxDiff value.
     */
    private static final BigDecimal DEFAULT_MAX_TAX_DIFF = new BigDecimal("0.06");

    private OriginalBillPluginControl() {
    }

    /**
     * 发票种类不支持的特殊票种（数电票种只用于数电票和电子发票(纸质)）改回普通发票
     */
    public static void initInvoiceSpecialType(AbstractFormPlugin plugin, String invoiceType) {
        IDataModel model = plugin.getModel();
        String specialType = (String) model.getValue("specialtype");
        // Resets to "00" only when all three conditions hold: the special type is an
        // all-electronic one, the invoice type is not all-electronic, and the bill is not marked
        // as electronic paper.
        if (InvoiceSpecialType.allEleSpecialType(specialType) && !InvoiceUtils.isAllEInvoice(invoiceType)
                && !AllEleAuthHelper.isElePaper(model.getValue("iselepaper"))) {
            model.setValue("specialtype", "00");
        }
    }

    /**
     * 按特殊票种显示其特定业务信息
     */
    public static void changeSpecialType(AbstractFormPlugin plugin) {
        String specialType = (String) plugin.getModel().getValue("specialtype");
        IFormView view = plugin.getView();
        // All estate panels are hidden first, so switching away from E03 or E06 leaves none of
        // them visible; only the matching one is shown again below.
        view.setVisible(Boolean.FALSE, EstateLeaseConstant.ESTATE_ALL_INFO_STRING);
        view.setVisible("E09".equals(specialType), "travelerflex");
        view.setVisible("E07".equals(specialType), "vehichevesselflex");
        view.setVisible("E04".equals(specialType), "freights");
        view.setVisible("E05".equals(specialType), "estatesales");
        if ("E03".equals(specialType)) {
            view.setVisible(Boolean.TRUE, EstateLeaseConstant.BUILD_INFO_STRING);
        } else if ("E06".equals(specialType)) {
            view.setVisible(Boolean.TRUE, EstateLeaseConstant.ESTATE_LEASE_INFO_STRING);
        }
    }

    /**
     * 表头合计：不计赠品行
     */
    public static void countHeadAmount(IDataModel model) {
        // Totals start at zero, so a bill with no items, or only gift rows, shows zero in all
        // three header fields.
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal taxAmount = BigDecimal.ZERO;
        for (DynamicObject item : model.getEntryEntity(ITEM)) {
            if (!item.getBoolean("gift")) {
                amount = amount.add(item.getBigDecimal("amount"));
                tax = tax.add(item.getBigDecimal("tax"));
                taxAmount = taxAmount.add(item.getBigDecimal("taxamount"));
            }
        }
        model.setValue("invoiceamount", amount);
        model.setValue("totaltax", tax);
        model.setValue("totalamount", taxAmount);
    }

    /**
     * With a non-zero unit price the new base is price × new quantity; for example, a
     * tax-inclusive price of 11.30 × 10 gives 113.00 for calcRow. With a zero price the row's
     * current amount (or its total when hsbz is "1") stays the base, and setPrices then derives
     * the price from it.
     */
    public static void changeNum(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        boolean hs = isTaxIncluded(model);
        BigDecimal price = decimal(model, hs ? "taxunitprice" : "unitprice", row);
        BigDecimal base = price.signum() == 0 ? decimal(model, hs ? "taxamount" : "amount", row) : price.multiply(decimal(newValue));
        calcRow(view, row, base, hs);
    }

    /**
     * The base is the new price × quantity and is always treated as tax-exclusive, whatever hsbz
     * says. With a zero quantity nothing is recalculated and the typed price stays.
     */
    public static void changeUnitPrice(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal num = decimal(model, "num", row);
        if (num.signum() != 0) {
            calcRow(view, row, decimal(newValue).multiply(num), false);
        }
    }

    /**
     * Same flow as changeUnitPrice, but the product is treated as a tax-inclusive total.
     */
    public static void changeTaxUnitPrice(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal num = decimal(model, "num", row);
        if (num.signum() != 0) {
            calcRow(view, row, decimal(newValue).multiply(num), true);
        }
    }

    /**
     * Keeps the side the bill is priced on (the total when hsbz is "1", otherwise the amount) and
     * recomputes the rest from the new rate. A blank rate leaves the row untouched.
     */
    public static void changeTaxRate(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        if (StringUtils.isBlank((String) newValue)) {
            return;
        }
        boolean hs = isTaxIncluded(view.getModel());
        calcRow(view, row, decimal(view.getModel(), hs ? "taxamount" : "amount", row), hs);
    }

    /**
     * Discount rows are validated first. On failure, checkDiscount has already restored the old
     * value and no recalculation runs.
     */
    public static void changeAmount(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        if (checkDiscount(view, row, decimal(newValue), oldValue, "amount")) {
            calcRow(view, row, decimal(newValue), false);
        }
    }

    /**
     * Tax-inclusive counterpart of changeAmount, checked against the previous row's taxamount.
     */
    public static void changeTaxAmount(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        if (checkDiscount(view, row, decimal(newValue), oldValue, "taxamount")) {
            calcRow(view, row, decimal(newValue), true);
        }
    }

    /**
     * 手工调整税额：与按税率计算的税额之差不能超过允许误差，调整后按含税标志倒算金额或价税合计
     */
    public static void changeTaxAdjust(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal tax = decimal(newValue);
        BigDecimal amount = decimal(model, "amount", row);
        // The reference tax always comes from the net amount (flag false) plus any deduction,
        // independent of hsbz.
        BigDecimal calcTax = TaxCalcUtil.calTax(amount, deduction(model), rate(model, row).toPlainString(), false);
        String maxDiffText = view.getPageCache().get("itemsMaxTaxDiff");
        BigDecimal maxDiff = StringUtils.isBlank(maxDiffText) ? DEFAULT_MAX_TAX_DIFF : new BigDecimal(maxDiffText);
        // Example: with a reference of 13.00 and an allowed difference of 0.06, a typed tax of
        // 13.05 is accepted, while 13.07 is reverted.
        if (tax.subtract(calcTax).abs().compareTo(maxDiff) > 0) {
            view.showTipNotification(String.format(ResManager.loadKDString("税额与按税率计算的税额%1$s相差不能超过%2$s",
                    "OriginalBillPluginControl_0", "imc-sim-formplugin", new Object[0]), calcTax, maxDiff.toPlainString()));
            // Restores the previous tax without recalculation and returns before any other field
            // is touched.
            setRowValueWithCache(plugin, view, oldValue, row, "do_not_change_tax", "tax");
            return;
        }
        try {
            OriginalBillHelper.noReact(view);
            // Tax-inclusive bills keep the total and move the difference into the net amount; for
            // example, a total of 113.00 with tax 13.05 gives an amount of 99.95. Otherwise the
            // net amount is kept and the total becomes amount + tax.
            if (isTaxIncluded(model)) {
                BigDecimal taxAmount = decimal(model, "taxamount", row);
                model.setValue("amount", taxAmount.subtract(tax), row);
                setPrices(model, row);
            } else {
                model.setValue("taxamount", amount.add(tax), row);
                setPrices(model, row);
            }
        } finally {
            OriginalBillHelper.react(view);
        }
        countHeadAmount(model);
    }

    /**
     * 不享受优惠政策时清空优惠政策内容
     */
    public static void changeYHZC(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        // Any value other than "1", null included, clears the policy content of the row.
        if (!"1".equals(newValue)) {
            setRowValueWithCache(plugin, view, "", row, "do_not_change_policy", "policycontants");
        }
    }

    /**
     * 免税、不征税、出口退税的优惠政策内容税率为0
     */
    public static void changeYHZCNR(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue, int row) {
        if ("免税".equals(newValue) || "不征税".equals(newValue) || "出口退税".equals(newValue)) {
            // Written with a plain setValue outside noReact, unlike most writes in this class.
            view.getModel().setValue("taxrate", "0", row);
        }
    }

    /**
     * 不触发联动地把一行的字段改回指定值
     */
    public static void setRowValueWithCache(AbstractFormPlugin plugin, IFormView view, Object value, int row, String cacheKey, String field) {
        // The flag is put before the write and removed in finally, so it exists only while this
        // one setValue runs.
        view.getPageCache().put(cacheKey, "1");
        try {
            OriginalBillHelper.noReact(view);
            view.getModel().setValue(field, value, row);
        } finally {
            OriginalBillHelper.react(view);
            view.getPageCache().remove(cacheKey);
        }
    }

    /**
     * 赠品行按数量改价，其后的折扣行按原折扣比例随之调整
     */
    public static void alterInfoAllDiscountRowByNum(IFormView view, BigDecimal num, BigDecimal taxRate, Object taxFlag, int row) {
        IDataModel model = view.getModel();
        // The tax-inclusive choice comes from the taxFlag argument, not from the header hsbz.
        boolean hs = "1".equals(taxFlag);
        String baseField = hs ? "taxamount" : "amount";
        // The old base is read before calcRow overwrites the row, because the discount ratio
        // depends on the figure as it was before the change.
        BigDecimal oldBase = decimal(model, baseField, row);
        // A discount is recognised only when the very next row exists and has rowtype "1".
        boolean hasDiscount = row + 1 < model.getEntryEntity(ITEM).size() && "1".equals(model.getValue("rowtype", row + 1));
        // The ratio is discount base ÷ old goods base, to ten places; a zero old base gives a
        // ratio of zero. Example: goods 200.00 with a discount of -20.00 gives -0.1, so a new base
        // of 10 × 30 = 300 yields a discount base of -30.00.
        BigDecimal discountRate = hasDiscount && oldBase.signum() != 0
                ? decimal(model, baseField, row + 1).divide(oldBase, 10, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        BigDecimal newBase = decimal(model, hs ? "taxunitprice" : "unitprice", row).multiply(num);
        calcRow(view, row, newBase, hs);
        if (hasDiscount) {
            calcRow(view, row + 1, newBase.multiply(discountRate), hs);
        }
    }

    /**
     * 原币金额：按汇率折本位币金额
     */
    public static void changeFromAmount(IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal fromAmount = decimal(newValue);
        // Foreign tax is foreign amount × the row's tax rate, rounded half-up to two places; for
        // example, 100 × 0.13 = 13.00, giving a foreign total of 113.00.
        BigDecimal fromTax = fromAmount.multiply(rate(model, row)).setScale(2, RoundingMode.HALF_UP);
        setRow(view, row, "fromtax", fromTax, "fromtaxamount", fromAmount.add(fromTax));
        // The local row is recalculated from foreign amount × exchange rate as a net base, e.g.
        // 100 × 7 = 700. A zero or blank exchange rate counts as 1.
        calcRow(view, row, fromAmount.multiply(exrate(model)), false);
    }

    public static void changeFromTaxAmount(IFormView view, Object newValue, Object oldValue, int row) {
        IDataModel model = view.getModel();
        BigDecimal fromTaxAmount = decimal(newValue);
        // Tax is extracted from the tax-inclusive foreign total, and the foreign net amount is
        // whatever remains.
        BigDecimal fromTax = TaxCalcUtil.calTax(fromTaxAmount, null, rate(model, row).toPlainString(), true);
        setRow(view, row, "fromtax", fromTax, "fromamount", fromTaxAmount.subtract(fromTax));
        calcRow(view, row, fromTaxAmount.multiply(exrate(model)), true);
    }

    /**
     * 赠品行不计入合计
     */
    public static boolean changeFromGift(IFormView view, Object newValue, Object oldValue, int row) {
        // null and false are treated alike, so a change between them returns false without
        // recounting.
        if (Boolean.TRUE.equals(newValue) == Boolean.TRUE.equals(oldValue)) {
            return false;
        }
        countHeadAmount(view.getModel());
        return true;
    }

    /**
     * 换算率：数量 = 原始数量 × 换算率
     */
    public static void changeModelNumRate(IFormView view, Object newValue, Object oldValue, int row) {
        BigDecimal oriNum = decimal(view.getModel(), "orinum", row);
        // Nothing changes when either the original quantity or the rate is zero or blank;
        // otherwise, for example, orinum 5 with rate 12 sets num to 60.
        if (oriNum.signum() != 0 && decimal(newValue).signum() != 0) {
            view.getModel().setValue("num", oriNum.multiply(decimal(newValue)), row);
        }
    }

    /**
     * 税收分类编码带出编码与简称
     */
    public static void afterF7TaxCode(int row, IFormView view) {
        // A cleared tax code leaves the previous code and short name in place.
        DynamicObject taxCode = (DynamicObject) view.getModel().getValue("taxratecodeid", row);
        if (taxCode != null) {
            setRow(view, row, "goodscode", taxCode.getString("mergecode"), "goodssimplename", taxCode.getString("simplename"));
        }
    }

    /**
     * 物料带出名称、编码、规格型号、单位
     */
    public static void afterF7Materiel(int row, IFormView view) {
        DynamicObject material = (DynamicObject) view.getModel().getValue("materielfield", row);
        if (material != null) {
            setRow(view, row, "goodsname", material.getString("name"), "spbm", material.getString("number"));
            // baseunit.name is read through the material's base-unit reference.
            setRow(view, row, "specification", material.getString("modelnum"), "unit", material.getString("baseunit.name"));
        }
    }

    /**
     * 费用项目带出商品名称
     */
    public static void afterF7ExpenseItem(int row, IFormView view) {
        DynamicObject expenseItem = (DynamicObject) view.getModel().getValue("expenseitem", row);
        if (expenseItem != null) {
            setRow(view, row, "goodsname", expenseItem.getString("name"), "spbm", expenseItem.getString("number"));
        }
    }

    /**
     * 计量单位带出单位名称
     */
    public static void afterF7UnitSelect(int row, IFormView view) {
        DynamicObject unit = (DynamicObject) view.getModel().getValue("unitfield", row);
        if (unit != null) {
            setRow(view, row, "unit", unit.getString("name"), "oriunit", unit.getString("name"));
        }
    }

    /**
     * 折扣行金额须为负数且不超过被折扣行，否则改回原值
     */
    private static boolean checkDiscount(IFormView view, int row, BigDecimal value, Object oldValue, String field) {
        IDataModel model = view.getModel();
        // Only discount rows (rowtype "1") are checked. Ordinary rows, and row 0 (which has no row
        // above it), always pass.
        if (!"1".equals(model.getValue("rowtype", row)) || row == 0) {
            return true;
        }
        // Passes when the value is negative and its magnitude does not exceed the same field on
        // the row above. With 100.00 above, -30.00 passes, while -120.00, 30.00 and zero are all
        // rejected.
        if (value.signum() < 0 && value.abs().compareTo(decimal(model, field, row - 1).abs()) <= 0) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("折扣行金额须为负数，且不能超过被折扣行金额", "OriginalBillPluginControl_1",
                "imc-sim-formplugin", new Object[0]));
        // The plugin argument is null here. The old value is restored before false tells the
        // caller to skip calcRow.
        setRowValueWithCache(null, view, oldValue, row, "do_not_change_discount", field);
        return false;
    }

    /**
     * 由金额基数（含税时为价税合计，否则为金额）算出该行金额、税额、价税合计与单价，并重算表头合计
     */
    static void calcRow(IFormView view, int row, BigDecimal base, boolean taxIncluded) {
        IDataModel model = view.getModel();
        // Rounding comes before the tax calculation, so the stored figures have two decimals; for
        // example, a base of 113.456 becomes 113.46.
        BigDecimal value = base.setScale(2, RoundingMode.HALF_UP);
        BigDecimal tax = TaxCalcUtil.calTax(value, deduction(model), rate(model, row).toPlainString(), taxIncluded);
        try {
            OriginalBillHelper.noReact(view);
            model.setValue("tax", tax, row);
            // Inclusive: amount = value − tax and taxamount = value. Exclusive: amount = value and
            // taxamount = value + tax. Either way, amount + tax equals taxamount.
            model.setValue("amount", taxIncluded ? value.subtract(tax) : value, row);
            model.setValue("taxamount", taxIncluded ? value : value.add(tax), row);
            setPrices(model, row);
        } finally {
            OriginalBillHelper.react(view);
        }
        countHeadAmount(model);
    }

    /**
     * 有数量时由金额与价税合计算出单价与含税单价
     */
    private static void setPrices(IDataModel model, int row) {
        BigDecimal num = decimal(model, "num", row);
        // A zero quantity or a discount row leaves both unit prices unchanged.
        if (num.signum() == 0 || "1".equals(model.getValue("rowtype", row))) {
            return;
        }
        // The all-electronic flag, from the invoice type or the electronic-paper flag, is passed
        // to PriceHelper for both prices.
        boolean allEle = InvoiceUtils.isAllEInvoice((String) model.getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(model.getValue("iselepaper"));
        model.setValue("unitprice", PriceHelper.calcPriceOrNum(decimal(model, "amount", row), num, allEle), row);
        model.setValue("taxunitprice", PriceHelper.calcPriceOrNum(decimal(model, "taxamount", row), num, allEle), row);
    }

    private static void setRow(IFormView view, int row, String field1, Object value1, String field2, Object value2) {
        try {
            OriginalBillHelper.noReact(view);
            view.getModel().setValue(field1, value1, row);
            view.getModel().setValue(field2, value2, row);
        } finally {
            OriginalBillHelper.react(view);
        }
    }

    /**
     * Only the string "1" means tax-inclusive; null or any other value means net.
     */
    static boolean isTaxIncluded(IDataModel model) {
        return "1".equals(model.getValue("hsbz"));
    }

    /**
     * 差额征税时的扣除额，其他征税方式为0
     */
    private static BigDecimal deduction(IDataModel model) {
        // Only the plain deduction style or an all-electronic deduction style uses the header
        // deduction; every other style, null included, gives zero.
        String style = (String) model.getValue("taxationstyle");
        return TaxedTypeEnum.deduction.getValue().equals(style) || TaxedTypeEnum.alleTaxedTypeDeduction(style)
                ? decimal(model.getValue("deduction")) : BigDecimal.ZERO;
    }

    private static BigDecimal exrate(IDataModel model) {
        BigDecimal exrate = decimal(model.getValue("exrate"));
        return exrate.signum() == 0 ? BigDecimal.ONE : exrate;
    }

    private static BigDecimal rate(IDataModel model, int row) {
        return decimal(model.getValue("taxrate", row));
    }

    static BigDecimal decimal(IDataModel model, String field, int row) {
        return decimal(model.getValue(field, row));
    }

    /**
     * BigDecimal values pass through unchanged, and null or blank text becomes zero. Any other
     * value is parsed from its toString, so non-numeric text throws NumberFormatException.
     */
    static BigDecimal decimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value == null || StringUtils.isBlank(value.toString()) ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
