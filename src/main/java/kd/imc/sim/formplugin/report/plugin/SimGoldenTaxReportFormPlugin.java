/*
 * Runs the form of the golden-tax report, queried by statistics month and issuing device.
 * verifyQuery rejects a query with a tip notification when countdate is missing or later than now,
 * or when issuedevice is blank. The date is checked first, so a missing date is reported before a
 * missing device. afterCreateNewData hides close, then seeds the org filter and device list and
 * sets countdate to today. It then sets the seller tax-number and name filter and calls
 * repairOrgData last.
 */
package kd.imc.sim.formplugin.report.plugin;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.sim.formplugin.report.AbstractReportPlugin;

/**
 * 金税报表：按统计月份和开票设备查询
 */
public class SimGoldenTaxReportFormPlugin extends AbstractReportPlugin {

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        Date countdate = queryParam.getFilter().getDate("countdate");
        // A countdate later than the current moment fails, so a date later today is also rejected.
        if(countdate==null || queryParam.getFilter().getDate("countdate").after(new Date())){
            getView().showTipNotification(ResManager.loadKDString("统计的月份不能为空，且不能大于当前时间", "SimGoldenTaxReportFormPlugin_0", "imc-sim-formplugin", new Object[0]));
            return false;
        }else{
            String issuedevice = queryParam.getFilter().getString("issuedevice");
            if (StringUtils.isBlank(issuedevice)) {
                getView().showTipNotification(ResManager.loadKDString("开票设备不能为空", "SimGoldenTaxReportFormPlugin_1", "imc-sim-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        HiddenButtonHelper.hideClose(this, "close");

        initBaseOrgParamFilter();

        initDeviceList();

        //默认当前日期
        getView().getModel().setValue("countdate", new Date());

        initSellTaxNoAndNameFilter(0L);

        // repairOrgData runs after every default above has been set.
        repairOrgData();
    }

}
