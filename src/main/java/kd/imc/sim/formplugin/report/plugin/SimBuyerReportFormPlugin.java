/*
 * Runs the form of the buyer summary report. verifyQuery applies the inherited time check, and
 * afterCreateNewData hides close and seeds the org and date defaults. registerListener attaches
 * hyperLinkClick to the reportlistap grid. A click rebuilds filters from the clicked row's org,
 * buyer and invoice type and the form's dates, then opens the matching sim_vatinvoice records in a
 * list page. For a 总计 total row it drops the buyer and type filters and matches any type in the
 * inherited invoiceTypeArray.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

public class SimBuyerReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return timeVerify(queryParam);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "close");

        initBaseOrgParamFilter();

        initStartDayFilter();

        initEndDayFilter();

    }

    @Override
    public void registerListener(EventObject e) {
        ReportList entryGrid = (ReportList) this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        IDataModel model = this.getModel();
        // The dates come from the form model at click time, so changing them after querying
        // changes what the drill-down finds.
        Date startDate = (Date) model.getValue("startdate");
        Date enddate = (Date) model.getValue("enddate");
        String orgName = rowData.getString("orgname");
        String buyerName = rowData.getString("buyername");
        String buyerTaxNo = rowData.getString("buyertaxno");
        String invoiceType = rowData.getString("invoicetype");

        QFilter orgNameFilter = getOrgNameFilter(orgName);
        QFilter dateFilter = getDateFilter(startDate, enddate);
        // Fixed invoicestatus values and the ok issue status are added, alongside the issued-only
        // filter the data plugin applies.
        QFilter invoiceStatusFilter = new QFilter("invoicestatus", QCP.in, new String[]{"0", "3"});
        QFilter issuedFilter = new QFilter("issuestatus", QCP.equals, IssueStatusEnum.ok.getCode());
        QFilter buyerTaxNoFilter = new QFilter("buyertaxno", QCP.equals, buyerTaxNo);
        QFilter buyerNameFilter = new QFilter("buyername", QCP.equals, buyerName);
        QFilter invoiceTypeFilter = new QFilter("invoicetype", QCP.equals, invoiceType);
        ArrayList<QFilter> qFilters = new ArrayList<>();
        Collections.addAll(qFilters,
                orgNameFilter,
                dateFilter,
                buyerTaxNoFilter,
                invoiceStatusFilter,
                issuedFilter,
                buyerNameFilter,
                invoiceTypeFilter);

        // 总计行：不按购方和发票类型过滤
        if ("总计".equals(invoiceType)) {
            // Removal works by object identity because these same filter instances were added
            // above. A total row carries empty buyer fields and the 总计 label, so these equality
            // filters cannot describe it.
            qFilters.remove(invoiceTypeFilter);
            qFilters.remove(buyerNameFilter);
            qFilters.remove(buyerTaxNoFilter);
            // Replaces the single-type match with every type listed in the inherited
            // invoiceTypeArray, covering all of the org's rows in the date range.
            QFilter invoiceTypeFilterAll = new QFilter("invoicetype", "in", invoiceTypeArray);
            qFilters.add(invoiceTypeFilterAll);
        }

        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(
                "sim_vatinvoice",
                "id",
                qFilters.toArray(new QFilter[0]));
        // When nothing matches, no list page opens.
        if (invoiceArray.length > 0) {
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject invoice : invoiceArray) {
                pks.add(invoice.getPkValue());
            }
            QFilter idFilter = new QFilter("id", QCP.in, pks.toArray());
            HashMap<String, Object> parameter = new HashMap<>();
            // The opened list page receives the isFromGoodsReport entry as a parameter.
            parameter.put("isFromGoodsReport", "isFromGoodsReport");
            ViewUtil.openListPageByMainPage(this, idFilter, parameter, "sim_vatinvoice", null, null);
        }
    }

}
