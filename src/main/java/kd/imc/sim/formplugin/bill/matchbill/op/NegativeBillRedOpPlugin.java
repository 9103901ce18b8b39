/*
 * Lets a red-reversal of original bills pass on to their match bills. The match bills are found
 * through sim_matchbill_relation, and the "red" operation is run on them with the same operate
 * options. If that operation fails, the error is logged and a KDBizException stops the current
 * operation.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.OperationConstant;

public class NegativeBillRedOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(NegativeBillRedOpPlugin.class);

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Several original bills can share one match bill; the lookup returns each match bill id
        // once.
        Object[] ids = getMatchBillIdArrByOriginalBill(e.getDataEntities());
        OperationResult operationResult = OperationServiceHelper.executeOperate("red", "sim_match_bill", ids, operateOption);
        if (!operationResult.isSuccess()) {
            LOGGER.info("负数开票申请单红冲" + OperationConstant.getErrorMsg(operationResult));
            // Throwing here stops the current operation when the match bill red operation fails.
            throw new KDBizException(OperationConstant.getErrorMsg(operationResult));
        }
    }

    /**
     * Finds relation rows whose sbillid is one of the given bills and returns their distinct
     * tbillid values; NegativeBillRevokeOpPlugin also uses this lookup.
     */
    Object[] getMatchBillIdArrByOriginalBill(DynamicObject[] originalBill) {
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_matchbill_relation", "tbillid",
                new QFilter("sbillid", "in", Arrays.stream(originalBill).map(DynamicObject::getPkValue).toArray()).toArray());
        // The distinct step keeps an operation from getting the same id twice, for example two
        // bills both linked to match bill 7 give just 7.
        return Arrays.stream(billRelations).map(it -> it.getLong("tbillid")).distinct().toArray();
    }
}
