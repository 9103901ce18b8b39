/*
 * Checks a batch of vehicle invoice records before the batch operation runs. The whole selection
 * must come from one org. Each record's issue status must also be in the set that
 * BatchInvoiceControl allows; otherwise that record gets an error showing its bill number and
 * status name.
 */
package kd.imc.sim.formplugin.vehicle.validator;

import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.issuing.control.BatchInvoiceControl;

/**
 * <p>Title 机动车批量操作验证器</p>
 */
public class VehicleInvoiceBatchValidator extends AbstractValidator {

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // 所选数据必须属于同一核算组织
        long orgIdCount = Stream.of(dataEntities).map(t -> DynamicObjectUtil.getDynamicObjectLongValue(t.getDataEntity().get("orgid"))).distinct().count();
        // An empty selection gives a count of 0 and fails here too. Throwing stops the whole
        // operation instead of flagging single records.
        if (orgIdCount != 1) {
            throw new KDBizException(ResManager.loadKDString("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作", "VehicleInvoiceBatchValidator_2", "imc-sim-formplugin"));
        }

        for (ExtendedDataEntity e : dataEntities) {
            DynamicObject vehicleEntity = e.getDataEntity();
            String issueStatus = vehicleEntity.getString("issuestatus");
            String billNo = vehicleEntity.getString("billno");
            // Unlike the org check, a bad status only marks this record, so the rest of the batch
            // is still checked.
            if(!BatchInvoiceControl.getInvoiceStatusSet().contains(issueStatus)) {
                addErrorMessage(e, String.format("%1$s%2$s %3$s",
                        ResManager.loadKDString("单据编号 ", "VehicleInvoiceBatchValidator_1", "imc-sim-formplugin"), billNo, IssueStatusEnum.getName(issueStatus)));
            }
        }
    }
}
