/*
 * Scheduled job that, for every enterprise whose issuechannel is in LQPT_CHANNEL, totals its
 * successful platform invoices into one unconfirmed sim_lqpt_summary record. The totals cover the
 * month containing the day before the summary day. Enterprises that already have a confirmed
 * summary in that window, or whose tax number yields no organization, are skipped. New records
 * replace the unconfirmed ones for the same enterprises through a delete-then-save step. During
 * days 1 to 12 of the current month, summary_confirm also runs on last month's unconfirmed
 * records.
 */
package kd.imc.sim.schedule.lqpt;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.table.EnterPriseBaseInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企平台开票量汇总定时任务，统计汇总日前一天所在月份的开票量
 */
public class SimLqptSummaryTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(SimLqptSummaryTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // 查询乐企平台通道的税号列表
        DynamicObject[] epInfos = BusinessDataServiceHelper.load("bdm_enterprise_baseinfo",
                String.join(",", "number", "enterpriserole"),
                new QFilter("issuechannel", "in", EnterPriseBaseInfoConstant.LQPT_CHANNEL).toArray());
        if (epInfos.length == 0) {
            if (logger.isInfoEnabled()) {
                logger.info("未查询到开票通道为乐企的企业，无需汇总计算");
            }
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("开始执行乐企汇总定时任务");
        }

        //获取summary_day，默认为今天
        Date today;
        // The bdm_lqpt summary_day setting overrides the current date, so a past month can be
        // recomputed. A blank value means today.
        String summaryDay = ImcConfigUtil.getValue("bdm_lqpt", "summary_day");
        if (StringUtils.isNotBlank(summaryDay)) {
            today = DateUtils.handleDate(summaryDay);
        } else {
            today = new Date();
        }

        logger.info(String.format("开始查询%s的汇总数据", DateUtils.format(today, "yyyy-MM")));

        //获取前一天所在月份的第一天
        Date firstDayOfMonth = DateUtils.getFirstDateOfMonth(DateUtils.addDay(today, -1));
        // The window is [first day of the month containing yesterday, start of the summary day).
        // Run on the 1st, yesterday falls in the previous month, so that whole month is counted.
        // Run on the 15th, it covers the 1st to the 14th.
        QFilter summaryQfilter = new QFilter("issuetime", ">=", firstDayOfMonth)
                .and("issuetime", "<", DateUtils.trunc(today))
                .and("issuestatus", "=", IssueStatusEnum.ok.getCode())
                .and("issuesource", "=", "13"); // 乐企平台
        String selectField = String.join(",", "invoiceamount", "totaltax");
        // Keyed by enterprise primary key, so there is one summary per enterprise. The keys also
        // drive the delete below.
        Map<Object, DynamicObject> summaryMap = new HashMap<>(epInfos.length);
        for (DynamicObject epInfo : epInfos) {
            String taxNo = epInfo.getString("number");
            QFilter qFilter = new QFilter("epinfo", "=", epInfo.getPkValue())
                    .and("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("summarystatus", "=", "1");
            // A confirmed summary in the window blocks rebuilding for that enterprise, so
            // confirmed figures are not replaced.
            if (QueryServiceHelper.exists("sim_lqpt_summary", qFilter.toArray())) {
                logger.info(String.format("税号%s存在已确认的汇总数据", epInfo.getString("number")));
                continue;
            }
            DynamicObject org;
            try {
                // An exception from this lookup skips only this enterprise. The org is needed for
                // the summary's org field.
                org = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
            } catch (Exception e) {
                logger.info(String.format("税号%s未查询到组织信息，错误信息[%s]", epInfo.getString("number"), e.getMessage()));
                continue;
            }
            qFilter = new QFilter("salertaxno", "=", taxNo)
                    .and("issuestatus", "=", IssueStatusEnum.ok.getCode());
            // 汇总月份内该税号所有开票成功的乐企发票
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(SimLqptSummaryTask.class + taxNo,
                    "sim_vatinvoice", selectField, new QFilter[]{qFilter, summaryQfilter}, null)) {
                int blueNum = 0;
                int redNum = 0;
                BigDecimal blueAmount = BigDecimal.ZERO;
                BigDecimal blueTax = BigDecimal.ZERO;
                BigDecimal redAmount = BigDecimal.ZERO;
                BigDecimal redTax = BigDecimal.ZERO;
                if (!dataSet.isEmpty()) {
                    for (Row row : dataSet) {
                        // Amount and tax are each rounded half-up to two places before adding, so
                        // 10.005 becomes 10.01.
                        BigDecimal invoiceAmount = row.getBigDecimal("invoiceamount").setScale(2, BigDecimal.ROUND_HALF_UP);
                        BigDecimal totalTax = row.getBigDecimal("totaltax").setScale(2, BigDecimal.ROUND_HALF_UP);
                        // Only positive amounts count as blue. Zero and negative amounts go to the
                        // red totals with their sign, so two red invoices of -50.00 give redamount
                        // -100.00.
                        if (invoiceAmount.compareTo(BigDecimal.ZERO) > 0) {
                            // 蓝票
                            blueNum ++;
                            blueAmount = blueAmount.add(invoiceAmount);
                            blueTax = blueTax.add(totalTax);
                        } else {
                            // 红票
                            redNum ++;
                            redAmount = redAmount.add(invoiceAmount);
                            redTax = redTax.add(totalTax);
                        }
                    }
                }
                // The record is built even when the data set is empty, so an enterprise with no
                // invoices still gets zero totals. Status 0 differs from the confirmed value 1
                // used in the filters.
                DynamicObject summary = BusinessDataServiceHelper.newDynamicObject("sim_lqpt_summary");
                summary.set("epinfo", epInfo.getPkValue());
                summary.set("summarymonth", firstDayOfMonth);
                summary.set("org", org.getPkValue());
                summary.set("enterpriserole", epInfo.getString("enterpriserole"));
                summary.set("bluenum", blueNum);
                summary.set("blueamount", blueAmount);
                summary.set("bluetax", blueTax);
                summary.set("rednum", redNum);
                summary.set("redamount", redAmount);
                summary.set("redtax", redTax);
                summary.set("summarystatus", "0");
                summaryMap.put(epInfo.getPkValue(), summary);
            }
        }

        if (logger.isInfoEnabled()) {
            logger.info("乐企汇总定时任务执行结束，统计企业数量:" + summaryMap.size());
        }

        if (!summaryMap.isEmpty()) {
            // Deletes only unconfirmed records of the enterprises just summarized. This leaves one
            // fresh unconfirmed record per enterprise for the window.
            QFilter qFilter = new QFilter("summarymonth", ">=", firstDayOfMonth)
                    .and("summarymonth", "<", DateUtils.trunc(today))
                    .and("epinfo", "in", summaryMap.keySet())
                    .and("summarystatus", "!=", "1");
            // 先删除当前月未确认的已存在数据
            DeleteServiceHelper.delete("sim_lqpt_summary", qFilter.toArray());
            // 批量新增汇总确认表
            ImcSaveServiceHelper.save(summaryMap.values().toArray(new DynamicObject[0]));
        }

        // Uses the real current date, not summary_day, so this step ignores an overridden summary
        // day.
        int dayOfMonth = LocalDate.now().getDayOfMonth();

        // 每月1至12号自动确认上个月未确认的汇总数据
        if (dayOfMonth < 13) {
            Date preMonth = DateUtils.addMonth(new Date(), -1);
            Date preMonthFirstDay = DateUtils.getFirstDateOfMonth(preMonth);
            Date preMonthLastDay = DateUtils.getLastDateOfMonth(preMonth);
            // The end value from getLastDateOfMonth is excluded. Because summarymonth always holds
            // a month's first day, last month's records still match.
            QFilter qFilter = new QFilter("summarymonth", ">=", preMonthFirstDay)
                    .and("summarymonth", "<", preMonthLastDay)
                    .and("summarystatus", "!=", "1");
            DynamicObject[] summaryArr = BusinessDataServiceHelper.load("sim_lqpt_summary",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_lqpt_summary"), qFilter.toArray());
            // Runs even when summaryArr is empty. The operation result is not checked here.
            OperationServiceHelper.executeOperate("summary_confirm", "sim_lqpt_summary", summaryArr, null);
        }
    }
}
