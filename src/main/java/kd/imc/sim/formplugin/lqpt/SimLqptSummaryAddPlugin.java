/*
 * Form plugin that fills in a new summary record. It defaults the summary month, restricts the org
 * picker to orgs allowed by the save permission item, and copies the chosen org's enterprise info
 * onto the form. The picker filter only applies because registerListener attaches this plugin to
 * the org control.
 */
package kd.imc.sim.formplugin.lqpt;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;

public class SimLqptSummaryAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The current date is truncated and shifted back one month, so the form opens on the
        // previous period.
        getModel().setValue("summarymonth", DateUtils.addMonth(DateUtils.trunc(new Date()), -1));
    }

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = getView().getControl("org");
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The org filter is borrowed from a fresh SimLqptSummaryPlugin instance.
        beforeF7SelectEvent.setCustomQFilters(new SimLqptSummaryPlugin().getOrgFilter(ImcPermItemEnum.ITEM_SAVE));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("org".equals(e.getProperty().getName())) {
            // Only the epinfo field of bdm_org is loaded, matched by the new org id from the first
            // change entry.
            DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "epinfo",
                    new QFilter("id", QCP.equals, DynamicObjectUtil.getDynamicObjectLongValue(e.getChangeSet()[0].getNewValue())).toArray());
            if (org != null) {
                DynamicObject epInfo = org.getDynamicObject("epinfo");
                // If the org or its epinfo is missing, the existing epinfo and role values are
                // left as they were.
                if (epInfo != null) {
                    getModel().setValue("epinfo", epInfo);
                    getModel().setValue("enterpriserole", epInfo.getString("enterpriserole"));
                }
            }
        }
    }
}
