/*
 * Plugs into the save operation for customs declaration bills: it adds no extra fields or
 * validators, and before the save transaction it reads the four currency fields of each bill being
 * saved.
 */
package kd.imc.sim.formplugin.decalaration.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * 报关单数据保存操作
 */
public class BgdBillSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Holds every bill in this save; an empty array skips the loop.
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            bill.get("tradecurr");
            bill.get("insurcurr");
            bill.get("feecurr");
            bill.get("othercurr");
        }
    }
}
