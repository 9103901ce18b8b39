/*
 * Loads the saved sim_red_info whose key arrives in the page parameter of the same name, and hands
 * it to the shared init.
 */
package kd.imc.sim.formplugin.redinfo.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 编辑：页面展示已保存的红字信息表（页面参数 sim_red_info 为其主键）
 */
public class EditInitRedInfoService extends AbstractInitRedInfoService {

    @Override
    protected DynamicObject getRedInfo(AbstractFormPlugin plugin) {
        Object pk = plugin.getView().getFormShowParameter().getCustomParam("sim_red_info");
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(pk, "sim_red_info");
        // Puts the loaded record's key into the page model's id, so the page carries the same key
        // as the record.
        plugin.getModel().setValue("id", redInfo.getPkValue());
        return redInfo;
    }
}
