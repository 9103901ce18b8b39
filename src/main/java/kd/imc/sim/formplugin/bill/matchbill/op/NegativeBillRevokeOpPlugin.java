/*
 * Turns a cancel of original bills into a "cancel_match" operation on their related match bills.
 * The ids come from the lookup in NegativeBillRedOpPlugin, and any failure is logged and raised as
 * a KDBizException.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;

public class NegativeBillRevokeOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(NegativeBillRevokeOpPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A new NegativeBillRedOpPlugin instance is created only to reuse its relation lookup; its
        // own operation handler is not run.
        Object[] ids = new NegativeBillRedOpPlugin().getMatchBillIdArrByOriginalBill(e.getDataEntities());
        OperationResult operationResult = OperationServiceHelper.executeOperate("cancel_match", "sim_match_bill", ids, operateOption);
        if (!operationResult.isSuccess()) {
            LOGGER.info("负数开票申请单取消匹配" + OperationConstant.getErrorMsg(operationResult));
            throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
        }
    }
}
