/*
 * Builds the report of invoice-use policy log rows summed per controlled business type. query
 * turns the report filter into a QFilter through initFilters and reads matching
 * bdm_issue_policy_log rows ordered by createtime. For each org id in the inherited orgIdsSet, it
 * passes a copy of those rows to getOneOrgResultSet and unions the per-org results. Each per-org
 * result groups the rows and sums useamount, then left-joins the org name from bdm_org and the
 * business type name and monthlimit from bdm_biz_control.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;

// 发票使用情况-按受控类型分析
public class SimBizTypeReportDataPlugin extends AbstractReportDataPlugin {

    private static final Log LOGGER = LogFactory.getLog(SimBizTypeReportDataPlugin.class);

    @Override
    public DataSet query(ReportQueryParam param, Object o) throws Throwable {
        // Any Exception from filtering, querying or joining is logged here, and the method falls
        // through to return null instead of rethrowing.
        try{
            QFilter filters = initFilters(param);

            String fields = DBUtils.getQueryFields("bizcontroltype", "createtime", "usemonth", "useamount", "invoiceid", "orgid", "invoicecode", "invoiceno", "issuestatus", "epname", "taxno");
            DataSet set = QueryServiceHelper.queryDataSet(getClass().getName(), "bdm_issue_policy_log", fields, filters.toArray(), "createtime");

            String orgFields = "id,name";
            DataSet resultSet = null;
            // With no org ids selected, no grouping or joining runs: the raw queried rows are
            // returned, filtered on a fixed orgid constant.
            if(orgIdsSet.isEmpty()){
                QFilter filter = new QFilter("orgid", QCP.equals, -12344261L);
                return set.filter(filter.toString());
            }
            for (Object orgId : orgIdsSet) {
                QFilter idFilter = new QFilter("orgid", QCP.equals, orgId);

                // Each org filters its own copy of the queried set, so the original stays usable
                // for the next iteration of the loop.
                DataSet copy = set.copy();
                DataSet oneOrgResultSet = getOneOrgResultSet(orgFields, idFilter, copy);

                if(null==oneOrgResultSet) continue;

                // The first per-org result seeds the accumulator and later ones are unioned onto
                // it, so with two orgs the output is the first org's rows followed by the
                // second's.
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

        // Rows that share business type, org, tax number, enterprise name and use month collapse
        // into one row, e.g. useamount 3 and 5 in the same month become one row of 8.
        GroupbyDataSet gSet = oneOrgSet.groupBy(
                new String[]{"bizcontroltype", "orgid", "taxno", "epname", "usemonth"});

        GroupbyDataSet sumSet = gSet.sum("useamount");

        DataSet finish = sumSet.finish();

        // 加上组织名
        JoinDataSet on = finish.join(orgSet.select("id, name as orgname"), JoinType.LEFT)
                .on("orgid", "id");

        // The left join keeps grouped rows with no matching bdm_org id, leaving orgname empty;
        // bizcontroltype is kept so the next join can match on it.
        DataSet dataSet = on.select(new String[]{"orgname", "epname", "taxno", "useamount", "bizcontroltype", "usemonth"}).finish();

        // 加上业务类型名字
        DataSet bizTypeSet = QueryServiceHelper.queryDataSet(
                getClass().getName(), "bdm_biz_control", "id,name,monthlimit", null,
                null);

        // Same left-join pattern: bizname and monthlimit come from the bdm_biz_control row whose
        // id equals bizcontroltype, and they stay empty when there is no match.
        JoinDataSet joinDataSet = dataSet.join(bizTypeSet.select("id, name as bizname, monthlimit"), JoinType.LEFT)
                .on("bizcontroltype", "id");

        return joinDataSet.select(new String[]{"orgname", "epname", "bizname", "monthlimit", "taxno", "useamount", "usemonth", "bizcontroltype"}).finish();
    }

    /**
     * Starts from the inherited time-period filter and ANDs in the org and org-name filters only
     * when those helpers return non-null.
     */
    public QFilter initFilters(ReportQueryParam param) {
        QFilter resultFilter ;
        FilterInfo info = param.getFilter();

        resultFilter = initTimePeriodFilter(info);

        QFilter orgFilter = initOrgFilter(info);
        if(null!=orgFilter) resultFilter = resultFilter.and(orgFilter);

        QFilter orgNameFilter = initOrgNameFilter(info);
        if(null!=orgNameFilter) resultFilter = resultFilter.and(orgNameFilter);

        // A null biztype selection skips this block; otherwise each selected object's id is read
        // as a long into an in filter on bizcontroltype.
        DynamicObjectCollection collection = info.getDynamicObjectCollection("biztype");
        if(collection!=null) {
            ArrayList<Long> ids = new ArrayList<>();
            for (DynamicObject dynamicObject : collection) {
                ids.add(dynamicObject.getLong("id"));
            }
            QFilter qFilter = new QFilter("bizcontroltype", QCP.in, ids.toArray());
            resultFilter.and(qFilter);
        }

        return resultFilter;
    }
}
