/*
 * Applies the red-letter confirmation rules to negative fully digital invoice bills.
 * isRedConfirmBill decides whether a bill falls under these rules. checkOriginalBillRedConfirmInfo
 * requires a blue invoice number and an existing confirmation. checkRedConfirmBillNoUsed rejects a
 * confirmation number that another bill already binds or that an issued invoice already carries.
 * getBillUsedFilter and getFilter build the queries for picking confirmations, and
 * matchBillRedReason maps a confirmation's reason code to the bill's reason code.
 */
package kd.imc.bdm.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.table.RedReasonEnum;
import kd.imc.bdm.common.util.InvoiceUtils;

/**
 * 红字确认单(sim_red_confirm_bill，number为确认单编号)与开具红字数电票的开票申请单(sim_original_bill，infocode为确认单编号)
 */
public final class RedConfirmHelper {

    /** 确认单开具状态：开票失败、待开票 */
    private static final String[] NOT_ISSUED = {"2", "3"};

    private RedConfirmHelper() {
    }

    /**
     * 单据是否须凭红字确认单开具（数电票的负数单据）
     */
    public static boolean isRedConfirmBill(DynamicObject bill) {
        // Both conditions are required: a zero amount, or any type that is not fully digital, does
        // not need a confirmation.
        return InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                && bill.getBigDecimal("invoiceamount").compareTo(BigDecimal.ZERO) < 0;
    }

    /**
     * 红字单据须有蓝票号码，绑定的确认单须存在
     */
    public static void checkOriginalBillRedConfirmInfo(DynamicObject bill) {
        String billNo = bill.getString("billno");
        if (StringUtils.isBlank(bill.getString("blueinvoiceno"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%s)的蓝票号码不能为空", "RedConfirmHelper_0",
                    "imc-bdm-common", new Object[0]), billNo));
        }
        String infoCode = bill.getString("infocode");
        // A blank infocode passes; the existence check runs only when a confirmation number is
        // bound.
        if (StringUtils.isNotBlank(infoCode) && !QueryServiceHelper.exists("sim_red_confirm_bill",
                new QFilter("number", "=", infoCode).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据编号(%1$s)的红字确认单%2$s不存在", "RedConfirmHelper_1",
                    "imc-bdm-common", new Object[0]), billNo, infoCode));
        }
    }

    /**
     * 确认单编号不能已被其他单据绑定或已开具红票
     */
    public static void checkRedConfirmBillNoUsed(DynamicObject bill) {
        String infoCode = bill.getString("infocode");
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        DynamicObject other = BusinessDataServiceHelper.loadSingle("sim_original_bill", "billno,infocode",
                new QFilter("infocode", "=", infoCode).and("id", "!=", bill.getPkValue()).toArray());
        if (other != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%1$s已被单据%2$s使用", "RedConfirmHelper_2",
                    "imc-bdm-common", new Object[0]), infoCode, other.getString("billno")));
        }
        // This runs after the binding check, so a number that is both bound elsewhere and already
        // issued reports the binding.
        checkInvoiceExistConfirmBillNo(infoCode);
    }

    /**
     * 确认单（多个以逗号分隔）已开具红票时提示
     */
    public static void checkInvoiceExistConfirmBillNo(String confirmBillNos) {
        if (StringUtils.isBlank(confirmBillNos)) {
            return;
        }
        // Blank pieces are dropped, so "A,,B" queries only A and B. Pieces are not trimmed, so "
        // B" is treated as a different number from B.
        List<String> numbers = Arrays.stream(confirmBillNos.split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "infocode,invoiceno",
                new QFilter("infocode", "in", numbers).toArray());
        if (invoice != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%1$s已开具红票%2$s", "RedConfirmHelper_3",
                    "imc-bdm-common", new Object[0]), invoice.getString("infocode"), invoice.getString("invoiceno")));
        }
    }

    /**
     * 未被使用的确认单：未开具，且未被开票申请单绑定
     */
    public static QFilter getBillUsedFilter() {
        // Collects the infocode of every bill with a non-empty number, with duplicates removed, so
        // they can be excluded below.
        Object[] usedNumbers = Arrays.stream(BusinessDataServiceHelper.load("sim_original_bill", "infocode",
                new QFilter("infocode", "!=", "").toArray())).map(bill -> bill.getString("infocode"))
                .filter(StringUtils::isNotBlank).distinct().toArray();
        // Keeps confirmations in status 2 or 3 whose number no bill uses.
        return new QFilter("issuestatus", "in", NOT_ISSUED).and("number", "not in", usedNumbers);
    }

    /**
     * 组织的某张确认单
     */
    public static QFilter getFilter(String confirmBillNo, long orgId) {
        // Adds the organization's createorg filter, so a confirmation with the same number but
        // created by another organization does not match.
        return new QFilter("number", "=", confirmBillNo).and(ImcBaseDataHelper.getRedConfirmFilter(orgId));
    }

    /**
     * 确认单的冲红原因对应的单据冲红原因
     */
    public static String matchBillRedReason(Object confirmRedReason) {
        // Null gives null; otherwise the reason's string form is looked up in RedReasonEnum.
        return confirmRedReason == null ? null : RedReasonEnum.getTypeCodeByConfirmCode(confirmRedReason.toString());
    }
}
