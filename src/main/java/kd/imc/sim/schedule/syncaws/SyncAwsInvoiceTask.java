/*
 * Scheduled job that, only when the starry-sky config value is "1", queues invoice-sync log
 * records for enterprise main orgs with a tax number. Under a named lock, beginSync loads those
 * orgs, their enabled cloud configs and any sim sync logs already at status "2". It then builds
 * one new status "2" log per remaining tax number whose credentials are all filled, saves the
 * batch and passes the saved primary keys to AwsSyncInvoicePlugin. createHisSyncLog fills each
 * record from the config and the org found by tax number.
 */
package kd.imc.sim.schedule.syncaws;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.formplugin.issuing.AwsSyncInvoicePlugin;

/**
 * @description: 同步aws销项发票数据定时任务
 */
public class SyncAwsInvoiceTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(SyncAwsInvoiceTask.class);


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The request context and parameter map are ignored; all the work starts from the config
        // check in syncAwsInvoice.
        this.syncAwsInvoice();
    }

    /**
     * 星空环境下，定时同步aws销项发票数据
     */
    public void syncAwsInvoice() {
        // Only the exact string "1" enables syncing; null or any other value logs and returns
        // before any query runs.
        boolean isStarrySky = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_STARRY_SKY));
        if (!isStarrySky) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("非星空，不同步aws销项发票数据");
            }
            return;
        }

        beginSync();
    }

    public void beginSync() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("定时同步aws销项发票数据... ");
        }

        // tryLock returning false means the lock is already held, so this run logs and exits
        // without waiting; try-with-resources closes the lock on every exit path.
        try (DLock lock = DLock.create("SyncAwsInvoiceTask", "SyncAwsInvoiceTask")) {
            if (!lock.tryLock()) {
                LOGGER.info("SyncAwsInvoiceTask-Lock");
                return;
            }

            // 1.组织列表：企业主体，且存在税号
            QFilter qFilter = new QFilter("enterprisemainorg", "=", "1")
                    .and("epinfo.number", "!=", null)
                    .and("epinfo.number", "!=", "");
            DynamicObjectCollection orgs = QueryServiceHelper.query("bdm_org",
                    String.join(",", "id", "name", "epinfo.name", "epinfo.number"),
                    qFilter.toArray());
            if (CollectionUtils.isEmpty(orgs)) {
                return;
            }
            // When several orgs share a tax number, the merge function keeps the first one
            // returned by the query and drops the rest.
            Map<String, DynamicObject> taxNoOrgMap = orgs.stream()
                    .collect(Collectors.toMap(k -> k.getString("epinfo.number"), v -> v, (v1, v2) -> v1));

            // 2.查询这些税号下已启用的云端配置
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE)
                    .and("taxregnum", "in", orgs.stream()
                            .map(org -> org.getString("epinfo.number"))
                            .toArray());
            // Configs are limited to the tax numbers of the orgs found above. client_secret and
            // encrypt_key are read only for the blank check below and are not copied to the log.
            DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg",
                    "taxregnum,firmname,client_id,client_secret,encrypt_key",
                    new QFilter[]{enableQFilter});
            if (CollectionUtils.isEmpty(configResult)) {
                return;
            }

            // 3.查询这些税号下生成中（status=2）的同步任务
            QFilter filter = new QFilter("status", "=", "2")
                    .and("tax_no", "in", configResult.stream().map(config -> config.getString("taxregnum")).toArray())
                    .and("appid", "=", "sim");
            DynamicObjectCollection hisSyncLogList = QueryServiceHelper.query("bdm_his_sync_log",
                    "tax_no", new QFilter[]{filter});
            // Any tax number that already has a pending sim log is skipped below, so each tax
            // number has at most one pending task.
            Set<String> existTaxNoSet = hisSyncLogList.stream().map(sync -> sync.getString("tax_no")).collect(Collectors.toSet());

            ZoneId zone = ZoneId.systemDefault();
            // Both bounds are local midnight in the system zone; for a run on the 10th, yesterday
            // is the 9th at 00:00 and beforeYesterday is the 8th at 00:00.
            Date yesterday = Date.from(LocalDate.now().minusDays(1).atStartOfDay().atZone(zone).toInstant());
            Date beforeYesterday = Date.from(LocalDate.now().minusDays(2).atStartOfDay().atZone(zone).toInstant());

            List<DynamicObject> saveList = new ArrayList<>(configResult.size());

            for (DynamicObject config : configResult) {
                // 4.该税号不存在生成中的任务，才新增数据下载任务
                String taxNo = config.getString("taxregnum");
                if (existTaxNoSet.contains(taxNo)) {
                    continue;
                }

                // 5.云端配置client_id，client_secret，encrypt_key存在
                if (StringUtils.isBlank(config.getString("client_id"))
                        || StringUtils.isBlank(config.getString("client_secret"))
                        || StringUtils.isBlank(config.getString("encrypt_key"))) {
                    continue;
                }

                DynamicObject hisSyncLog = createHisSyncLog(config, yesterday, beforeYesterday, taxNoOrgMap);
                if (hisSyncLog != null) {
                    saveList.add(hisSyncLog);
                }

                // Marking the tax number as handled stops a second config with the same tax number
                // from queuing another log in this run, even when createHisSyncLog returned null.
                existTaxNoSet.add(taxNo);
            }

            if (!CollectionUtils.isEmpty(saveList)) {
                // Saving first gives each record its primary key, which getPkValue then reads for
                // the plugin call.
                ImcSaveServiceHelper.save(saveList);

                AwsSyncInvoicePlugin plugin = new AwsSyncInvoicePlugin();
                plugin.syncAwsInvoice(saveList.stream().map(DataEntityBase::getPkValue).toArray());
            }
        }
    }

    /**
     * Returns null when the map holds no org for the config's tax number; the caller then adds
     * nothing.
     */
    private DynamicObject createHisSyncLog(DynamicObject config, Date yesterDay, Date beforeYesterday, Map<String, DynamicObject> taxNoOrgMap) {
        String taxNo = config.getString("taxregnum");
        DynamicObject org = taxNoOrgMap.get(taxNo);
        if (org == null) {
            return null;
        }

        // 新增生成中的同步任务，数据区间为前天至昨天
        DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("bdm_his_sync_log");
        // Status "2" matches the pending filter in beginSync, so later runs skip this tax number
        // while the log stays pending. The data range runs from beforeYesterday to yesterday.
        syncLog.set("deal_times", 0);
        syncLog.set("start_time", new Date());
        syncLog.set("success", 0);
        syncLog.set("page_no", 0);
        syncLog.set("appid", "sim");
        // The user id string from the current request context is parsed as a long; a non-numeric
        // id throws NumberFormatException.
        syncLog.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        syncLog.set("data_date", "");
        syncLog.set("status", "2");
        syncLog.set("org", org.get("id"));
        syncLog.set("tax_no", taxNo);
        syncLog.set("company_name", org.get("epinfo.name"));
        syncLog.set("data_date_start", beforeYesterday);
        syncLog.set("data_date_end", yesterDay);
        syncLog.set("sync_type", "2");
        syncLog.set("clientid", config.get("client_id"));
        return syncLog;
    }
}
