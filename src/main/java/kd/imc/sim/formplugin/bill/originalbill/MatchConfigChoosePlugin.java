/*
 * Dialog that asks the user for a red reason. OK refuses an empty value; otherwise it adds the
 * value as redReason to the custom parameters the dialog was opened with, returns that whole map
 * to the parent and closes.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 功能描述：选择红冲原因的插件
 */
public class MatchConfigChoosePlugin extends AbstractFormPlugin {

    public void registerListener(EventObject event) {
        this.addClickListeners("btn_ok");
    }

    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("btn_ok".equals(key)) {
            String redReason = (String) this.getModel().getValue("redreason");
            if (StringUtils.isEmpty(redReason)) {
                this.getView().showErrorNotification(ResManager.loadKDString("红冲原因不能为空", "MatchConfigChoosePlugin_0", "imc-sim-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // The returned map is the one the dialog was opened with, so the parent receives its
            // own parameters together with redReason.
            params.put("redReason", this.getModel().getValue("redreason"));
            this.getView().returnDataToParent(params);
            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        JSONArray redReasonEmptySet = (JSONArray) params.get("redReasonEmptySet");
        // Shows how many entries the redReasonEmptySet parameter holds; the array must be present
        // or size() throws.
        this.getModel().setValue("number", redReasonEmptySet.size());
    }
}
