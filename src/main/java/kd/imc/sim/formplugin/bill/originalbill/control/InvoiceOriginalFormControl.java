/*
 * Static helpers that a form plugin for original invoice-application bills calls to set which
 * fields and rows can be edited, and to recalculate linked values. The enable and disable helpers
 * work row by row over the sim_original_bill_item entry through the plugin's view. They share the
 * constant field lists, so changing a list changes every caller. The validators throw
 * KDBizException with localized messages. The calculators write through the data model, so each
 * setValue can trigger the form's own change events.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 开票申请单表单的控件编辑性与联动计算
 */
public final class InvoiceOriginalFormControl {

    private static final String ITEM = "sim_original_bill_item";
    /** 明细上的金额类字段 */
    private static final String[] ITEM_AMOUNT_FIELDS = {"num", "unitprice", "taxunitprice", "amount", "taxamount", "tax", "taxrate"};
    /** 来自业务系统（AR）时不可改的头字段 */
    private static final String[] BOTP_HEAD_FIELDS = {"buyername", "buyertaxno", "invoiceamount", "totalamount", "totaltax", "hsbz",
        "billdate", "fromcurr", "tocurr", "exrate"};

    private InvoiceOriginalFormControl() {
    }

    /**
     * 文本字段的按钮点击由插件处理
     */
    public static void addTextEditClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            TextEdit edit = plugin.getView().getControl(key);
            edit.addButtonClickListener(plugin);
        }
    }

    /**
     * 来源于应收的单据：业务字段与明细金额不可编辑
     */
    public static void botpNotEdit(AbstractFormPlugin plugin) {
        plugin.getView().setEnable(Boolean.FALSE, BOTP_HEAD_FIELDS);
        DynamicObjectCollection items = plugin.getModel().getEntryEntity(ITEM);
        for (int row = 0; row < items.size(); row++) {
            plugin.getView().setEnable(Boolean.FALSE, row, ITEM_AMOUNT_FIELDS);
        }
    }

    /**
     * 购方名称只在单据可编辑（暂存或无需审批、未申请开票）时可改
     */
    public static void buyerNameEdit(AbstractFormPlugin plugin) {
        DynamicObject bill = plugin.getModel().getDataEntity();
        // Editable only when the bill status counts as an edit status and confirmstate is blank or
        // "0". Any other confirmstate locks the buyer name.
        boolean editable = BillStatusEnum.isEditStatus(bill.getString("billstatus"))
                && (StringUtils.isBlank(bill.getString("confirmstate")) || "0".equals(bill.getString("confirmstate")));
        plugin.getView().setEnable(editable, "buyername");
    }

    /**
     * 业务系统单据的只读字段：editable 为 1 时明细可改，否则锁定明细金额
     */
    public static void editableInfluence(DynamicObjectCollection items, Object editable, AbstractFormPlugin plugin) {
        // A null flag becomes "", which disables the fields. Any object whose toString is "1",
        // such as a String or Integer, enables them.
        boolean enable = "1".equals(editable == null ? "" : editable.toString());
        for (int row = 0; row < items.size(); row++) {
            plugin.getView().setEnable(enable, row, ITEM_AMOUNT_FIELDS);
        }
    }

    /**
     * 应收下推的完整单据：明细金额不可改，折扣行整行不可改
     */
    public static void dealItemEnalbeStatus(DynamicObjectCollection items, AbstractFormPlugin plugin) {
        for (int row = 0; row < items.size(); row++) {
            plugin.getView().setEnable(Boolean.FALSE, row, ITEM_AMOUNT_FIELDS);
            // Row type "1" also locks the goods descriptive fields, not just the amounts.
            if ("1".equals(items.get(row).getString("rowtype"))) {
                plugin.getView().setEnable(Boolean.FALSE, row, "goodsname", "goodscode", "unit", "specification");
            }
        }
    }

    /**
     * 有物料的明细可换计量单位（同时可改换算率）
     */
    public static void enableUnitChange(DynamicObjectCollection items, AbstractFormPlugin plugin) {
        for (int row = 0; row < items.size(); row++) {
            // A row with no material cannot change its unit or conversion rate.
            boolean hasMaterial = items.get(row).get("material") != null;
            plugin.getView().setEnable(hasMaterial, row, "unit", "modelnum_rate");
        }
    }

    /**
     * 财务来源单据：勾选税额调整后明细税额可改，否则不可改
     */
    public static void itemEditAble(DynamicObjectCollection items, Boolean taxAdjust, AbstractFormPlugin plugin) {
        for (int row = 0; row < items.size(); row++) {
            // Boolean.TRUE.equals treats a null flag as false, so tax stays disabled.
            plugin.getView().setEnable(Boolean.TRUE.equals(taxAdjust), row, "tax");
        }
    }

    /**
     * 已申请开票、已关闭或审批中的单据整单不可编辑
     */
    public static void notEdit(AbstractFormPlugin plugin) {
        DynamicObject bill = plugin.getModel().getDataEntity();
        // Because && binds tighter than ||, there are three alternatives: closed, a non-blank
        // confirmstate other than "0", or a non-blank non-edit bill status. A blank bill status
        // alone does not lock the bill.
        boolean locked = "1".equals(bill.getString("closestatus"))
                || StringUtils.isNotBlank(bill.getString("confirmstate")) && !"0".equals(bill.getString("confirmstate"))
                || StringUtils.isNotBlank(bill.getString("billstatus")) && !BillStatusEnum.isEditStatus(bill.getString("billstatus"));
        if (locked) {
            ViewUtil.setAllViewDisable(plugin.getView(), true, bill.getDataEntityType().getName());
            // Row actions are hidden as well, because disabling fields alone would still allow
            // rows to be added or deleted.
            plugin.getView().setVisible(Boolean.FALSE, "addrow", "newdiscountrow", "copyrow", "itemdel");
        }
    }

    /**
     * 有出行人明细（旅客运输服务）时只能一行商品明细；没有出行人明细的单据不受限制
     */
    public static void dealCheckTravelerItemMethod(String billNo, DynamicObjectCollection items, DynamicObjectCollection travelers) {
        // Null or empty traveler details mean no limit on the number of item rows.
        if (travelers == null || travelers.isEmpty()) {
            return;
        }
        if (BillValidaterHelper.countItemNumMethod(items, null) > 1) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%s：旅客运输只支持一行商品明细", "InvoiceOriginalFormControl_1",
                    "imc-sim-formplugin", new Object[0]), billNo));
        }
    }

    /**
     * 出行人明细须填写出行人、证件类型、证件号码、出行日期、出发地、到达地、交通工具类型
     */
    public static void dealCheckTransportTypeMethod(DynamicObjectCollection travelers) {
        // Each pair holds a field key and the label used in the error message.
        String[][] required = {{"traveler", "出行人"}, {"travelercardtype", "出行人证件类型"}, {"travelercardno", "出行人证件号码"},
            {"traveldate", "出行日期"}, {"travelerstartplace", "出发地"}, {"travelerendplace", "到达地"}, {"travelertransporttype", "交通工具类型"}};
        // A null collection skips the loop, so it passes without error.
        for (int i = 0; travelers != null && i < travelers.size(); i++) {
            DynamicObject traveler = travelers.get(i);
            for (String[] field : required) {
                Object value = traveler.get(field[0]);
                if (value == null || StringUtils.isBlank(value.toString())) {
                    // Reports the row number counting from 1 along with the label of the first
                    // missing field. For example, a missing travel date in the second row reports
                    // row 2.
                    throw new KDBizException(String.format(ResManager.loadKDString("出行人明细第%1$s行%2$s不能为空", "InvoiceOriginalFormControl_2",
                            "imc-sim-formplugin", new Object[0]), i + 1, field[1]));
                }
            }
        }
    }

    /**
     * 汇率变化后按原币重算本位币：直接汇率（quotation=0）本位币=原币×汇率，间接汇率本位币=原币÷汇率；金额保留2位
     */
    public static void editExchangeRte(AbstractFormPlugin plugin, String quotation, BigDecimal exrate) {
        // A null, zero or negative rate leaves every amount unchanged. This also keeps convert
        // from dividing by zero.
        if (exrate == null || exrate.signum() <= 0) {
            return;
        }
        IDataModel model = plugin.getModel();
        DynamicObjectCollection items = model.getEntryEntity(ITEM);
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (int row = 0; row < items.size(); row++) {
            DynamicObject item = items.get(row);
            BigDecimal amount = convert(item.getBigDecimal("fromamount"), quotation, exrate);
            BigDecimal taxAmount = convert(item.getBigDecimal("fromtaxamount"), quotation, exrate);
            // Tax is the difference of two already-rounded values, so amount plus tax always
            // equals the tax-inclusive amount exactly.
            BigDecimal tax = taxAmount.subtract(amount);
            model.setValue("amount", amount, row);
            model.setValue("taxamount", taxAmount, row);
            model.setValue("tax", tax, row);
            BigDecimal num = item.getBigDecimal("num");
            // A zero quantity leaves the unit prices as they were. Otherwise the prices are kept
            // to 8 decimals.
            if (num.signum() != 0) {
                model.setValue("unitprice", amount.divide(num, 8, RoundingMode.HALF_UP), row);
                model.setValue("taxunitprice", taxAmount.divide(num, 8, RoundingMode.HALF_UP), row);
            }
            // totalamount collects the tax-inclusive amounts. Invoice amount is total minus tax:
            // for rows of 113/13 and 226/26 it gives 339, 39 and 300.
            totalAmount = totalAmount.add(taxAmount);
            totalTax = totalTax.add(tax);
        }
        model.setValue("totalamount", totalAmount);
        model.setValue("totaltax", totalTax);
        model.setValue("invoiceamount", totalAmount.subtract(totalTax));
    }

    private static BigDecimal convert(BigDecimal from, String quotation, BigDecimal exrate) {
        BigDecimal value = from == null ? BigDecimal.ZERO : from;
        // Quotation "1" divides and any other value, including null, multiplies. Both round
        // HALF_UP to UnitPriceHelper.MONEY_ACCURACY places. For example, 100 at rate 7 gives 700,
        // and 100 at rate 0.5 with quotation "1" gives 200.
        return "1".equals(quotation) ? value.divide(exrate, UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP)
                : value.multiply(exrate).setScale(UnitPriceHelper.MONEY_ACCURACY, RoundingMode.HALF_UP);
    }

    /**
     * 汇率表、汇率日期、原币或本位币变化后，按汇率表带出汇率日期当天（或之前最近）的汇率
     */
    public static void updateExrate(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        Object table = model.getValue("exratetable");
        Object fromCurr = model.getValue("fromcurr");
        Object toCurr = model.getValue("tocurr");
        Object date = model.getValue("exchangedate");
        // Without a table or both currencies, nothing is looked up and exrate is left as it is.
        if (table == null || fromCurr == null || toCurr == null) {
            return;
        }
        // Identical currency ids short-circuit to a rate of 1 without a query.
        if (DynamicObjectUtil.getDynamicObjectLongValue(fromCurr) == DynamicObjectUtil.getDynamicObjectLongValue(toCurr)) {
            model.setValue("exrate", BigDecimal.ONE);
            return;
        }
        QFilter filter = new QFilter("exctable.id", "=", DynamicObjectUtil.getDynamicObjectLongValue(table))
                .and("orgcur.id", "=", DynamicObjectUtil.getDynamicObjectLongValue(fromCurr))
                .and("cur.id", "=", DynamicObjectUtil.getDynamicObjectLongValue(toCurr))
                .and("effectdate", "<=", date instanceof Date ? date : new Date());
        DynamicObject rate = null;
        // Rows are sorted by effective date, newest first, so the first row is the latest rate on
        // or before the date. If there are no rows, exrate is kept.
        for (DynamicObject row : QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate", filter.toArray(), "effectdate desc")) {
            rate = row;
            break;
        }
        if (rate != null) {
            model.setValue("exrate", rate.getBigDecimal("excval"));
        }
    }

    /**
     * 换算率变化：原始数量不变，数量 = 原始数量 × 新换算率，单价随之重算
     */
    public static void editModelNumRate(PropertyChangedArgs e, AbstractFormPlugin plugin, int row) {
        // Only the first change in the set is read, and it is taken as the conversion-rate change
        // for this row.
        ChangeData change = e.getChangeSet()[0];
        BigDecimal oldRate = (BigDecimal) change.getOldValue();
        BigDecimal newRate = (BigDecimal) change.getNewValue();
        IDataModel model = plugin.getView().getModel();
        BigDecimal num = (BigDecimal) model.getValue("num", row);
        // Zero or missing quantity or new rate returns early, which also keeps the later divisions
        // by the new quantity away from zero.
        if (num == null || num.signum() == 0 || newRate == null || newRate.signum() == 0) {
            return;
        }
        BigDecimal oriNum = MaterialToGoodsInfoHelp.gerOriNum(oldRate, num);
        // The original quantity is derived from the old rate and the current quantity, then scaled
        // by the new rate. For example, an original 5 at rate 12 gives 60, subject to getNumValue.
        BigDecimal newNum = UnitPriceHelper.getNumValue(oriNum.multiply(newRate), "数量");
        model.setValue("num", newNum, row);
        BigDecimal amount = (BigDecimal) model.getValue("amount", row);
        BigDecimal taxAmount = (BigDecimal) model.getValue("taxamount", row);
        if (amount != null) {
            // Amounts are kept and only the unit prices follow the new quantity: an amount of 120
            // over 60 gives a unit price of 2.
            model.setValue("unitprice", amount.divide(newNum, 8, RoundingMode.HALF_UP), row);
        }
        if (taxAmount != null) {
            model.setValue("taxunitprice", taxAmount.divide(newNum, 8, RoundingMode.HALF_UP), row);
        }
    }
}
