/*
 * Screens each information table before upload with three checks tried in order, so a table gets
 * at most one error. The status must be empty, "1" or "2". RedInfoListPlugin.operationRedInfo must
 * return false for the billstatus and btn_submit. A device number jqbh must be present. Every
 * message identifies the table by infoserialno.
 */
package kd.imc.sim.formplugin.redinfo.op.validator;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.imc.sim.formplugin.redinfo.RedInfoListPlugin;

/**
 * 上传：未上传（或上传未通过）、内部审核允许上传、已选开票设备的信息表才能上传
 */
public class RedInfoUploadValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redInfo = dataEntity.getDataEntity();
            String serialNo = redInfo.getString("infoserialno");
            // An empty status counts as allowed. A null status is not in this list, so it fails
            // here as "already uploaded".
            if (!Arrays.asList("", "1", "2").contains(redInfo.getString("status"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("信息表流水号%s已上传，不能重复上传", "RedInfoUploadValidator_0",
                        "imc-sim-formplugin", new Object[0]), serialNo));
            } else if (RedInfoListPlugin.operationRedInfo(redInfo.getString("billstatus"), "btn_submit")) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("信息表流水号%s的内部审核状态不允许上传", "RedInfoUploadValidator_1",
                        "imc-sim-formplugin", new Object[0]), serialNo));
            } else if (StringUtils.isBlank(redInfo.getString("jqbh"))) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("信息表流水号%s未选择开票设备", "RedInfoUploadValidator_2",
                        "imc-sim-formplugin", new Object[0]), serialNo));
            }
        }
    }
}
