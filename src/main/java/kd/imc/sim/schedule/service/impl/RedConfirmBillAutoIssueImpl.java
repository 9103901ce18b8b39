/*
 * Automatically issues red confirmation bills for a scheduled task entity of type "0". handleTask
 * collects the task's orgs and builds the shared query filters once. For each org it then loads
 * the matching bills, drops any that already carry an invoice number, and logs their numbers.
 * filterOrgAsIssueOrg keeps only the bills whose issuing party's tax number equals the org's sale
 * tax number. Each kept bill is then run through the "issue" operation.
 */
package kd.imc.sim.schedule.service.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.schedule.service.AbstractRedConfirmBillHandle;

/**
 * 红字信息表自动处理开具
 */
public class RedConfirmBillAutoIssueImpl extends AbstractRedConfirmBillHandle {
    private static Log LOGGER = LogFactory.getLog(RedConfirmBillAutoIssueImpl.class);

    @Override
    public boolean supportTask(DynamicObject entity) {
        String type = entity.getString("type");
        return "0".equals(type);
    }

    @Override
    public void handleTask(DynamicObject entity) {
        List<Long> orgPks = getUsedOrgs(entity);
        // 去重
        HashSet<Long> orgSet = getLongs(orgPks);
        // The deduplicated set, passed through filterAllEleOrgs, replaces the original org list,
        // so the loop below works over that result.
        orgPks = filterAllEleOrgs(orgSet, entity);

        Object source = entity.get("source");
        // A "1 = 1" condition matches every row, so the filter array can always include
        // sourceFilter even when the task has no source configured.
        QFilter sourceFilter = new QFilter("1", "=", 1);
        if (StringUtils.isNotBlank(source)) {
            // The source field is comma-separated and blank pieces are dropped, so "a,,b" becomes
            // {"a", "b"}.
            Set<String> sourceSet = Arrays.stream(((String) source).split(",")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
            sourceFilter = new QFilter("source", "in", sourceSet);
        }
        // 上传成功的
        QFilter uploadFitler = new QFilter("uploadstatus", "=", "1");
        String[] issueStatusArray = new String[]{"2", "3"};
        // 开具状态为开票失败 和 待开票
        QFilter issueStatusFilter = new QFilter("issuestatus", "in", issueStatusArray);
        // 红字信息表的确认状态为已通过或者已同意
        QFilter confirmStatusFilter = new QFilter("confirmstatus", "in", new String[]{"01", "04"});
        // 红字信息表状态为已通过或者已同意
        QFilter statusFilter = new QFilter("status", "in", new String[]{"C", "D"});
        String timePeriod = entity.getString("timeperiod");
        // The inherited getStartTime turns the task's time period into the earliest upload date
        // considered.
        Date timeStart = getStartTime(timePeriod);
        QFilter uploadTimeFilter = new QFilter("uploaddate", ">=", timeStart);
        for (Long orgPk : orgPks) {
            QFilter orgFilter = ImcBaseDataHelper.getRedConfirmFilter(orgPk);
            QFilter[] filters = new QFilter[]{orgFilter, uploadTimeFilter, issueStatusFilter, sourceFilter, confirmStatusFilter, uploadFitler, statusFilter};
            String fields = "id,invoiceno,specialtype,buyertaxno,salertaxno,number";
            DynamicObject[] confirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", fields, filters);
            // Bills that already have an invoice number are removed in memory after loading, not
            // in the query.
            confirms = Arrays.stream(confirms).filter(o -> StringUtils.isBlank(o.getString("invoiceno"))).collect(Collectors.toList()).toArray(new DynamicObject[0]);
            // The candidates are picked before logging, so the log lists every unissued bill
            // number, including ones that are not issued because the org is not their issuing
            // party.
            ArrayList<Object> needIssueRedConfirmPks = filterOrgAsIssueOrg(orgPk, confirms);
            if (confirms.length > 0) {
                StringBuilder builder = new StringBuilder("autoIssueRedConfirmBillNos:");
                for (DynamicObject confirm : confirms) {
                    builder.append(confirm.getString("number")).append(',');
                }
                if (builder.length() > 0) {
                    LOGGER.info(builder.toString());
                }
            }

            if (needIssueRedConfirmPks.size() > 0) {
                OperateOption option = OperateOption.create();
                // key 传组织, value 为 pk
                option.setVariableValue("sellerOrgPk", String.valueOf(orgPk));
                for (Object pk : needIssueRedConfirmPks) {
                    try {
                        // Each bill is issued in its own call, so an exception from one bill is
                        // logged and the remaining bills are still attempted.
                        Object[] array = {pk};
                        OperationServiceHelper.executeOperate("issue", "sim_red_confirm_bill", array, option);
                    } catch (Exception e) {
                        LOGGER.error(String.format("issueErrorMsg:%s", e.getMessage()), e);
                    }
                }
            }
        }
    }

    /**
     * 过滤组织为销方的ID
     */
    private ArrayList<Object> filterOrgAsIssueOrg(Long orgPk, DynamicObject[] confirms) {
        // The org's sale info is looked up once and compared against every bill.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgPk);
        ArrayList<Object> needIssueRedConfirmPks = new ArrayList<>();
        for (DynamicObject confirm : confirms) {
            String specialType = confirm.getString("specialtype");

            // For special type "02" the org must appear as the buyer. For example, with buyertaxno
            // equal to the org's tax number, the bill is kept. For any other type the org must
            // appear as the seller.
            if ("02".equals(specialType)
                    && confirm.getString("buyertaxno").equals(saleInfo.getSaleTaxNo())) {
                needIssueRedConfirmPks.add(confirm.getPkValue());
            } else if (!"02".equals(specialType)
                    && confirm.getString("salertaxno").equals(saleInfo.getSaleTaxNo())) {
                needIssueRedConfirmPks.add(confirm.getPkValue());
            }
        }
        return needIssueRedConfirmPks;
    }
}
