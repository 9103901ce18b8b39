/*
 * Shared base for scheduled invoice-sync handlers. checkData lets a run proceed only on the
 * configured day of month (default 5) and only if no cache marker for the same task type and
 * organization exists; a marker blocks repeats for an hour. saveImportTaskData then saves a
 * history-invoice import task covering last month, built by HistoryInvoiceDataImportService.
 */
package kd.imc.sim.schedule.service;

import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.utils.DateUtils;
import kd.imc.sim.formplugin.issuing.dataimport.HistoryInvoiceDataImportService;

/**
 * 同步发票的公共类，获取数据，支撑后续业务
 */
public class AbstractInvoiceSyncHandle implements BusinessAutoHandle {
    private final static Log LOGGER = LogFactory.getLog(AbstractInvoiceSyncHandle.class);

    private static final String CACHE_KEY = "AbstractInvoiceSyncHandle:%s:%s";

    private static final String CONFIG_TYPE = "sim_his_inv_data_imp";
    private static final String CONFIG_KEY = "task_date";

    /**
     * 未配置执行日期时，默认每月5日执行
     */
    private static final int EXEC_DAY = 5;

    @Override
    public boolean supportTask(DynamicObject autoTaskObj) {
        return false;
    }

    @Override
    public void handleTask(DynamicObject autoTaskObj) {

    }

    /**
     * The day comes from config sim_his_inv_data_imp / task_date; a non-numeric value makes
     * parseInt throw. The date check runs first, so the marker is only set on the matching day.
     */
    protected boolean checkData(DynamicObject autoTaskObj) {
        String taskDateStr = ImcConfigUtil.getValue(CONFIG_TYPE, CONFIG_KEY);
        int taskDate = EXEC_DAY;
        if (StringUtils.isNotEmpty(taskDateStr)) {
            taskDate = Integer.parseInt(taskDateStr);
        }
        if (!checkTaskDate(taskDate)){
            LOGGER.info("AbstractInvoiceSyncHandle 未到执行任务的日期，跳过");
            return Boolean.FALSE;
        }
        String orgId = autoTaskObj.getDynamicObject("org").getString("id");
        String taskType = autoTaskObj.getString("type");
        return checkRepeatTask(orgId, taskType);
    }

    /**
     * 防止定时任务重复触发
     * @param orgId 税务组织
     * @param taskType 任务类型
     * @return 是否执行定时任务
     */
    private boolean checkRepeatTask(String orgId, String taskType) {
        // E.g. type "A" and org 100 give key AbstractInvoiceSyncHandle:A:100; the first caller
        // stores a marker and gets true, and later callers with that key get false while it
        // exists.
        String cacheKey = String.format(CACHE_KEY, taskType, orgId);
        if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
            LOGGER.info("AbstractInvoiceSyncHandle is Running,this task is stopped:{}", cacheKey);
            return Boolean.FALSE;
        }
        // 1 hour
        CacheHelper.put(cacheKey, "id", 60 * 60);
        return Boolean.TRUE;
    }

    /**
     * 下载发票时，需要生成导入任务。下载历史发票已有，复用其逻辑
     * @param autoTaskObj 自动任务
     * @param dataType 数据类型
     */
    protected void saveImportTaskData(DynamicObject autoTaskObj, String dataType){
        DynamicObject orgInfo = BusinessDataServiceHelper.loadSingle(autoTaskObj.getDynamicObject("org").getPkValue(), "bdm_org");
        DynamicObject epInfo = orgInfo.getDynamicObject("epinfo");
        // Without an enterprise on the organization, no import task is saved.
        if (epInfo == null) {
            LOGGER.info("AbstractInvoiceSyncHandle 通过组织:{}获取企业为空，跳过", autoTaskObj.getDynamicObject("org").getPkValue());
            return;
        }
        epInfo = BusinessDataServiceHelper.loadSingle(epInfo.getPkValue(), "bdm_enterprise_baseinfo");
        String invoiceType = autoTaskObj.getString("invoicetype");
        List<String> dateRangeList = Collections.singletonList(DateUtils.getLastMonth());
        String issueChannel = epInfo.getString("issuechannel");
        // Issue channel "0" selects download channel "2"; any other value, including null, selects
        // "1".
        boolean rpaChannel = "0".equals(issueChannel);
        // rpa 下载 2，api 下载 1
        String downloadChannel = rpaChannel ? "2" : "1";
        DynamicObject historyImportTaskData = HistoryInvoiceDataImportService.getHistoryImportTaskData(epInfo, dataType, invoiceType,
                downloadChannel, null, dateRangeList);
        historyImportTaskData.set("org", orgInfo);
        // 保存
        ImcSaveServiceHelper.save(historyImportTaskData);
    }

    /**
     * Matches only the exact day of month, so a day past the month's length, such as 31 in April,
     * matches nothing that month.
     */
    private boolean checkTaskDate(int day) {
        LocalDate now = LocalDate.now();
        return now.getDayOfMonth() == day;
    }

}
