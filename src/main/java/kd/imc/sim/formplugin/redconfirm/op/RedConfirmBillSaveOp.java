/*
 * Registers a save validator for the red confirmation bill and, before the save transaction runs,
 * trims leading and trailing whitespace from the buyer and seller names on each bill and from the
 * goods name, specification and unit on each items row. Trimming runs only when the configured
 * switch is on and changes the entities in place, so the trimmed values are what gets saved.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.formplugin.redconfirm.op.validator.RedConfirmBillSaveValidator;

/**
 * Description: 保存插件 添加保存校验，按配置去除名称、规格、单位等字段的首尾空格
 */
public class RedConfirmBillSaveOp extends AbstractOperationServicePlugIn {


    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new RedConfirmBillSaveValidator());

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        // Any value other than "1", including a missing setting, leaves every field untouched.
        if("1".equals(ImcConfigUtil.getValue("sim_red_confirm_bill", "clear_blank"))){
            DynamicObject[] redConfirms = args.getDataEntities();
            for (DynamicObject redConfirm : redConfirms) {
                replaceBlank(redConfirm, "buyername");
                replaceBlank(redConfirm,"salername");
                // Checked first because the loaded entity may not carry the items entry.
                if (DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "items")) {
                    DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                    for (DynamicObject item : items) {
                        replaceBlank(item, "goodsname");
                        replaceBlank(item,"specification");
                        replaceBlank(item,"unit");
                    }
                }
            }
        }

    }

    /**
     * Fields the entity does not have and null values are skipped; for example "  abc " becomes
     * "abc".
     */
    private void replaceBlank(DynamicObject item, String key) {
        String val;
        if(DynamicObjectUtil.checkDynamicObjectHasField(item, key)){
            val = item.getString(key);
            if(val != null){
                item.set(key, val.trim());
            }
        }
    }
}
