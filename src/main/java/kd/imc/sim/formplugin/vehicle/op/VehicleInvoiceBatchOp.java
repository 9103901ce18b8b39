/*
 * Operation plugin for batch actions on vehicle invoices: it asks for the issue status, bill
 * number and org fields to be loaded, then registers the validator that reads exactly these three
 * fields.
 */
package kd.imc.sim.formplugin.vehicle.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceBatchValidator;

/**
 * <p>Title 机动车发票批量操作</p>
 */
public class VehicleInvoiceBatchOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keep this list in step with the fields the validator reads.
        e.getFieldKeys().add("issuestatus");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("orgid");
    }
    // 添加校验器
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VehicleInvoiceBatchValidator());
    }
}
