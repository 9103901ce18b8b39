/*
 * Pulls sales invoices from the invoice cloud for each sync log and stores them locally.
 * syncAwsInvoice loads the logs and calls sync once per log. sync gets an access token from the
 * tax number's enabled cloud config and pages through the query endpoint, and saveInvoice inserts
 * or updates one invoice per returned record. The sync log object is shared: sync writes page_no
 * and success into it, and syncAwsInvoice saves it with the final status.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.service.AwsFpyService;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;

/**
 * 同步发票云（aws）的销项发票：按同步任务（bdm_his_sync_log）的税号和数据区间分页查询发票云，
 * 本地没有的发票新增到任务的组织下，已有的更新发票状态；任务记录页数、成功数，完成（1）或失败（3）
 */
public class AwsSyncInvoicePlugin {

    private static final Log LOGGER = LogFactory.getLog(AwsSyncInvoicePlugin.class);
    private static final String QUERY_PATH = "/sales/invoice/query";
    private static final int PAGE_SIZE = 100;

    /**
     * Each log is handled on its own. A RuntimeException marks that log failed ("3") with its
     * message, and the loop moves on to the next log. deal_times and end_time are updated, and the
     * log is saved, whether the sync succeeded or failed.
     */
    public void syncAwsInvoice(Object[] syncLogIds) {
        for (DynamicObject syncLog : BusinessDataServiceHelper.load(syncLogIds, EntityMetadataCache.getDataEntityType("bdm_his_sync_log"))) {
            try {
                sync(syncLog);
                syncLog.set("status", "1");
            } catch (RuntimeException e) {
                LOGGER.error("syncAwsInvoice " + syncLog.getString("tax_no"), e);
                syncLog.set("status", "3");
                syncLog.set("errmsg", e.getMessage());
            }
            syncLog.set("deal_times", syncLog.getInt("deal_times") + 1);
            syncLog.set("end_time", new Date());
            ImcSaveServiceHelper.update(syncLog);
        }
    }

    private void sync(DynamicObject syncLog) {
        String taxNo = syncLog.getString("tax_no");
        // Credentials come from the enabled config whose taxregnum equals the log's tax number.
        // When there is no such config, the method throws, and syncAwsInvoice records the failure.
        DynamicObject config = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "client_id,client_secret",
                new QFilter("taxregnum", "=", taxNo).and("enable", "=", Boolean.TRUE).toArray());
        if (config == null) {
            throw new KDBizException("税号" + taxNo + "未启用发票云配置");
        }
        AwsFpyService awsFpyService = AwsFpyService.newInstance();
        String url = awsFpyService.getBaseUrl() + QUERY_PATH + "?access_token="
                + awsFpyService.getAccessToken(config.getString("client_id"), config.getString("client_secret"));
        JSONObject query = new JSONObject();
        query.put("taxNo", taxNo);
        query.put("startDate", DateUtils.format(syncLog.getDate("data_date_start"), "yyyy-MM-dd"));
        query.put("endDate", DateUtils.format(syncLog.getDate("data_date_end"), "yyyy-MM-dd"));
        query.put("pageSize", PAGE_SIZE);
        // pageNo is incremented before each request, so the first request asks for page 1.
        int pageNo = 0;
        int total;
        int success = 0;
        // The loop stops once the pages fetched cover total. With total 250, pages 1, 2 and 3 are
        // requested (3 × 100 = 300, which is not below 250). With total 0, only page 1 is
        // requested.
        do {
            query.put("pageNo", ++pageNo);
            JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(url, null, query.toJSONString(), 10000, 60000));
            // Any errcode other than "0000" aborts the whole log. Records saved from earlier pages
            // stay saved, and page_no keeps the last completed page.
            if (!"0000".equals(answer.getString("errcode"))) {
                throw new KDBizException(answer.getString("description"));
            }
            // total is refreshed from every response, so the stop condition always uses the latest
            // count.
            total = answer.getIntValue("totalElement");
            for (Object invoice : answer.getJSONArray("data")) {
                saveInvoice(syncLog, (JSONObject) invoice);
                success++;
            }
            syncLog.set("page_no", pageNo);
        } while (pageNo * PAGE_SIZE < total);
        // success counts every record processed, inserts and updates alike. It is written only
        // after all pages have finished.
        syncLog.set("success", success);
    }

    /**
     * Looks up the local invoice by the cloud record's code and number, loading all properties.
     */
    private void saveInvoice(DynamicObject syncLog, JSONObject awsInvoice) {
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                InvoiceUtils.getInvoiceFilter(awsInvoice.getString("invoicecode"), awsInvoice.getString("invoiceno")).toArray());
        if (invoice == null) {
            invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // A new invoice is filled from the cloud JSON, placed under the log's organization and
            // given issue status ok.
            DynamicObjectUtil.json2DynamicObjectContainItems(awsInvoice, invoice, false);
            invoice.set("orgid", syncLog.get("org"));
            invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        } else {
            // For an invoice already stored, only invoicestatus is taken from the cloud; all other
            // local fields stay as they are.
            invoice.set("invoicestatus", awsInvoice.getString("invoicestatus"));
        }
        ImcSaveServiceHelper.save(invoice);
    }
}
