/*
 * Form plugin that edits a "bdm_split_hs_config" record chosen by the "id" custom show parameter.
 * On creation it caches that id and copies the record's split rule, quantity digit settings and
 * fixed split price into the form, and picks a radio mode that decides which panel is shown. The
 * toolbar's save button reloads the same record by the cached id, writes the form values back and
 * shows a success notice. Changing the radio field afterwards toggles the quantity and price
 * panels.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import com.google.common.collect.ImmutableSet;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 含税拆分规则
 */
public class HsAmountSplitRulePlugin extends AbstractFormPlugin {

    /**
     * Form field keys; splitrule and splitpricefixednum share their names with the record's
     * fields, while dealnum and numberdigitlimit map to numberdigitrule and numberdigit.
     */
    private static final String GROUP_SPLIT_RULE = "splitrule";
    private static final String GROUP_DEAL_NUM_RULE = "dealnum";
    private static final String KEY_NUMBER_DIGIT_LIMIT = "numberdigitlimit";
    private static final String KEY_SPLIT_PRICE_FIXED_NUM = "splitpricefixednum";

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object id = getView().getFormShowParameter().getCustomParam("id");
        // save() reloads the record from this cached string, so the id must be supplied when the
        // form is opened.
        getPageCache().put("cacheId", id.toString());
        DynamicObject hsConfigDO = BusinessDataServiceHelper.loadSingle(id, "bdm_split_hs_config");
        // Only non-empty stored values overwrite the form's defaults.
        if (!StringUtils.isEmpty(hsConfigDO.getString(GROUP_SPLIT_RULE))) {
            getView().getModel().setValue(GROUP_SPLIT_RULE, hsConfigDO.getString(GROUP_SPLIT_RULE));
        }

        if (!StringUtils.isEmpty(hsConfigDO.getString("numberdigitrule"))) {
            getView().getModel().setValue(GROUP_DEAL_NUM_RULE, hsConfigDO.getString("numberdigitrule"));
        }
        if (hsConfigDO.get("numberdigit") != null) {
            getView().getModel().setValue(KEY_NUMBER_DIGIT_LIMIT, hsConfigDO.getString("numberdigit"));
        }
        // Copied without a check, so a null stored price also reaches the form.
        getView().getModel().setValue(KEY_SPLIT_PRICE_FIXED_NUM, hsConfigDO.getBigDecimal("splitpricefixednum"));
        // Rules "1" and "2" mean quantity mode, which hides the price panel; any other value, such
        // as "3" or empty, selects price mode "2" and hides the quantity panel.
        ImmutableSet<String> splitRuleByNum = ImmutableSet.of("1", "2");
        if (splitRuleByNum.contains(hsConfigDO.getString(GROUP_SPLIT_RULE))) {
            getView().getModel().setValue("radiogroupfield", "1");
            getView().setVisible(false, "flexpanelprice");
        } else {
            getView().getModel().setValue("radiogroupfield", "2");
            getView().setVisible(false, "flexpanelnum");
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Keys come from the "toolbarap" toolbar registered in registerListener.
        if (evt.getItemKey().equals("save")) {
            save();
        } else if (evt.getItemKey().equals("exit")) {
            getView().close();
        }
    }

    private void save() {
        // Loading the stored record again keeps the fields this form does not edit unchanged.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getPageCache().get("cacheId"), "bdm_split_hs_config");
        dynamicObject.set(GROUP_SPLIT_RULE, getModel().getValue(GROUP_SPLIT_RULE));
        dynamicObject.set("numberdigit", getModel().getValue(KEY_NUMBER_DIGIT_LIMIT));
        dynamicObject.set("numberdigitrule", getModel().getValue(GROUP_DEAL_NUM_RULE));
        dynamicObject.set(KEY_SPLIT_PRICE_FIXED_NUM, getModel().getValue(KEY_SPLIT_PRICE_FIXED_NUM));
        ImcSaveServiceHelper.update(dynamicObject);
        getView().showSuccessNotification(ResManager.loadKDString("设置含税拆分规则成功", "HsAmountSplitRulePlugin_0", "imc-sim-formplugin"));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("radiogroupfield".equals(name)) {
            // The radio field is a single value, so only the first change entry is read.
            ChangeData changeData = e.getChangeSet()[0];
            if ("1".equals(changeData.getNewValue())) {
                // Mode "1" shows both quantity panels and hides the price panel; any other value
                // does the reverse.
                getView().setVisible(true, "flexpanelnum");
                getView().setVisible(true, "flexpanelap5");
                getView().setVisible(false, "flexpanelprice");
            } else {
                getView().setVisible(true, "flexpanelprice");
                getView().setVisible(false, "flexpanelnum");
                getView().setVisible(false, "flexpanelap5");
            }
        }
    }
}
