package kd.imc.sim.formplugin.lqpt.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * @description: 乐企开票量汇总取消确认服务端插件
 */
public class SimLqptSummaryCancelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("summarystatus");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] summaryArr = e.getDataEntities();
        for (DynamicObject summary : summaryArr) {
            summary.set("summarystatus", "0");
        }
        ImcSaveServiceHelper.update(summaryArr);
    }
}
