/*
 * Scheduled job that resubmits invoices whose automatic issue failed. It reads failure records
 * created in the last seven days and loads the matching sim_vatinvoice rows by order number. It
 * then sends them to the issuing message queue, one batch per organization and invoice type. A
 * cluster-wide lock on the class name keeps runs from overlapping.
 */
package kd.imc.sim.schedule.issue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.LyServerInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.formplugin.issuing.task.SyncTGInvoiceTask;

public class FailAutoIssueTask extends AbstractTask {

    private static final Log LOGGER = LogFactory.getLog(LyServerInvoiceHelper.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("IssueFailAutoIssueTaskStart");
        try (DLock lock = DLock.create(FailAutoIssueTask.class.getName())) {
            // Waits up to one second for the lock. A run that cannot get it returns without doing
            // any work.
            boolean lockSuccess = lock.tryLock(1000L);
            if (!lockSuccess) {
                return;
            }
            QFilter qFilter = new QFilter("createdate", ">=", DateUtils.addDay(new Date(), -7));
            // Oldest records come first, capped at the count from
            // SyncTGInvoiceTask.getQueryCount(). The seven-day window counts back from the current
            // moment, not from midnight.
            DynamicObject[] autoInvoice = BusinessDataServiceHelper.load("sim_fail_auto_issue", "orderno", qFilter.toArray(), String.format("%s asc", "createdate"), SyncTGInvoiceTask.getQueryCount());
            if (autoInvoice.length == 0) {
                return;
            }
            try {
                LOGGER.info(String.format("IssueFailAutoIssueTask issue size: %d", autoInvoice.length));
                // Only invoices whose orderno appears in a loaded failure record are fetched. A
                // failure record with no matching invoice contributes nothing.
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                        String.join(",", "issuestatus", "result", "id", "invoiceamount", "salertaxno", "jqbh",
                                "orderno", "orgid", "invoicetype", "issuesource"),
                        OrgHelper.getIdFilter(Arrays.stream(autoInvoice).map(auto -> auto.getString("orderno"))
                                .collect(Collectors.toList()), "orderno").toArray());
                // 按orgid、发票种类分组
                Map<String, List<DynamicObject>> invoiceTypeGroup = Arrays.stream(invoices)
                        .collect(Collectors.groupingBy(k -> DynamicObjectUtil.getDynamicObjectLongValue(k.get("orgid"))
                                + "!!!!" + k.getString("invoicetype")));
                // The grouping key joins the org id and the invoice type with !!!!, so orgid 100
                // with invoicetype T gives 100!!!!T. Each MQ submission therefore holds invoices
                // of a single org and type.
                invoiceTypeGroup.forEach(
                        (k, list) -> IssueInvoiceMqHelper.submitInvoice2MQ(list.toArray(new DynamicObject[0])));
            } catch (Exception e) {
                // Errors from loading or submitting are logged and swallowed. Groups submitted
                // before the failure remain submitted.
                LOGGER.error("IssueFailAutoIssueTask error ", e);
            }
        }
    }
}
