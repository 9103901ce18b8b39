/*
 * Validates and adjusts fields of the sim_original_bill form as the user edits them, and checks
 * bills before save or issue. Edit handlers receive the form plugin and the new value. On bad
 * input most of them restore a value through revert, which also refreshes the field and shows a
 * tip; the address and bank handlers truncate instead. Save-time checks either throw
 * KDBizException or collect messages in a CheckResult. All length limits are counted in GBK bytes,
 * not characters.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;

/**
 * 开票申请单（sim_original_bill）表单字段编辑与保存、开票前的数据校验
 */
public final class OriginalBillFormEditUtil {

    private static final String ORIGINAL_BILL = "sim_original_bill";
    /** 购方地址电话、开户行及账号的最大字节数 */
    private static final int ADDR_BANK_MAX = 100;
    /** 交付手机的最大字节数 */
    private static final int PHONE_MAX = 80;
    /** 扩展文本字段的最大字节数 */
    private static final int TEXT_FIELD_MAX = 200;

    private OriginalBillFormEditUtil() {
    }

    /**
     * 红字普票（税控普票、无需红字信息表与确认单的负数单据）须填原蓝票号码，蓝票须存在且可红冲金额足够；
     * 蓝票存在而单据未填原开票日期时补上，单据放入待更新
     *
     * @param checkBlue 蓝票不存在时是否报错
     * @param isSave    是否保存时调用（保存时不补原开票日期）
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean checkBlue, Boolean isSave) {
        CheckResult result = new CheckResult();
        for (DynamicObject bill : bills) {
            String invoiceType = bill.getString("invoicetype");
            // A bill counts as negative when its amount is below zero or billproperties is "-1".
            // For example, an amount of -50 qualifies, and so does a zero amount marked "-1".
            boolean negative = bill.getBigDecimal("invoiceamount").signum() < 0 || "-1".equals(bill.getString("billproperties"));
            // Only negative bills that are not red-info, not an all-electronic type and not
            // iselepaper "1" are checked. Every other bill passes without a message.
            if (!negative || BillHelper.isRedInfo(bill) || InvoiceUtils.isAllEInvoice(invoiceType) || "1".equals(bill.getString("iselepaper"))) {
                continue;
            }
            String billNo = bill.getString("billno");
            String blueNo = bill.getString("blueinvoiceno");
            // Without a blue number no lookup can be made, so the bill is reported and skipped.
            if (StringUtils.isBlank(blueNo)) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据编号%s：红字普票须填写原蓝票代码、号码",
                        "OriginalBillFormEditUtil_0", "imc-sim-formplugin", new Object[0]), billNo));
                continue;
            }
            // Only the fields the later checks read are loaded. A null result means no invoice
            // matched the code and number.
            DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "issuetime,remainredamount,invoicestatus",
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(bill.getString("blueinvoicecode"), blueNo).toArray());
            if (blue == null) {
                // With checkBlue not TRUE, a missing blue invoice is not an error and the bill is
                // skipped.
                if (Boolean.TRUE.equals(checkBlue)) {
                    result.getErrMsgList().add(String.format(ResManager.loadKDString("单据编号%1$s：原蓝票%2$s不存在",
                            "OriginalBillFormEditUtil_1", "imc-sim-formplugin", new Object[0]), billNo, blueNo));
                }
                continue;
            }
            // Statuses "6" and "3" are both rejected with the voided-or-fully-reversed message.
            if ("6".equals(blue.getString("invoicestatus")) || "3".equals(blue.getString("invoicestatus"))) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据编号%1$s：原蓝票%2$s已作废或已全额红冲",
                        "OriginalBillFormEditUtil_2", "imc-sim-formplugin", new Object[0]), billNo, blueNo));
                continue;
            }
            // The red amount is compared as a positive value. A bill of -300 against a
            // remainredamount of 200 fails; a bill of -200 passes because equal amounts are
            // allowed.
            BigDecimal redAmount = bill.getBigDecimal("invoiceamount").abs();
            if (redAmount.compareTo(blue.getBigDecimal("remainredamount")) > 0) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据编号%1$s：红冲金额%2$s超过原蓝票的可红冲金额%3$s",
                        "OriginalBillFormEditUtil_3", "imc-sim-formplugin", new Object[0]), billNo, redAmount.toPlainString(),
                        blue.getBigDecimal("remainredamount").toPlainString()));
                continue;
            }
            // Only when not saving, a bill with no original issue date gets the blue invoice's
            // issue time and is added to updateList for the caller to persist. A bill that already
            // has a date is left unchanged.
            if (!Boolean.TRUE.equals(isSave) && bill.get("originalissuetime") == null) {
                bill.set("originalissuetime", blue.getDate("issuetime"));
                result.getUpdateList().add(bill);
            }
        }
        return result;
    }

    /**
     * 红字信息表编号（逗号分隔）不能被本组织其它单据占用
     *
     * @param billId 当前单据（可为空）
     */
    public static void checkInfoCode(String infoCodes, String billNo, Object billId, long orgId) {
        // A blank value has nothing to check, so it passes.
        if (StringUtils.isBlank(infoCodes)) {
            return;
        }
        // Each comma-separated code is checked on its own. The first code found in use throws, so
        // later codes are not checked.
        for (String infoCode : infoCodes.split(",")) {
            // The like match with % on both sides also finds bills whose infocode holds several
            // codes, so code A matches a stored "B,A". It also matches any stored code that
            // contains A as a substring.
            QFilter filter = new QFilter("infocode", "like", "%" + infoCode.trim() + "%").and("orgid.id", "=", orgId);
            // The current bill is excluded by number and by id so it does not clash with itself.
            // With a blank number and a null id, every bill of the org is searched.
            if (StringUtils.isNotBlank(billNo)) {
                filter.and("billno", "!=", billNo);
            }
            if (billId != null) {
                filter.and("id", "!=", billId);
            }
            DynamicObject other = BusinessDataServiceHelper.loadSingle(ORIGINAL_BILL, "billno", filter.toArray());
            if (other != null) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%1$s已被单据%2$s使用", "OriginalBillFormEditUtil_4",
                        "imc-sim-formplugin", new Object[0]), infoCode, other.getString("billno")));
            }
        }
    }

    /**
     * 修改红字信息表编号：被占用时还原并提示
     */
    public static void editINFOCODE(AbstractFormPlugin plugin, Object billNo, Object newValue, Object oldValue) {
        // Runs checkInfoCode and turns its exception into a revert to oldValue with the same
        // message, so the edit does not throw to the form.
        try {
            checkInfoCode(newValue == null ? null : newValue.toString(), billNo == null ? null : billNo.toString(),
                    plugin.getModel().getDataEntity().getPkValue(), DynamicObjectUtil.getDynamicObjectLongValue(plugin.getModel().getValue("orgid")));
        } catch (KDBizException e) {
            revert(plugin, "infocode", oldValue, e.getMessage());
        }
    }

    /**
     * 修改红字确认单编号（数电）：确认单须存在且为可开票的确认状态（无需确认、双方已确认），未被其它单据占用
     */
    public static void editRedConfirmBill(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        if (newValue == null || StringUtils.isBlank(newValue.toString())) {
            return;
        }
        // The confirm bill is looked up by number alone, with no org filter.
        DynamicObject confirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "number,confirmstatus",
                new QFilter("number", "=", newValue.toString()).toArray());
        // Only status "01" or "04" passes, the two the doc names as needing no confirmation and
        // confirmed by both parties. A missing bill or any other status reverts infocode.
        if (confirm == null || !"01".equals(confirm.getString("confirmstatus")) && !"04".equals(confirm.getString("confirmstatus"))) {
            revert(plugin, "infocode", oldValue, String.format(ResManager.loadKDString("红字确认单%s不存在或不是可开票的确认状态",
                    "OriginalBillFormEditUtil_5", "imc-sim-formplugin", new Object[0]), newValue));
            return;
        }
        // After the status check, the same occupancy check as for red info codes runs, using the
        // bill number from the model.
        editINFOCODE(plugin, plugin.getModel().getValue("billno"), newValue, oldValue);
    }

    /**
     * Sets the field between beginInit and endInit, then calls updateView so the restored value
     * appears on the page before the tip is shown.
     */
    private static void revert(AbstractFormPlugin plugin, String field, Object oldValue, String message) {
        plugin.getModel().beginInit();
        plugin.getModel().setValue(field, oldValue);
        plugin.getModel().endInit();
        plugin.getView().updateView(field);
        plugin.getView().showTipNotification(message);
    }

    /**
     * 切换发票种类：税控与数电之间切换时清空红字信息表/确认单编号，数电不用开票设备
     */
    public static void editINVOICETYPE(AbstractFormPlugin plugin, Object newValue, Object oldValue) {
        // Null types become empty strings before the group comparison.
        String newType = newValue == null ? "" : newValue.toString();
        String oldType = oldValue == null ? "" : oldValue.toString();
        // infocode is cleared only when the type moves between the all-electronic group and the
        // others. A change within the same group keeps the code.
        if (InvoiceUtils.isAllEInvoice(newType) != InvoiceUtils.isAllEInvoice(oldType)) {
            plugin.getModel().setValue("infocode", null);
        }
        // jqbh is cleared whenever the new type is all-electronic, even if the old type was too.
        if (InvoiceUtils.isAllEInvoice(newType)) {
            plugin.getModel().setValue("jqbh", null);
        }
    }

    /**
     * 交付手机：只能是数字、横线、逗号分隔的号码，最多80字节
     */
    public static void editBUYERPHONE(AbstractFormPlugin plugin, Object newValue) {
        // Spaces are removed only for checking; a valid value keeps what the user typed.
        String phone = newValue == null ? "" : newValue.toString().replace(" ", "");
        if (phone.isEmpty()) {
            return;
        }
        // Allowed characters are digits, hyphen, ASCII and full-width comma, and semicolon. For
        // example, "138-1234,139" passes, while a letter, or more than 80 GBK bytes, clears the
        // field.
        if (!phone.matches("[0-9\\-,，;]+") || GBKUtils.getGBKLength(phone) > PHONE_MAX) {
            revert(plugin, "buyerphone", null, ResManager.loadKDString("交付手机格式不正确或超过80字节", "OriginalBillFormEditUtil_6",
                    "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 交付邮箱：逗号或分号分隔的邮箱，每个都须合法
     */
    public static void editBUYEREMAIL(AbstractFormPlugin plugin, Object newValue) {
        String emails = newValue == null ? "" : newValue.toString().trim();
        if (emails.isEmpty()) {
            return;
        }
        for (String email : emails.split("[,，;；]")) {
            if (StringUtils.isNotBlank(email) && !RegexUtil.isEmail(email.trim())) {
                revert(plugin, "buyeremail", null, String.format(ResManager.loadKDString("交付邮箱%s格式不正确", "OriginalBillFormEditUtil_7",
                        "imc-sim-formplugin", new Object[0]), email));
                return;
            }
        }
    }

    public static void editBUYERBANK(AbstractFormPlugin plugin, Object newValue) {
        cutTooLong(plugin, "buyerbank", newValue, ResManager.loadKDString("购方开户行及账号", "OriginalBillFormEditUtil_8",
                "imc-sim-formplugin", new Object[0]));
    }

    public static void editBUYERADDR(AbstractFormPlugin plugin, Object newValue) {
        cutTooLong(plugin, "buyeraddr", newValue, ResManager.loadKDString("购方地址电话", "OriginalBillFormEditUtil_9",
                "imc-sim-formplugin", new Object[0]));
    }

    /**
     * Truncates rather than clears. A 120-byte value is cut to 100 GBK bytes and the user is told.
     */
    private static void cutTooLong(AbstractFormPlugin plugin, String field, Object newValue, String name) {
        String value = newValue == null ? "" : newValue.toString();
        if (GBKUtils.getGBKLength(value) > ADDR_BANK_MAX) {
            plugin.getModel().setValue(field, GBKUtils.cutGBKString(value, ADDR_BANK_MAX));
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s最多%2$s字节，已截断", "OriginalBillFormEditUtil_10",
                    "imc-sim-formplugin", new Object[0]), name, ADDR_BANK_MAX));
        }
    }

    /**
     * 红字信息表申请方：购方申请时不需要原蓝票信息
     */
    public static void editAPPLICANT(AbstractFormPlugin plugin, Object newValue) {
        // Any applicant other than the seller code clears the blue invoice code, number and
        // original issue date. A null applicant leaves them as they are.
        if (newValue != null && !RedInfoConstant.ApplicantEnum.SALER.getCode().equals(newValue.toString())) {
            plugin.getModel().setValue("blueinvoicecode", null);
            plugin.getModel().setValue("blueinvoiceno", null);
            plugin.getModel().setValue("originalissuetime", null);
        }
    }

    /**
     * Pairs the new code with the number already on the model, so the date is filled whichever of
     * the two is entered last.
     */
    public static void editBLUEINVOICECODE(AbstractFormPlugin plugin, Object newValue) {
        fillBlueInvoice(plugin, newValue, plugin.getModel().getValue("blueinvoiceno"));
    }

    public static void editBLUEINVOICECONO(AbstractFormPlugin plugin, Object newValue) {
        fillBlueInvoice(plugin, plugin.getModel().getValue("blueinvoicecode"), newValue);
    }

    /**
     * 原蓝票代码号码填好后带出原开票日期
     */
    private static void fillBlueInvoice(AbstractFormPlugin plugin, Object code, Object no) {
        // Nothing is looked up until a number is present. A null code is passed as an empty
        // string.
        if (no == null || StringUtils.isBlank(no.toString())) {
            return;
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "issuetime",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(code == null ? "" : code.toString(), no.toString()).toArray());
        // When no invoice matches, the existing original issue date is kept.
        if (blue != null) {
            plugin.getModel().setValue("originalissuetime", blue.getDate("issuetime"));
        }
    }

    /**
     * 原开票日期不能晚于今天
     */
    public static void editORIGINALISSUETIME(AbstractFormPlugin plugin, Object newValue) {
        // Compares with the current moment, so a time later today that is after now is also
        // rejected. Values that are not a Date are ignored.
        if (newValue instanceof Date && ((Date) newValue).after(new Date())) {
            revert(plugin, "originalissuetime", null, ResManager.loadKDString("原开票日期不能晚于今天", "OriginalBillFormEditUtil_11",
                    "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * 来源系统推送的单据：金额、价税合计、税额不允许在页面修改（与打开时缓存的值比较）
     */
    public static void systemSourceSaveDataCheck(DynamicObject bill) {
        String billNo = bill.getString("billno");
        for (String field : new String[]{"invoiceamount", "totalamount", "totaltax"}) {
            // Cache keys are the bill number followed by the field name, for example
            // "B001invoiceamount". A blank entry means nothing was cached, and that field is not
            // checked.
            String cached = CacheHelper.get(billNo + field);
            // compareTo ignores scale, so 100 and 100.00 count as equal. Any real difference
            // throws.
            if (StringUtils.isNotBlank(cached) && new BigDecimal(cached).compareTo(bill.getBigDecimal(field)) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s来自业务系统，金额、税额、价税合计不允许修改",
                        "OriginalBillFormEditUtil_12", "imc-sim-formplugin", new Object[0]), billNo));
            }
        }
    }

    /**
     * Clears the same bill-number-prefixed keys, plus needCheckTotalAmount, so a later check for
     * that bill number finds nothing cached.
     */
    public static void removeCacheHelperEditAmount(String billNo) {
        for (String key : new String[]{"needCheckTotalAmount", "invoiceamount", "totalamount", "totaltax"}) {
            CacheHelper.remove(billNo + key);
        }
    }

    /**
     * 扩展文本字段最多200字节
     */
    public static void checkLength(String[] values) {
        // The array index gives the reported name: values[0] is reported as textfield1. The first
        // value over 200 bytes throws.
        for (int i = 0; i < values.length; i++) {
            if (GBKUtils.getGBKLength(values[i]) > TEXT_FIELD_MAX) {
                throw new KDBizException(String.format(ResManager.loadKDString("扩展字段%1$s长度不能超过%2$s字节", "OriginalBillFormEditUtil_13",
                        "imc-sim-formplugin", new Object[0]), "textfield" + (i + 1), TEXT_FIELD_MAX));
            }
        }
    }

    /**
     * 数电纸票不交付电子文件：清空交付手机、邮箱
     */
    public static void clearElePaperOtherData(IDataModel model) {
        // Only the delivery phone and email are cleared; other fields of the model are untouched.
        model.setValue("buyerphone", null);
        model.setValue("buyeremail", null);
    }
}
