/*
 * Issues a batch of invoices synchronously under distributed locks. submitInvoice2MQ marks every
 * invoice not yet issued as submitted and saves the batch. It then groups those invoices by a lock
 * key made from seller tax number and device number. For each group, in the order the keys were
 * first seen, it holds a DLock and, one invoice at a time, marks it underway and calls
 * IssueInvoiceService.doIssueInvoice.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 提交开票：同一销方税号、同一开票设备的发票串行开具（分布式锁），逐张开具并写回结果
 */
public final class IssueInvoiceMqHelper {

    private static final Log LOGGER = LogFactory.getLog(IssueInvoiceMqHelper.class);

    private IssueInvoiceMqHelper() {
    }

    /**
     * 开票锁：销方税号+设备编号
     */
    public static String getIssueInvoiceLockKey(String salerTaxNo, String jqbh) {
        // null parts become empty text, so tax number "A1" with a null jqbh gives
        // "imc_sim_issue_invoice_A1_".
        return "imc_sim_issue_invoice_" + StringUtils.defaultString(salerTaxNo) + "_" + StringUtils.defaultString(jqbh);
    }

    /**
     * 提交开票：先置为已提交，再按销方税号、设备分组在锁内逐张开具
     */
    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        if (invoices == null || invoices.length == 0) {
            return;
        }
        for (DynamicObject invoice : invoices) {
            // Invoices already in the ok status keep that status and are left out of issuing.
            if (!IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))) {
                invoice.set("issuestatus", IssueStatusEnum.submit.getCode());
            }
        }
        // The save runs before any lock is taken, so the submitted status is stored even if
        // issuing later fails.
        ImcSaveServiceHelper.save(invoices);
        Map<String, List<DynamicObject>> groups = Arrays.stream(invoices)
                .filter(invoice -> !IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus")))
                .collect(Collectors.groupingBy(invoice -> getIssueInvoiceLockKey(invoice.getString("salertaxno"),
                        invoice.getString("jqbh")), LinkedHashMap::new, Collectors.toList()));
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // try-with-resources releases the lock on every exit. An exception from one invoice
            // stops the rest of its group and all later groups.
            try (DLock lock = DLock.create(group.getKey())) {
                lock.lock();
                for (DynamicObject invoice : group.getValue()) {
                    // The underway status is set on the object before the call, and this method
                    // does not save it.
                    invoice.set("issuestatus", IssueStatusEnum.underway.getCode());
                    IssueInvoiceService.doIssueInvoice(invoice);
                    LOGGER.info("submitInvoice2MQ " + invoice.getString("orderno") + " -> " + invoice.getString("issuestatus"));
                }
            }
        }
    }
}
