/*
 * Sets the summary status on every selected record inside the operation transaction, then saves
 * the records together. The summary_cancel operation writes "0", and any other operation key bound
 * to this plug-in writes "1".
 */
package kd.imc.sim.formplugin.lqpt.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * @description: 乐企开票量汇总汇总确认、取消确认服务端插件
 */
public class SimLqptSummaryConfirmOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Asks for summarystatus to be loaded, so the entities passed to beginOperationTransaction
        // carry the field being written.
        e.getFieldKeys().add("summarystatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] summaryArr = e.getDataEntities();
        String status = "summary_cancel".equals(e.getOperationKey()) ? "0" : "1";
        for (DynamicObject summary : summaryArr) {
            summary.set("summarystatus", status);
        }
        ImcSaveServiceHelper.update(summaryArr);
    }
}
