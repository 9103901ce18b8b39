/*
 * Opens the sim_edit_org dialog from a form plugin and passes the current org id as orgid. The
 * choice returns to the plugin under the callback key editorg.
 */
package kd.imc.sim.formplugin.editorg;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 修改组织：弹出组织选择（sim_edit_org，带出当前组织），选定后回传新组织的主键（回调 editorg）
 */
public class EditOrgController {

    public void openEditOrgView(AbstractFormPlugin plugin, long orgId, String caption) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("orgid", orgId);
        ViewUtil.openDialog(plugin, caption, params, "sim_edit_org", "editorg");
    }
}
