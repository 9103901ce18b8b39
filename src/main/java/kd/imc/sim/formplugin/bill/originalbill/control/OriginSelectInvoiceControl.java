package kd.imc.sim.formplugin.bill.originalbill.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.RelationHelper;

/**
 * 开票申请单的逆向操作（红冲、作废、重开）选择发票
 */
public final class OriginSelectInvoiceControl {

    private OriginSelectInvoiceControl() {
    }

    public static boolean isReverseOperation(String operateKey) {
        return isRedOperation(operateKey) || isInvalidOperation(operateKey) || "bill_reopen".equals(operateKey);
    }

    public static boolean isRedOperation(String operateKey) {
        return "bill_red".equals(operateKey) || "bill_red_reopen".equals(operateKey);
    }

    public static boolean isInvalidOperation(String operateKey) {
        return "bill_invalid".equals(operateKey) || "bill_invalid_reopen".equals(operateKey);
    }

    public static String getReverseOperateName(String operateKey) {
        return isRedOperation(operateKey) ? "红冲" : isInvalidOperation(operateKey) ? "作废" : "重开";
    }

    /**
     * 单据开出的、可做该操作的蓝字发票：作废要正常状态，红冲、重开要正常或部分红冲
     */
    public static List<DynamicObject> geFilterInvoice(Object[] billIds, String operateKey) {
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id", new QFilter("id", "in", billIds).toArray());
        List<DynamicObject> invoices = new ArrayList<>();
        for (DynamicObject invoice : RelationHelper.loadInvoiceByBills(bills)) {
            String status = invoice.getString("invoicestatus");
            if (IssueType.BLUE_INVOICE.getTypeCode().equals(invoice.getString("issuetype")) && (isInvalidOperation(operateKey)
                    ? InvoiceStatus.isAbsoluteNormal(status) : InvoiceStatus.isNormalInvIncludePartRed(status))) {
                invoices.add(invoice);
            }
        }
        return invoices;
    }
}
