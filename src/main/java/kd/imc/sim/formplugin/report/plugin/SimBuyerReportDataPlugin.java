/*
 * Builds the buyer summary report from issued sim_vatinvoice rows. initFilters combines the
 * optional time, org, invoice-kind, org-name, buyer-name and buyer-tax-number filters with a
 * cancel-excluding filter and an issued-status filter. query reads the matching rows ordered by
 * invoicetype. For each org id in the inherited orgIdsSet, getOneOrgResultSet groups a copy of
 * those rows per buyer and invoice type, and query unions the results. Each org's block holds its
 * detail rows sorted by amount, followed by one total row labelled 总计.
 */
package kd.imc.sim.formplugin.report.plugin;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

// 购方汇总统计
public class SimBuyerReportDataPlugin extends AbstractReportDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(SimBuyerReportDataPlugin.class);

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // Any Exception is logged and the method then returns null instead of rethrowing.
        try{
            QFilter filters = initFilters(param);

            String fields = DBUtils.getQueryFields("buyername", "buyertaxno", "invoicetype", "issuetime"
                    , "totalamount", "invoiceamount", "totaltax", "orgid");
            DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(), "sim_vatinvoice", fields, filters.toArray(), "invoicetype");

            String orgFields = "id,name";
            DataSet resultSet = null;
            // With no org ids selected, the raw rows are returned, filtered on a fixed orgid
            // constant, without grouping or totals.
            if(orgIdsSet.isEmpty()){
                QFilter filter = new QFilter("orgid", QCP.equals, -12344261L);
                return set.filter(filter.toString());
            }
            for (Object orgId : orgIdsSet) {
                QFilter idFilter = new QFilter("orgid", QCP.equals, orgId);

                // A fresh copy per org keeps the queried set usable across loop iterations.
                DataSet copy = set.copy();
                DataSet oneOrgResultSet = getOneOrgResultSet(orgFields, idFilter, copy);

                if(null==oneOrgResultSet) continue;

                // The accumulator starts with the first org's block, and later blocks are appended
                // by union in the order the org ids are iterated.
                if(null==resultSet) {
                    resultSet = oneOrgResultSet;
                    continue;
                }
                resultSet = resultSet.union(oneOrgResultSet);
            }

            return resultSet;

        } catch (Exception e){
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }

    private DataSet getOneOrgResultSet(String orgFields, QFilter idFilter, DataSet copy) {
        DataSet oneOrgSet = copy.filter(idFilter.toString());

        DataSet orgSet = QueryServiceHelper.queryDataSet(
                getClass().getName(), "bdm_org", orgFields, null,
                null);

        GroupbyDataSet gSet = oneOrgSet.groupBy(
                new String[]{"orgid", "buyername", "buyertaxno", "invoicetype"});

        // Three sums plus a row count per buyer and invoice type; three invoices for one buyer and
        // type give a count of 3, renamed invoicenum below.
        GroupbyDataSet sumSet = gSet.sum("invoiceamount").sum("totalamount").sum("totaltax").count();


        DataSet finish = sumSet.finish();

        // 加上组织名
        JoinDataSet on = finish.join(orgSet.select("id,name"), JoinType.LEFT)
                .on("orgid", "id");

        // Renames name to orgname and count to invoicenum; buyers whose orgid has no bdm_org match
        // keep an empty orgname from the left join.
        DataSet oneOrgDetailSet = on.select(new String[]{"name as orgname", "buyername", "buyertaxno", "invoicetype", "invoiceamount", "totalamount", "totaltax", "count as invoicenum"}).finish();
        // Detail rows sort by invoiceamount descending, with ties broken by totalamount and then
        // totaltax.
        oneOrgDetailSet = oneOrgDetailSet.orderBy(new String[]{"invoiceamount desc", "totalamount desc", "totaltax desc"});

        //按组织名称汇总出总计行
        DataSet totalGroupSet = oneOrgDetailSet.copy().groupBy(new String[]{"orgname"}).sum("invoiceamount").sum("totalamount").sum("totaltax").sum("invoicenum").finish();
        // The total row re-sums the grouped detail rows of a copy, e.g. invoicenum 3 and 2 give 5.
        // buyername and buyertaxno become empty strings and invoicetype holds 总计, which the form
        // plugin checks for on drill-down.
        DataSet oneCountLineSet = totalGroupSet.select(new String[]{"orgname", String.format("'' as %s", "buyername"), String.format("'' as %s", "buyertaxno"), String.format("%s as %s", "'总计'", "invoicetype"), "invoiceamount", "totalamount", "totaltax", "invoicenum"});
        // The union places the total row after the details; the column order of both selects must
        // match for it to line up.
        return oneOrgDetailSet.union(oneCountLineSet);
    }

    public QFilter initFilters(ReportQueryParam param) {

        QFilter resultFilter ;
        FilterInfo info = param.getFilter();

        resultFilter = initTimePeriodFilter(info);

        QFilter orgFilter = initOrgFilter(info);
        if(null!=orgFilter) resultFilter = resultFilter.and(orgFilter);

        QFilter invoiceKindFilter = initInvoiceKindFilter(info);
        if(null!=invoiceKindFilter) resultFilter = resultFilter.and(invoiceKindFilter);

        QFilter orgNameFilter = initOrgNameFilter(info);
        if(null!=orgNameFilter) resultFilter = resultFilter.and(orgNameFilter);

        QFilter buyerNameFilter = initBuyerNameFilter(info);
        if(null!=buyerNameFilter) resultFilter = resultFilter.and(buyerNameFilter);

        QFilter buyerTaxNoFilter = initBuyerTaxNoFilter(info);
        if(null!=buyerTaxNoFilter) resultFilter = resultFilter.and(buyerTaxNoFilter);

        // Unlike the optional filters above, the cancel-excluding filter and the issued-status
        // filter are always ANDed in.
        QFilter filter = initExcludeCancelInvoiceFilter();
        resultFilter = resultFilter.and(filter);

        QFilter issuedFilter = new QFilter("issuestatus", QCP.equals, IssueStatusEnum.ok.getCode());
        resultFilter = resultFilter.and(issuedFilter);


        return resultFilter;
    }
}
