package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.CheckBillRelateInvoiceVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 开票申请单明细合并为一行（按合并数量处理）生成的发票：mergelable 为 1
 */
public final class ItemMerge2OneHelper {

    private ItemMerge2OneHelper() {
    }

    /**
     * 是否合并处理过数量的发票
     */
    public static boolean isNeedNumExtraDeal(String mergeLable) {
        return "1".equals(mergeLable);
    }

    /**
     * 发票的开票申请单关联的全部发票须都还未开具；返回是否含所选以外的发票、是否有开票失败的发票
     */
    public static CheckBillRelateInvoiceVo checkRelateOriginalBillInvoicesIsWait(Object[] invoicePks) {
        QFilter notDeleted = new QFilter("isdelete", "!=", "Y");
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "in", invoicePks).and(notDeleted).toArray())).map(r -> r.get("sbillid")).distinct().toArray();
        Object[] invoiceIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and(notDeleted).toArray())).map(r -> r.get("tbillid")).distinct().toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "orderno,issuestatus",
                new QFilter("id", "in", invoiceIds).toArray());
        CheckBillRelateInvoiceVo result = new CheckBillRelateInvoiceVo();
        List<Object> selected = Arrays.asList(invoicePks);
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            if (!BatchInvoiceControl.getInvoiceStatusSet().contains(issueStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号%s的发票已提交开票或已开票，单据关联的发票无法回退",
                        "ItemMerge2OneHelper_0", "imc-sim-formplugin", new Object[0]), invoice.getString("orderno")));
            }
            result.setIssueFailedExist(result.isIssueFailedExist() || IssueStatusEnum.failed.getCode().equals(issueStatus));
        }
        List<Object> others = Arrays.stream(invoices).map(DynamicObject::getPkValue)
                .filter(pk -> selected.stream().noneMatch(s -> String.valueOf(s).equals(String.valueOf(pk)))).collect(Collectors.toList());
        result.setContainOtherInvoice(!others.isEmpty());
        return result;
    }
}
