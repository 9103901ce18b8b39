/*
 * Scheduled task that drives asynchronous invoice issuing under a distributed lock. It first tops
 * up the async queue from invoices still being issued, then processes recent queue records for
 * four issue channels in parallel, and finally purges old queue records at most once a day. Each
 * channel runs on a pool thread with a copy of the caller's request context. A latch sized to the
 * channel count makes the main thread wait for all of them before the purge. Batch sizes come from
 * getQueryCount.
 */
package kd.imc.sim.formplugin.issuing.task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.async.AbstractAsyncIssueHandler;
import kd.imc.sim.async.IAsyncIssueHandler;
import kd.imc.sim.common.helper.ExecutorServiceHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;

/**
 * 异步开票定时任务
 */
public class SyncTGInvoiceTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncTGInvoiceTask.class);

    // 渠道
    private static final String[] issueChannels = new String[]{"lqpt", "hbhx", "ly", "rpa"};
    /**
     * When the lock is not obtained nothing runs; any failure escaping the body is rethrown to the
     * scheduler.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // 分布式锁
        String lockKey = SyncTGInvoiceTask.class.getName();
        try (DLock dLock = DLock.create(lockKey);) {
            // 加锁成功，执行业务
            if (dLock.tryLock(1000)) {
                addTaskLog();
                // Only queue records created in the last two days are processed, the same cutoff
                // deleteAsyncLog uses for deletion.
                QFilter filter = new QFilter("createdate", ">=", DateUtils.addDay(new Date(), -2));
                // Captured on the scheduler thread so that each worker can install a copy before
                // querying.
                RequestContext context = RequestContext.get();
                ExecutorService executorService = ExecutorServiceHelper.newFixedExcecutorService();
                CountDownLatch countdownlatch = new CountDownLatch(issueChannels.length);
                for (String issueChannel : issueChannels) {
                    executorService.execute(() -> {
                        try {
                            RequestContext.copyAndSet(context);
                            QFilter _issueChannel = new QFilter("issuechannel", "=", issueChannel);
                            // For each channel, at most getQueryCount records are loaded,
                            // least-queried first and then oldest first, so records retried fewer
                            // times are handled before others.
                            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                                    "sim_async_issue_invoice",
                                    PropertieUtil.getAllPropertiesSplitByComma("sim_async_issue_invoice"),
                                    new QFilter[]{_issueChannel, filter}, String.format("%s asc, %s asc",
                                            "querycount", "createdate"),
                                    getQueryCount());
                            // Returning here still reaches the finally block, so the latch is
                            // counted down even when a channel has no work.
                            if(dynamicObjects.length == 0){
                                return;
                            }
                            // Handler failures are logged and not rethrown, so one channel's error
                            // does not stop the other workers or the purge.
                            try {
                                IAsyncIssueHandler hanler = AbstractAsyncIssueHandler.getAsyncIssueHandler(issueChannel);
                                hanler.handlerInvoice(Arrays.stream(dynamicObjects).collect(Collectors.toList()));
                            } catch (Exception e) {
                                LOGGER.error("SyncTGInvoiceTask error ", e);
                            }
                        } finally {
                            countdownlatch.countDown();
                        }
                    });
                }
                try {
                    // Waits until each of the four workers has counted down, then stops the pool
                    // from accepting more tasks.
                    countdownlatch.await();
                    executorService.shutdown();
                } catch (Exception e) {
                    LOGGER.error("SyncTGInvoiceTask error ", e);
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("异步开票定时任务执行结束");
                }
                deleteAsyncLog();
            }
        } catch (Throwable e){
            throw e;
        }
    }

    /**
     * A cache marker limits this deletion of queue records older than two days to once per day.
     */
    private void deleteAsyncLog() {
        // 一天删一次
        if(StringUtils.isNotBlank(CacheHelper.get("sim_async_issue_invoice_delte"))){
            return;
        }
        DeleteServiceHelper.delete("sim_async_issue_invoice",new QFilter("createdate", "<", DateUtils.addDay(new Date(), -2)).toArray());
        // The marker lives until the truncated time of the next day; if that is two hours away,
        // ttl is 7200 seconds. A non-positive ttl stores no marker, so the next run deletes again.
        Long endDelTime = DateUtils.trunc(DateUtils.addDay(new Date(), 1)).getTime();
        long ttl = (endDelTime - System.currentTimeMillis())/1000;
        if(ttl>0){
            CacheHelper.put("sim_async_issue_invoice_delte", "sim_async_issue_invoice_delte", Integer.parseInt(String.valueOf(ttl)));
        }
    }

    /**
     * 若异步开票任务数不超过配置的最小数量（默认20条），则在每小时第30分钟将开具中的发票补充为异步任务
     */
    public void addTaskLog (){
        try {
            // 异步开票
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(
                    "sim_async_issue_invoice",
                    String.join(",", "orderno", "querycount", "issuechannel", "govorderno", "salertaxno"),
                    null, String.format("%s asc, %s asc",
                    "querycount", "createdate"),
                    getQueryCount());
            // The threshold defaults to 20 and can be set by config. A non-numeric value throws
            // and is caught below, which skips the top-up.
            String asyncTaskAddLogMiINV = ImcConfigUtil.getValue("addLogMinInv", "addLogMinInv");
            int addLogMiINV =20;
            if(StringUtils.isNotBlank(asyncTaskAddLogMiINV)){
                addLogMiINV = Integer.parseInt(asyncTaskAddLogMiINV);
            }
            // If the queue, capped at getQueryCount rows, already holds more than the threshold,
            // nothing is added.
            if(dynamicObjects.length > addLogMiINV){
                return;
            }
             Date curDate = new Date();
            String yyyyMMddHHmmss = DateUtils.format(curDate,"yyyyMMddHHmmss");
            // Characters 10 to 11 of yyyyMMddHHmmss are the minute, so 14:30:05 yields "30";
            // records are added only by runs during minute 30.
            String endSSTime = yyyyMMddHHmmss.substring(10, 12);
            List<String> issuesources =new ArrayList<>();
            Collections.addAll(issuesources, "12","9","10");
            if("30".equals(endSSTime)){
                LOGGER.info("enterAddTaskLog");
                // Order numbers already in the loaded queue rows, used to avoid queuing the same
                // order twice.
                Set<String> orderNoArr = Arrays.stream(dynamicObjects)
                        .map(invoice -> invoice.getString("orderno"))
                        .collect(Collectors.toSet());

                // 获取满足条件的发票
                QFilter createTimeStartFilter = new QFilter("createtime", ">=", DateUtils.addDay(new Date(), -2));
                QFilter issueSourceInFilter = new QFilter("issuesource", "in", issuesources.toArray());
                // 开具中
                QFilter statusFilter = new QFilter("issuestatus", "=", IssueStatusEnum.underway.getCode());
                // Loads up to 20 invoices still being issued, created within two days with issue
                // source 12, 9 or 10, newest id first.
                DynamicObject[] intnvoiceDOS = BusinessDataServiceHelper.load(
                        "sim_vatinvoice",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                        new QFilter[]{createTimeStartFilter, issueSourceInFilter, statusFilter}, "id desc",
                        20);
                List<DynamicObject> addINV =  new ArrayList<>();
                AllEleIssueInvoiceImpl allEleIssueInvoice = new AllEleIssueInvoiceImpl();
                // Caches the lqpt-channel check per seller tax number so each number is looked up
                // once; sellers on that channel are skipped.
                Map<String, Boolean> isLeqiMap = new HashMap<>();
                for(DynamicObject invoice : intnvoiceDOS){
                    String salertaxno = invoice.getString("salertaxno");
                    if(!isLeqiMap.containsKey(salertaxno)){
                        boolean leqiChannel = EnterpriseHelper.isLqptChannel(salertaxno);
                        isLeqiMap.put(salertaxno, leqiChannel);
                    }
                    if(isLeqiMap.get(salertaxno)){
                        continue;
                    }

                    if(orderNoArr.contains(invoice.getString("orderno"))){
                        // 这边判断是否存在不需要增加数据
                        continue;
                    }
                    // Source 12 maps to the rpa channel; sources 9 and 10 map to ly.
                    String channel = "12".equalsIgnoreCase(invoice.getString("issuesource"))?"rpa":"ly";
                    addINV.add(allEleIssueInvoice.addAsyncInvoice(invoice, channel));
                }
                if(addINV.size() >0) {
                    SaveServiceHelper.save(addINV.toArray(new DynamicObject[0]));
                }

                LOGGER.info("enterAddTaskLogSize");
            }
        }catch (Exception e){
            // Errors are logged and swallowed so the main run still goes on to process the queue.
            LOGGER.error("addTaskLog"+ e.getMessage(), e);
        }

    }

    /**
     * Reads the batch size from config; a missing or non-numeric value leaves the default of 500.
     */
    public static int getQueryCount() {
        int queryCount = 500;
        try {
            String s = ImcConfigUtil.getValue(CacheKeyEnum.ASYNC_ISSUE_INVOICE_QUERY_COUNT);
            queryCount = Integer.parseInt(s);
        } catch (Exception e) {
        }
        return queryCount;
    }
}
