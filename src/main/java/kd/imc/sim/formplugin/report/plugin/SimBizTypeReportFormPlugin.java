/*
 * Runs the form of the business-type usage report. verifyQuery gates each query on the inherited
 * time check, and afterCreateNewData hides the close button and seeds the default org, start-day
 * and end-day filters. registerListener hooks hyperLinkClick onto the reportlistap grid. A click
 * rebuilds filters from the clicked row and the form's date range, loads the matching
 * bdm_issue_policy_log ids and opens those records in a list page.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.ArrayList;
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
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

public class SimBizTypeReportFormPlugin extends AbstractReportPlugin implements HyperLinkClickListener {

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
        // Without this registration hyperLinkClick never fires for clicks on report grid cells.
        ReportList entryGrid = (ReportList) this.getView().getControl("reportlistap");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        IDataModel model = this.getModel();
        Date startDate = (Date) model.getValue("startdate");
        Date enddate = (Date) model.getValue("enddate");
        String orgName = rowData.getString("orgname");
        // Matching uses the row's orgname and bizname columns as produced by the data plugin, plus
        // the dates currently in the form model, not the filters of the original query.
        QFilter orgNameFilter = getOrgNameFilter(orgName);
        QFilter dateFilter = getDateFilter(startDate, enddate);
        ArrayList<QFilter> qFilters = new ArrayList<>();
        qFilters.add(orgNameFilter);
        qFilters.add(dateFilter);

        String bizname = rowData.getString("bizname");
        // Matches by the referenced business type's name, so every type that shares that name is
        // included.
        QFilter qFilter = new QFilter("bizcontroltype.name", "=", bizname);
        qFilters.add(qFilter);

        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(
                "bdm_issue_policy_log",
                "id",
                qFilters.toArray(new QFilter[0]));
        // When no log rows match, nothing opens.
        if (invoiceArray.length > 0) {
            ArrayList<Object> pks = new ArrayList<>();
            for (DynamicObject invoice : invoiceArray) {
                pks.add(invoice.getPkValue());
            }
            QFilter idFilter = new QFilter("id", QCP.in, pks.toArray());
            HashMap<String, Object> parameter = new HashMap<>();
            // The isFromReport entry is handed to the opened list page as a page parameter.
            parameter.put("isFromReport", "isFromReport");
            ViewUtil.openListPageByMainPage(this, idFilter, parameter, "bdm_issue_policy_log", null, null);
        }
    }

}
