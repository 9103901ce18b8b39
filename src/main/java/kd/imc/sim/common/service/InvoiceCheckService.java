/*
 * Validates invoice and red-information data before issuing or saving. checkParams and
 * checkRedInfo collect every problem into one message joined by full-width semicolons, and both
 * share the required-field and item-total checks. The vehicle-item and tax-period checks instead
 * throw on the first failure. An empty returned message means the data passed.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;

/**
 * 开票数据的校验：发票（或红字信息表）的必填项与金额规则、车船税所属期、机动车明细
 */
public final class InvoiceCheckService {

    /** 超长提示：%1$s 字段名，%2$s 最大字节数 */
    public static final String GBK_LEN_ERR_MSG_TEMPLATE = ResManager.loadKDString("%1$s长度不能超过%2$s个字节（一个汉字2个字节）",
            "InvoiceCheckService_0", "imc-sim-formplugin", new Object[0]);

    /** 不动产的面积单位 */
    public static final Set<String> areaUnitSet = ImmutableSet.of("平方米", "亩", "㎡", "平方千米", "公顷", "h㎡", "k㎡");

    /**
     * Shared formatter for the year-month parts of tax periods; DateTimeFormatter is immutable, so
     * one instance serves all calls.
     */
    private static final DateTimeFormatter YEAR_MONTH = DateTimeFormatter.ofPattern("yyyy-MM");
    /** 机动车特殊票种 */
    private static final String VEHICLE_SPECIAL_TYPE = "E14";

    private InvoiceCheckService() {
    }

    /**
     * 发票或红字信息表开票前的校验
     *
     * @param isBlue 是否蓝票：蓝票金额不能为负数，红票金额须为负数
     * @return 错误提示，无误时为空串
     */
    public static String checkParams(DynamicObject invoice, boolean isBlue) {
        // Errors are gathered rather than thrown, so the user sees every problem at once.
        List<String> errors = new ArrayList<>();
        checkRequired(errors, invoice.getString("salertaxno"), "销方税号");
        checkRequired(errors, invoice.getString("salername"), "销方名称");
        checkRequired(errors, invoice.getString("buyername"), "购方名称");
        checkRequired(errors, invoice.getString("invoicetype"), "发票种类");
        // The buyer tax number is required only for invoice types that InvoiceUtils judges to be
        // special invoices.
        if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype"))) {
            checkRequired(errors, invoice.getString("buyertaxno"), "专票的购方税号");
        }
        // Zero counts as non-negative: a blue invoice of 0 passes, but a red invoice of 0 is
        // rejected.
        BigDecimal amount = invoice.getBigDecimal("invoiceamount");
        if (isBlue && amount.signum() < 0) {
            errors.add(ResManager.loadKDString("蓝字发票金额不能为负数", "InvoiceCheckService_1", "imc-sim-formplugin", new Object[0]));
        } else if (!isBlue && amount.signum() >= 0) {
            errors.add(ResManager.loadKDString("红字发票金额须为负数", "InvoiceCheckService_2", "imc-sim-formplugin", new Object[0]));
        }
        // Item checks run even when header checks already failed, adding their messages to the
        // same list.
        checkItems(errors, invoice);
        // With no errors String.join returns "", which is the success value.
        return String.join("；", errors);
    }

    private static void checkItems(List<String> errors, DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // With no items there are no totals to compare, so the method stops after this one
        // message.
        if (items.isEmpty()) {
            errors.add(ResManager.loadKDString("发票明细不能为空", "InvoiceCheckService_3", "imc-sim-formplugin", new Object[0]));
            return;
        }
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            // Row labels are 1-based, so the item at index 0 is reported as row 1.
            String row = String.format(ResManager.loadKDString("第%s行", "InvoiceCheckService_4", "imc-sim-formplugin", new Object[0]), i + 1);
            checkRequired(errors, item.getString("goodsname"), row + "商品名称");
            checkRequired(errors, item.getString("goodscode"), row + "税收分类编码");
            checkRequired(errors, item.getString("taxrate"), row + "税率");
            // Amounts and tax are summed over all rows, including rows with missing names or
            // codes.
            sumAmount = sumAmount.add(item.getBigDecimal("amount"));
            sumTax = sumTax.add(item.getBigDecimal("tax"));
        }
        // Only an absolute difference greater than the tolerance is an error; a difference exactly
        // equal to it passes.
        if (sumAmount.subtract(invoice.getBigDecimal("invoiceamount")).abs().compareTo(InvoiceConstant.DIFF_01) > 0) {
            errors.add(ResManager.loadKDString("明细金额合计与发票金额不一致", "InvoiceCheckService_5", "imc-sim-formplugin", new Object[0]));
        }
        // Tax uses its own tolerance constant, separate from the one for amounts.
        if (sumTax.subtract(invoice.getBigDecimal("totaltax")).abs().compareTo(InvoiceConstant.DIFF_127) > 0) {
            errors.add(ResManager.loadKDString("明细税额合计与发票税额的误差超过1.27", "InvoiceCheckService_6", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * Whitespace-only values count as missing, because StringUtils.isBlank treats them as blank.
     */
    private static void checkRequired(List<String> errors, String value, String name) {
        if (StringUtils.isBlank(value)) {
            errors.add(String.format(ResManager.loadKDString("%s不能为空", "InvoiceCheckService_7", "imc-sim-formplugin", new Object[0]), name));
        }
    }

    /**
     * 红字信息表保存前的校验：销方申请须填原蓝票代码号码，金额须为负数
     *
     * @return 错误提示，无误时为空串
     */
    public static String checkRedInfo(DynamicObject redInfo) {
        List<String> errors = new ArrayList<>();
        checkRequired(errors, redInfo.getString("applicant"), "申请方");
        checkRequired(errors, redInfo.getString("salertaxno"), "销方税号");
        checkRequired(errors, redInfo.getString("buyertaxno"), "购方税号");
        checkRequired(errors, redInfo.getString("buyername"), "购方名称");
        // The original blue code and number are mandatory only when the applicant is the seller.
        if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redInfo.getString("applicant"))) {
            checkRequired(errors, redInfo.getString("originalinvoicecode"), "原蓝票代码");
            checkRequired(errors, redInfo.getString("originalinvoiceno"), "原蓝票号码");
        }
        // Unlike checkParams there is no blue case here: any zero or positive amount is rejected.
        if (redInfo.getBigDecimal("invoiceamount").signum() >= 0) {
            errors.add(ResManager.loadKDString("红字信息表金额须为负数", "InvoiceCheckService_8", "imc-sim-formplugin", new Object[0]));
        }
        // Reuses the invoice item rules, so a red-information table needs an items collection with
        // the same fields.
        checkItems(errors, redInfo);
        return String.join("；", errors);
    }

    /**
     * 机动车特殊票种的明细：数量须为正整数，单位须为“辆”，单价不能为空（折扣行除外）
     *
     * @param index 明细行下标（从0起）
     */
    public static void checkVehicleItem(String specialType, String invoiceType, String rowType, int index, String num, String price,
            String unit) {
        // Rules apply only to special type E14, and rows whose rowType is "1" are skipped
        // entirely.
        if (!VEHICLE_SPECIAL_TYPE.equals(specialType) || "1".equals(rowType)) {
            return;
        }
        // Converts the 0-based index into the row number shown in messages.
        int row = index + 1;
        // A quantity of "2.00" passes, while "2.5", "0" and "-1" fail.
        if (StringUtils.isBlank(num) || !isPositiveInteger(num)) {
            throw new KDBizException(String.format(ResManager.loadKDString("机动车发票第%s行数量须为正整数", "InvoiceCheckService_9",
                    "imc-sim-formplugin", new Object[0]), row));
        }
        // The unit is trimmed first, so spaces around 辆 are accepted.
        if (!"辆".equals(StringUtils.trim(unit))) {
            throw new KDBizException(String.format(ResManager.loadKDString("机动车发票第%s行单位须为“辆”", "InvoiceCheckService_10",
                    "imc-sim-formplugin", new Object[0]), row));
        }
        // A zero price is treated the same as a missing one.
        if (StringUtils.isBlank(price) || new BigDecimal(price).signum() == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("机动车发票第%s行单价不能为空", "InvoiceCheckService_11",
                    "imc-sim-formplugin", new Object[0]), row));
        }
    }

    private static boolean isPositiveInteger(String num) {
        try {
            BigDecimal value = new BigDecimal(num);
            // stripTrailingZeros drops fractional zeros before scale is tested: "3.0" becomes 3
            // with scale 0, and "1E+1" has scale -1, so both count as integers.
            return value.signum() > 0 && value.stripTrailingZeros().scale() <= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 是否 yyyy-MM 格式的年月
     */
    public static boolean isValidDateFormat(String yearMonth) {
        // Exactly seven characters are required, which also makes blank and null false without
        // reaching the parser.
        if (StringUtils.isBlank(yearMonth) || yearMonth.length() != 7) {
            return false;
        }
        try {
            // Parsing rejects an out-of-range month even when the shape matches.
            YearMonth.parse(yearMonth, YEAR_MONTH);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }

    /**
     * 税款所属期须为“yyyy-MM yyyy-MM”
     */
    public static void checkFormat(String periodDate, String errorMsg) {
        // Null becomes "", which splits into one part and fails the two-part check; a double space
        // between the halves yields three parts and fails too.
        String[] parts = StringUtils.defaultString(periodDate).split(" ");
        if (parts.length != 2 || !isValidDateFormat(parts[0]) || !isValidDateFormat(parts[1])) {
            throw new MsgException(errorMsg);
        }
    }

    /**
     * 税款所属期的止不能早于起
     */
    public static void checkComparedDate(String periodDate, String errorMsg) {
        // Format is verified first, so the parses below cannot fail on bad input.
        checkFormat(periodDate, errorMsg);
        String[] parts = periodDate.split(" ");
        // isBefore is strict, so a period that starts and ends in the same month is accepted.
        if (YearMonth.parse(parts[1], YEAR_MONTH).isBefore(YearMonth.parse(parts[0], YEAR_MONTH))) {
            throw new MsgException(errorMsg);
        }
    }
}
