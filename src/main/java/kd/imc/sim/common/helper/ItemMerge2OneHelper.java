/*
 * Handles invoices whose items were merged (mergelable 1), so their lines no longer match source
 * bill items. It also checks whether all invoices linked to a bill can be rolled back.
 * dealOriginalBillNumDifference follows sim_bill_inv_relation from doc (tbillid) to bill (sbillid)
 * and zeroes unpushnum. checkRelateOriginalBillInvoicesIsWait walks the same relation in both
 * directions to gather every sibling invoice of the selection.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.CheckBillRelateInvoiceVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * 明细合并处理（mergelable=1，如指定折扣行）过的发票：发票行的数量不再与单据明细一一对应
 */
public final class ItemMerge2OneHelper {

    private ItemMerge2OneHelper() {
    }

    public static boolean isNeedNumExtraDeal(String mergeLable) {
        // Null or any value other than "1" means no extra handling.
        return "1".equals(mergeLable);
    }

    /**
     * 处理原始单据的数量差异：合并处理过的发票（或红字信息表）的来源单据，其明细的数量全部视为已下推（unpushnum 置0）
     */
    public static void dealOriginalBillNumDifference(DynamicObject[] docs) {
        List<Object> docIds = new ArrayList<>();
        for (DynamicObject doc : docs) {
            if (isNeedNumExtraDeal(doc.getString("mergelable"))) {
                docIds.add(doc.getPkValue());
            }
        }
        // Nothing is loaded or saved when no merged doc is given.
        if (docIds.isEmpty()) {
            return;
        }
        List<Object> billIds = new ArrayList<>();
        // Each relation row links a merged doc to a source bill, and one bill may appear more than
        // once.
        for (DynamicObject relation : QueryServiceHelper.query("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "in", docIds).toArray())) {
            billIds.add(relation.get("sbillid"));
        }
        // Loads full bills so their item collections can be changed and saved.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            // Every item of every related bill is zeroed, not only the items behind the merged
            // lines.
            bill.getDynamicObjectCollection("sim_original_bill_item").forEach(item -> item.set("unpushnum", BigDecimal.ZERO));
        }
        ImcSaveServiceHelper.save(bills);
    }

    /**
     * 发票的开票申请单关联的全部发票须都还未开具；返回是否含所选以外的发票、是否有开票失败的发票
     */
    public static CheckBillRelateInvoiceVo checkRelateOriginalBillInvoicesIsWait(Object[] invoicePks) {
        QFilter notDeleted = new QFilter("isdelete", "!=", "Y");
        // Step 1: the bills behind the selected invoices, ignoring relation rows marked deleted.
        Object[] billIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "sbillid",
                new QFilter("tbillid", "in", invoicePks).and(notDeleted).toArray())).map(r -> r.get("sbillid")).distinct().toArray();
        // Step 2: every invoice of those bills, including ones the user did not select.
        Object[] invoiceIds = Arrays.stream(BusinessDataServiceHelper.load("sim_bill_inv_relation", "tbillid",
                new QFilter("sbillid", "in", billIds).and(notDeleted).toArray())).map(r -> r.get("tbillid")).distinct().toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "orderno,issuestatus",
                new QFilter("id", "in", invoiceIds).toArray());
        CheckBillRelateInvoiceVo result = new CheckBillRelateInvoiceVo();
        List<Object> selected = Arrays.asList(invoicePks);
        for (DynamicObject invoice : invoices) {
            String issueStatus = invoice.getString("issuestatus");
            // Each invoice's issue status must be in BatchInvoiceControl's set. Otherwise the
            // whole check throws, naming the invoice's orderno.
            if (!BatchInvoiceControl.getInvoiceStatusSet().contains(issueStatus)) {
                throw new KDBizException(String.format(ResManager.loadKDString("流水号%s的发票已提交开票或已开票，单据关联的发票无法回退",
                        "ItemMerge2OneHelper_0", "imc-sim-formplugin", new Object[0]), invoice.getString("orderno")));
            }
            // Sticky OR: once any invoice has the failed code, the flag stays true.
            result.setIssueFailedExist(result.isIssueFailedExist() || IssueStatusEnum.failed.getCode().equals(issueStatus));
        }
        List<Object> others = Arrays.stream(invoices).map(DynamicObject::getPkValue)
                .filter(pk -> selected.stream().noneMatch(s -> String.valueOf(s).equals(String.valueOf(pk)))).collect(Collectors.toList());
        result.setContainOtherInvoice(!others.isEmpty());
        return result;
    }
}
