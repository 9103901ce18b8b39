/*
 * Batch dialogs use this base to take the record ids they were opened with and both filter the
 * "billlistap" list and load full records for them. Both paths sort ascending by the single field
 * that a subclass returns from getOrderBy. getIssueIds reads the ids from the custom parameter
 * "ids" each time it is called.
 */
package kd.imc.sim.formplugin.invoicebatch;

import com.alibaba.fastjson.JSONArray;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;

public abstract class AbstractBatchDialogPlugin extends AbstractFormPlugin {

    protected static final String KEY_CUSTOM_CONTROL = "customcontrolap";

    protected static final String STATUS = "status";

    /**
     * The custom parameter "ids" is cast to a JSONArray, so the caller must pass the ids in that
     * form when opening the dialog.
     */
    protected Object[] getIssueIds() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray jsonArray = (JSONArray) customParams.get("ids");
        return jsonArray.toArray();
    }

    protected void setListFilter() {
        BillList billList = this.getControl("billlistap");
        QFilter filter = new QFilter("id", "in", this.getIssueIds());
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        // " asc" is appended to getOrderBy, so the subclass must return one bare field name with
        // no direction.
        fp.setOrderBy(getOrderBy() + " asc");
        billList.setFilterParameter(fp);
        billList.refreshData();
    }

    protected abstract String getOrderBy();

    /**
     * 查询数据
     */
    protected DynamicObject[] getDynamicObjects(String formId) {
        // This loads every property of formId for the same ids and in the same order as the list,
        // so the loaded records line up with the rows the list shows.
        return BusinessDataServiceHelper.load(formId,
                PropertieUtil.getAllPropertiesSplitByComma(formId, true),
                new QFilter("id", "in", this.getIssueIds()).toArray(),
                String.format("%s asc", this.getOrderBy()));
    }
}
