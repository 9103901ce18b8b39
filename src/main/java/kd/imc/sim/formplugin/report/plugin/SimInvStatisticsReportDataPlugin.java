/*
 * Builds an invoice statistics report from the sim_vatinvoice entity. For each selected
 * organization it runs four fixed status and issue-type conditions and produces three blocks of
 * rows: item amounts spread into per-tax-rate columns, item taxes spread the same way, and invoice
 * counts. query drives the flow. filterDataSetByGroup runs the four queries and puts a zero
 * placeholder row in place of any empty result. buildDataSetFillTaxRate and buildRateTitle pivot
 * the values into rate columns, and buildGroupDataSet adds a total row to each block. Datasets
 * that are unioned are built with one fixed column sequence so their columns line up.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DBUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.report.AbstractReportDataPlugin;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

/**
 * The row labels SimInvStatisticsReportDataPlugin_0, _1 and _2 come from the implemented
 * interface. They are read with the condition index 0 to 3, so each needs an entry at every index
 * used by conditionGroup.
 */
public class SimInvStatisticsReportDataPlugin extends AbstractReportDataPlugin implements SimFormPluginConstellationUntrans {

    /**
     * Tax rate of an invoice item.
     */
    private static final String ITEMS_TAXRATE = "items.taxrate";

    /**
     * Zero tax mark of an invoice item. For zero-rate items its value is matched against
     * ZEROTAXMARK_LIST to choose which of the zeropercent0 to zeropercent3 columns gets the value.
     */
    private static final String ITEMS_ZEROTAXMARK = "items.zerotaxmark";

    /**
     * Amount of an invoice item.
     */
    private static final String ITEMS_AMOUNT = "items.amount";

    /**
     * Tax amount of an invoice item.
     */
    private static final String ITEMS_TAX_AMOUNT = "items.tax";

    /**
     * Column holding the row label. It is part of every grouping key, so rows for different
     * conditions never merge when summed.
     */
    private static final String T_STATISTICS = "statistics_items";

    /**
     * Statistic groups: amount, tax, invoice count.
     */
    public static final List<String> GROUP_LIST = Arrays.asList("groupOne","groupTwo","groupThree");

    /**
     * Zero tax marks.
     */
    public static final List<String> ZEROTAXMARK_LIST = Arrays.asList("0","1","2","3");

    /**
     * Tax rates shown in their own columns.
     */
    public static final List<String> RATE_LIST = Arrays.asList("0.13","0.09","0.06","0.05","0.03","0");

    /**
     * Column keys per tax rate.
     */
    private static final List<String> TITLE_RATE_KEY_LIST = Arrays.asList("thirteenpercent","ninepercent","sixpercent","fivepercent",
                                                                            "threepercent","zeropercent","otherpercent");

    /**
     * Sum of all rate columns.
     */
    private static final String TOTAL_FIELD = ""+TITLE_RATE_KEY_LIST.get(0)+"+"+TITLE_RATE_KEY_LIST.get(1)
            +"+"+TITLE_RATE_KEY_LIST.get(2)+"+"+TITLE_RATE_KEY_LIST.get(3)
            +"+"+TITLE_RATE_KEY_LIST.get(4)+"+"+TITLE_RATE_KEY_LIST.get(5)
            +"+"+TITLE_RATE_KEY_LIST.get(6)+" as total";

    /**
     * Invoice status and issue type conditions, one dataset per condition.
     */
    private static final List<QFilter> conditionGroup = new ArrayList<>(4);

    /**
     * Grouping key for the count block. Summing the constant 1 per invoice over this key turns
     * invoice rows into a count per seller and condition.
     */
    private static final String[] groupThreeField;

    static {
        // The order of these conditions matters. buildSelStr picks a label by the same index, and
        // buildGroupDataSet sums only the rows labelled with indexes 1 and 3.
        conditionGroup.add(new QFilter("invoicestatus","=","6").and("issuetype", "=", "0"));
        conditionGroup.add(new QFilter("invoicestatus","in",new String[]{"0","3"}).and("issuetype","=","0"));
        conditionGroup.add(new QFilter("invoicestatus","=","6").and("issuetype","=","1"));
        conditionGroup.add(new QFilter("invoicestatus","=","0").and("issuetype","=","1"));
        groupThreeField = new String[]{"salername", "salertaxno", T_STATISTICS};
    }

    /**
     * Returns the rows of all three blocks for every organization, one after another. If no
     * organization yields any data, it returns the result of a query filtered on a fixed id.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object obj) {
        FilterInfo fInfo = reportQueryParam.getFilter();
        DynamicObjectCollection orgs = reportQueryParam.getFilter().getDynamicObjectCollection("org");
        // no organization selected: use the current one
        if(null == orgs){
            // This runs only when the filter holds no org collection. If the collection exists but
            // is empty, buildOrgIds substitutes the current org id instead.
            QFilter currOgrFilter = new QFilter("id","=",RequestContext.get().getOrgId());
            orgs = QueryServiceHelper.query("bdm_org",PropertieUtil.getAllPropertiesSplitByComma("bdm_org",true),currOgrFilter.toArray());
        }
        DataSet allDataSet = null;
        List<Long> orgIds= buildOrgIds(orgs);
        for(Long orgId: orgIds){
            // A new base filter is built for each organization before the org id condition is
            // attached to it.
            QFilter allFilter = initTimePeriodFilter(fInfo);
            QFilter orgFilter = new QFilter("orgid","=",orgId);
            allFilter.and(orgFilter);
            Map<String,String> epMap = getEpInfoByOrgId(orgId);
            // An organization with no org record or no enterprise info is skipped, so it adds no
            // rows to any block.
            if (null == epMap){continue;}
            // amounts
            String selFieldsGroup1 = DBUtils.getQueryFields( new String[]{"salername","salertaxno","items.amount",ITEMS_TAXRATE, ITEMS_ZEROTAXMARK});
            DataSet overSet1 = filterDataSetByGroup(allFilter,epMap,selFieldsGroup1, GROUP_LIST.get(0));
            // empty dataset used when no amount data is found
            QFilter ff = new QFilter("id","=", -98989898999L);
            DataSet groupSetOne = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bdm_org", "id", new QFilter[]{ff}, null);
            DataSet groupSetTwo = null;
            DataSet groupSetThree = null;
            if (null != overSet1){
                // Re-selects the columns in a fixed order. TOTAL_FIELD adds up the seven rate
                // columns into total; for example, 100 in thirteenpercent and 50 in otherpercent
                // give a total of 150. The zeropercent0 to zeropercent3 columns are left out of
                // that sum.
                String field = "salername,salertaxno,statistics_items,"+TOTAL_FIELD+""+
                        ","+String.join(",",TITLE_RATE_KEY_LIST)+
                        ",zeropercent0,zeropercent1,zeropercent2,zeropercent3";
                overSet1 = overSet1.select(field);
                // A copy is passed so the same rows can feed both the detail rows and the total
                // row that is unioned after them.
                DataSet totalSet = buildGroupDataSet(overSet1.copy(), GROUP_LIST.get(0));
                groupSetOne = overSet1.union(totalSet);
            }
            // taxes
            String selFieldsGroup2 = DBUtils.getQueryFields( new String[]{"salername","salertaxno","items.tax",ITEMS_TAXRATE,ITEMS_ZEROTAXMARK});
            DataSet overSet2 = filterDataSetByGroup(allFilter,epMap,selFieldsGroup2,GROUP_LIST.get(1));
            if (null != overSet2){
                String field = "salername,salertaxno,statistics_items,"+TOTAL_FIELD+""+
                        ","+String.join(",",TITLE_RATE_KEY_LIST)+
                        ",zeropercent0,zeropercent1,zeropercent2,zeropercent3";
                // Tax block, handled the same way as amounts. Its total row sums the rows labelled
                // for conditions 1 and 3.
                overSet2 = overSet2.select(field).copy();
                DataSet totalSet = buildGroupDataSet(overSet2.copy(),GROUP_LIST.get(1));
                groupSetTwo = overSet2.union(totalSet);
            }
            // invoice counts
            String selFieldsGroup3 = DBUtils.getQueryFields( new String[]{"id","salername","salertaxno"});
            // The count variant queries only header fields, so it gets one row per invoice and
            // applies no tax rate filter.
            DataSet overSet3 = filterDataSetByGroup(allFilter,epMap, selFieldsGroup3);
            if (null != overSet3){
                // Each real invoice carries total 1 and each placeholder carries 0. For example,
                // three invoices under condition 0 for one seller collapse into one row with total
                // 3.
                overSet3 = overSet3.groupBy(groupThreeField).sum("total").finish();
                // The rate columns are constant zeros so the count rows have the same columns as
                // the amount and tax rows they are unioned with.
                String rateFields = "0 as thirteenpercent,0 as ninepercent,0 as sixpercent,0 as fivepercent," +
                        "0 as threepercent,0 as zeropercent,0 as otherpercent,0 as zeropercent0,0 as zeropercent1," +
                        "0 as zeropercent2,0 as zeropercent3";
                String fields = "salername,salertaxno,statistics_items,total,"+rateFields+"";
                overSet3 = overSet3.select(fields);
                DataSet totalSet = buildGroupDataSet(overSet3.copy(), GROUP_LIST.get(2));
                groupSetThree = overSet3.union(totalSet);
            }
            // The first organization starts the result, and each later organization's three blocks
            // are appended behind it.
            if (allDataSet == null){
                allDataSet = groupSetOne.union(new DataSet[]{groupSetTwo,groupSetThree});
            }else {
                allDataSet = allDataSet.union(groupSetOne.union(new DataSet[]{groupSetTwo,groupSetThree}));
            }
        }
        if (null == allDataSet){
            QFilter nullFilter = new QFilter("id","=",-999999999999999L);
            allDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bdm_org", "id", nullFilter.toArray(), null);
        }
        return allDataSet;
    }

    /**
     * Queries invoices for each condition and fills the tax rate columns.
     * @param paramFilter base filter
     * @param epMap enterprise name and tax number
     * @param selFields fields to query
     * @param group statistic group
     * @return DataSet or null when nothing was found
     */
    private DataSet filterDataSetByGroup(QFilter paramFilter,Map<String,String> epMap,String selFields, String group) {
        DataSet unionDataSet = null;
        // Runs one query per condition, then unions the selections in condition order, so the
        // labels appear in that order.
        for (int i = 0; i < conditionGroup.size(); i++) {
            QFilter[] filters = {paramFilter, conditionGroup.get(i)};
            // Item rows whose tax rate is null are dropped before any selection.
            QFilter rmFilter = QFilter.isNotNull(ITEMS_TAXRATE);
            DataSet tmpDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice", selFields, filters, null).filter(rmFilter.toString());
            // An empty result is replaced by a single zero row carrying the enterprise name and
            // tax number from epMap, so every condition still shows a labelled line.
            if (tmpDataset.isEmpty()){
                // no data: build a placeholder row with zero values
                String[] sel = buildSelStr(group,true,epMap,i);

                DataSet selDataSet = buildVirtualDataSet(sel);
                // The placeholder is empty when the current org record is not found. In that case
                // the condition adds nothing to the union.
                if (!selDataSet.isEmpty()){unionDataSet = null == unionDataSet ? selDataSet : unionDataSet.union(selDataSet);}
            }else {
                String[] sel = buildSelStr(group,false,epMap,i);
                DataSet selDataSet = tmpDataset.select(sel);
                if (!selDataSet.isEmpty()){unionDataSet = null == unionDataSet ? selDataSet : unionDataSet.union(selDataSet);}
            }
        }
        // null is returned only when all four selections were empty. The caller then keeps its own
        // fallback for the block.
        if (null == unionDataSet){
            return null;
        }
        // Pivots the unioned rows into the rate columns, grouped by seller and label.
        return buildDataSetFillTaxRate(unionDataSet);
    }

    /**
     * Queries invoices for each condition for the invoice count group.
     * @param paramFilter base filter
     * @param epMap enterprise name and tax number
     * @param selFields fields to query
     * @return DataSet or null when nothing was found
     */
    private DataSet filterDataSetByGroup(QFilter paramFilter,Map<String,String> epMap,String selFields) {
        DataSet unionDataset = null;
        for (int i = 0; i < conditionGroup.size(); i++) {
            QFilter[] filters = {paramFilter, conditionGroup.get(i)};
            // No tax rate filter is applied here, so invoices are counted whatever their item
            // rates are.
            DataSet tmpDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "sim_vatinvoice", selFields, filters, null);
            if (tmpDataSet.isEmpty()){
                // no data: build a placeholder row with zero values
                String[] sel = buildSelStr(GROUP_LIST.get(2),true,epMap,i);
                DataSet selDataSet = buildVirtualDataSet(sel);

                if (!selDataSet.isEmpty()){unionDataset = null == unionDataset ? selDataSet : unionDataset.union(selDataSet);}

            }else {
                String[] sel = buildSelStr(GROUP_LIST.get(2),false,epMap,i);
                DataSet selDataSet = tmpDataSet.select(sel);
                if (!selDataSet.isEmpty()){unionDataset = null == unionDataset ? selDataSet : unionDataset.union(selDataSet);}
            }
        }
        if (null == unionDataset){
            return null;
        }
        return unionDataset;
    }

    /**
     * Collects organization ids.
     * @param orgCollection selected organizations
     * @return List<Long> organization ids
     */
    private List<Long> buildOrgIds(DynamicObjectCollection orgCollection){
        // An empty selection falls back to the current organization alone.
        if(orgCollection.isEmpty()){
            return Collections.singletonList(RequestContext.get().getOrgId());
        }
        List<Long> orgIds = new ArrayList<>(orgCollection.size());
        for (DynamicObject org : orgCollection) {
            orgIds.add(org.getLong("id"));
        }
        return orgIds;
    }

    /**
     * Loads the enterprise info of an organization.
     * @param orgId organization id
     * @return Map<String,String> enterprise name and tax number, or null
     */
    private Map<String,String> getEpInfoByOrgId(Long orgId) {
        // Only the epinfo property is loaded. Its name and number become the seller name and tax
        // number used in placeholder rows.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo", new QFilter("id", "=", orgId).toArray());
        if (org == null) {
            return null;
        }
        DynamicObject epInfo = org.getDynamicObject("epinfo");
        if (epInfo == null) {
            return null;
        }
        Map<String,String> epMap = new HashMap<>(2);
        epMap.put("epName",epInfo.getString("name"));
        epMap.put("taxNo",epInfo.getString("number"));
        return epMap;
    }

    /**
     * Builds the select expressions for a group.
     * @param group statistic group
     * @param isEmpty whether the queried dataset is empty
     * @param epMap enterprise name and tax number
     * @param i condition index
     * @return String[] select expressions
     */
    public String[] buildSelStr(String group, boolean isEmpty,Map<String,String> epMap,int i) {
        // Both branches return the same columns in the same order. That lets real rows and
        // placeholder rows for one group be unioned together.
        switch (group){

            case "groupOne":
                if (isEmpty){
                    // The placeholder tax rate '999' is not in RATE_LIST, so
                    // buildDataSetFillTaxRate sends its 0 amount into otherpercent and the row
                    // stays visible without changing any sum.
                    return new String[]{"'"+epMap.get("epName")+"' as "+ "salername"+"","'"+epMap.get("taxNo")+"' as "+"salertaxno"+"","'"+SimInvStatisticsReportDataPlugin_0.get(i)+"' as "+T_STATISTICS+"","0 as "+ ITEMS_AMOUNT,"'999' as "+ITEMS_TAXRATE,"'998' as "+ITEMS_ZEROTAXMARK+""};
                }
                return new String[]{"salername", "salertaxno","'"+SimInvStatisticsReportDataPlugin_0.get(i)+"' as "+T_STATISTICS+"", ITEMS_AMOUNT, ITEMS_TAXRATE, ITEMS_ZEROTAXMARK};

            case "groupTwo":
                if (isEmpty){
                    return new String[]{"'"+epMap.get("epName")+"' as "+ "salername"+"","'"+epMap.get("taxNo")+"' as "+"salertaxno"+"","'"+SimInvStatisticsReportDataPlugin_1.get(i)+"' as "+T_STATISTICS+"","0 as "+ ITEMS_TAX_AMOUNT,"'999' as "+ITEMS_TAXRATE,"'998' as "+ITEMS_ZEROTAXMARK+""};
                }
                return new String[]{"salername", "salertaxno","'"+SimInvStatisticsReportDataPlugin_1.get(i)+"' as "+T_STATISTICS+"", ITEMS_TAX_AMOUNT, ITEMS_TAXRATE, ITEMS_ZEROTAXMARK};

            case "groupThree":
                if (isEmpty){
                    // The placeholder uses total 0, so summing counts over it adds nothing while
                    // the label row still appears.
                    return new String[]{"'"+epMap.get("epName")+"' as "+"salername"+"","'"+epMap.get("taxNo")+"' as "+"salertaxno" +"","'"+SimInvStatisticsReportDataPlugin_2.get(i)+"' as "+T_STATISTICS+"","0 as total","-9999999999 as id"};
                }
                // Each invoice row contributes 1 to total, which buildGroupDataSet and query later
                // sum into counts.
                return new String[]{"salername", "salertaxno","'"+SimInvStatisticsReportDataPlugin_2.get(i)+"' as "+T_STATISTICS+"", "1 as total", "id"};

            default:
                // An unknown group gives no select expressions.
                return new String[0];
        }
    }

    /**
     * Spreads the values of a dataset into the tax rate columns.
     * @param dataSet source data
     * @return DataSet grouped data with tax rate columns
     */

    private DataSet buildDataSetFillTaxRate(DataSet dataSet) {
        // The group is inferred from which value column is present. If neither column is found,
        // group stays empty and buildRateTitle uses an empty value expression.
        String[] fieldsNames = dataSet.getRowMeta().getFieldNames();
        String group = "";
        if (Arrays.asList(fieldsNames).contains(ITEMS_AMOUNT)){
            group = GROUP_LIST.get(0);
        }
        if (Arrays.asList(fieldsNames).contains(ITEMS_TAX_AMOUNT)){
            group = GROUP_LIST.get(1);
        }
        // rates without their own column
        QFilter otherPercentFilter = new QFilter(ITEMS_TAXRATE, "not in",RATE_LIST);
        // Rows whose rate matches none of RATE_LIST go to otherpercent. This includes the '999'
        // placeholder rows.
        DataSet otherPercentSet = dataSet.copy().filter(otherPercentFilter.toString());
        otherPercentSet = otherPercentSet.select(buildRateTitle("other",group,null));
        DataSet buildSet = otherPercentSet;
        // Each rate's rows are selected into its own column and unioned in front of the rows
        // gathered so far. A copy of the source is filtered on each pass.
        for (String rate:RATE_LIST){
            String rateFilter = new QFilter(ITEMS_TAXRATE,"=",rate).toString();
            DataSet rateFilterSet = dataSet.copy().filter(rateFilter);

            DataSet fillSet = rateFilterSet.select(buildRateTitle(rate,group,null));
            buildSet = fillSet.union(buildSet);
            // zero rate is also split by zero tax mark
            if ("0".equals(rate)){
                DataSet zeroRateFilterSet = dataSet.copy().filter(rateFilter);
                for (String zerotaxmark:ZEROTAXMARK_LIST){
                    String zerotaxmarkFilter = new QFilter(ITEMS_ZEROTAXMARK,"=",zerotaxmark).toString();
                    DataSet resultFilterSet = zeroRateFilterSet.copy().filter(zerotaxmarkFilter);
                    String[] rateTitle = buildRateTitle(rate,group,zerotaxmark);
                    DataSet fillSet2 = resultFilterSet.select(rateTitle);
                    buildSet = fillSet2.union(buildSet);
                }
            }
        }
        // Summing by seller and label merges the one-column-per-row pieces into a single row per
        // seller and condition, with every rate column filled.
        buildSet = buildSet.groupBy(new String[]{"salername", "salertaxno", T_STATISTICS})
                .sum(TITLE_RATE_KEY_LIST.get(0)).sum(TITLE_RATE_KEY_LIST.get(1)).sum(TITLE_RATE_KEY_LIST.get(2))
                .sum(TITLE_RATE_KEY_LIST.get(3)).sum(TITLE_RATE_KEY_LIST.get(4)).sum(TITLE_RATE_KEY_LIST.get(5))
                .sum(TITLE_RATE_KEY_LIST.get(6))
                .sum("zeropercent0").sum("zeropercent1").sum("zeropercent2").sum("zeropercent3")
                .finish();
        return buildSet;
    }

    /**
     * Builds the select expressions that put the value into the column of a tax rate.
     * @param rate tax rate
     * @param group statistic group
     * @param zerotaxmark zero tax mark
     * @return String[] select expressions
     */
    public String[] buildRateTitle(String rate, String group, String zerotaxmark) {
        // value field of the group
        String title = "";
        // Picks the column whose value is moved into the rate column. An unmatched group leaves an
        // empty expression.
        if (GROUP_LIST.get(0).equals(group)){
            title = ITEMS_AMOUNT;
        }
        if (GROUP_LIST.get(1).equals(group)){
            title = ITEMS_TAX_AMOUNT;
        }
        if (GROUP_LIST.get(2).equals(group)){
            title = "id";
        }

        // column order must match for the later unions
        ArrayList<String> list = new ArrayList<>();
        // Each rate branch lists thirteenpercent, ninepercent, sixpercent, fivepercent,
        // threepercent, zeropercent, zeropercent0 to zeropercent3 and otherpercent in that order.
        // Only the rate's own column carries the value.
        if (rate.equals(RATE_LIST.get(0))){
            list.add(""+title+" as thirteenpercent");
            list.addAll(Arrays.asList("0 as ninepercent","0 as sixpercent","0 as fivepercent","0 as threepercent","0 as zeropercent", "0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3","0 as otherpercent"));
        }
        if (rate.equals(RATE_LIST.get(1))){
            list.add("0 as thirteenpercent");
            list.add(""+title+" as ninepercent");
            list.addAll(Arrays.asList("0 as sixpercent","0 as fivepercent","0 as threepercent","0 as zeropercent", "0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3","0 as otherpercent"));
        }
        if (rate.equals(RATE_LIST.get(2))){
            list.addAll(Arrays.asList("0 as thirteenpercent","0 as ninepercent"));
            list.add(""+title+" as sixpercent");
            list.addAll(Arrays.asList("0 as fivepercent","0 as threepercent","0 as zeropercent", "0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3","0 as otherpercent"));
        }
        if (rate.equals(RATE_LIST.get(3))){
            list.addAll(Arrays.asList("0 as thirteenpercent","0 as ninepercent","0 as sixpercent"));
            list.add(""+title+" as fivepercent");
            list.addAll(Arrays.asList("0 as threepercent","0 as zeropercent", "0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3","0 as otherpercent"));
        }
        if (rate.equals(RATE_LIST.get(4))){
            list.addAll(Arrays.asList("0 as thirteenpercent","0 as ninepercent","0 as sixpercent","0 as fivepercent"));
            list.add(""+title+" as threepercent");
            list.addAll(Arrays.asList("0 as zeropercent", "0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3","0 as otherpercent"));
        }
        if (rate.equals(RATE_LIST.get(5))){
            list.addAll(Arrays.asList("0 as thirteenpercent","0 as ninepercent","0 as sixpercent","0 as fivepercent","0 as threepercent"));
            // With a mark, the value goes only to that mark's column and zeropercent stays 0. For
            // example, mark "2" gives zeropercent2 = value and zero in the other three.
            if (zerotaxmark != null){
                list.add("0 as zeropercent");
                for (String mark:ZEROTAXMARK_LIST){
                    if (mark.equals(zerotaxmark)){
                        list.add(""+title+" as zeropercent"+mark);
                    }else {
                        list.add("0 as zeropercent"+mark);
                    }
                }
            }
            else {
                list.add(""+title+" as zeropercent");
                list.addAll(Arrays.asList("0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3"));
            }
            list.add("0 as otherpercent");
        }
        // A rate that is neither in RATE_LIST nor "other" matches no branch and gets only the
        // three name columns below.
        if (rate.equals("other")){
            list.addAll(Arrays.asList("0 as thirteenpercent", "0 as ninepercent","0 as sixpercent","0 as fivepercent","0 as threepercent","0 as zeropercent","0 as zeropercent0", "0 as zeropercent1", "0 as zeropercent2", "0 as zeropercent3"));
            list.add(""+title+" as otherpercent");
        }
        // The key columns come last in every list, after the eleven value columns, so they stay in
        // the same position for the union.
        Collections.addAll(list,new String[]{"salername","salertaxno",T_STATISTICS});
        return list.toArray(new String[list.size()]);
    }
    /**
     * Builds the total row of a group.
     * @param overSet group data
     * @param group statistic group
     * @return DataSet total row
     */
    private DataSet buildGroupDataSet(DataSet overSet,String group) {
        String field = "";
        if (GROUP_LIST.get(0).equals(group)){
            // Only the rows labelled for conditions 1 and 3 enter the total, using the same labels
            // buildSelStr assigned.
            QFilter totalFilter = new QFilter(T_STATISTICS, "in",new String[]{SimInvStatisticsReportDataPlugin_0.get(1),SimInvStatisticsReportDataPlugin_0.get(3)});
            overSet = overSet.filter(totalFilter.toString());
            // The total row keeps salername, blanks salertaxno and uses a fixed label. TOTAL_FIELD
            // recomputes total from the summed rate columns.
            field = "salername,'' as salertaxno,'\u5b9e\u9645\u9500\u552e\u91d1\u989d' as statistics_items,"+
                    TOTAL_FIELD+""+
                    ","+String.join(",",TITLE_RATE_KEY_LIST)+
                    ",zeropercent0,zeropercent1,zeropercent2,zeropercent3";
        }
        if (GROUP_LIST.get(1).equals(group)){
            QFilter totalFilter = new QFilter(T_STATISTICS, "in",new String[]{SimInvStatisticsReportDataPlugin_1.get(1),SimInvStatisticsReportDataPlugin_1.get(3)});
            overSet = overSet.filter(totalFilter.toString());
            field = "salername,'' as salertaxno,'\u5b9e\u9645\u9500\u552e\u7a0e\u989d' as statistics_items,"+
                    TOTAL_FIELD+""+
                    ","+String.join(",",TITLE_RATE_KEY_LIST)+
                    ",zeropercent0,zeropercent1,zeropercent2,zeropercent3";
        }
        if (GROUP_LIST.get(2).equals(group)){
            QFilter totalFilter = new QFilter(T_STATISTICS, "in",new String[]{SimInvStatisticsReportDataPlugin_2.get(1),SimInvStatisticsReportDataPlugin_2.get(3)});
            overSet = overSet.filter(totalFilter.toString());
            String rateFields = "0 as thirteenpercent,0 as ninepercent,0 as sixpercent,0 as fivepercent," +
                    "0 as threepercent,0 as zeropercent,0 as zeropercent0,0 as zeropercent1," +
                    "0 as zeropercent2,0 as zeropercent3,0 as otherpercent";
            field = "salername,'' as salertaxno,'\u5df2\u5f00\u53d1\u7968\u4efd\u6570' as statistics_items,total,"+rateFields+"";
            // The count block returns early because its only summed value is total, while the rate
            // columns stay constant zeros.
            DataSet groupSet = overSet.groupBy(new String[]{"salername", "salertaxno"}).sum("total").finish();
            return groupSet.select(field);
        }
        // The data is grouped by seller name and tax number before salertaxno is blanked by the
        // select. Sellers that differ only in tax number therefore give separate total rows.
        DataSet groupSet = overSet.groupBy(new String[]{"salername", "salertaxno"})
                .sum(TITLE_RATE_KEY_LIST.get(0)).sum(TITLE_RATE_KEY_LIST.get(1)).sum(TITLE_RATE_KEY_LIST.get(2))
                .sum(TITLE_RATE_KEY_LIST.get(3)).sum(TITLE_RATE_KEY_LIST.get(4)).sum(TITLE_RATE_KEY_LIST.get(5))
                .sum(TITLE_RATE_KEY_LIST.get(6))
                .sum("zeropercent0").sum("zeropercent1").sum("zeropercent2").sum("zeropercent3")
                .finish();
        groupSet = groupSet.select(field);
        return groupSet;
    }

    /**
     * Builds a single-row dataset from constant select expressions.
     * @param sel select expressions
     * @return DataSet placeholder data
     */
    private DataSet buildVirtualDataSet(String[] sel) {
        // The constant expressions are selected over the current org's record, so the result has
        // one row if that record exists and none otherwise.
        QFilter tmpFilter = new QFilter("id","=",RequestContext.get().getOrgId());
        DataSet tmpDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bdm_org", "id", tmpFilter.toArray(), null);
        return tmpDataSet.select(sel);
    }
}
