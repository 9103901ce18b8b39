/*
 * Checks each information table chosen for revocation. Any table whose status is not "3", or whose
 * infocode is blank, gets an error, so the platform stops the revoke for that row.
 */
package kd.imc.sim.formplugin.redinfo.op.validator;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 撤销：审核通过、尚未开具红字发票的信息表才能撤销
 */
public class RedInfoRevokeValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redInfo = dataEntity.getDataEntity();
            if (!"3".equals(redInfo.getString("status")) || StringUtils.isBlank(redInfo.getString("infocode"))) {
                // The message names the table by infocode. It falls back to infoserialno when
                // infocode is blank, which is exactly the case the second condition catches.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("信息表%s不是审核通过未开具的状态，不能撤销", "RedInfoRevokeValidator_0",
                        "imc-sim-formplugin", new Object[0]), StringUtils.defaultIfBlank(redInfo.getString("infocode"), redInfo.getString("infoserialno"))));
            }
        }
    }
}
