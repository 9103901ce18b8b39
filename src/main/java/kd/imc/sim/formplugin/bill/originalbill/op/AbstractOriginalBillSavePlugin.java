/*
 * Shared red-invoice check for save operation plugins. A negative bill that carries a red info
 * code has that code checked against other bills of its org. Other negative bills are checked
 * against their original blue invoice. Any failure stops the save with a KDBizException.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 开票申请单保存操作插件的基类
 */
public abstract class AbstractOriginalBillSavePlugin extends AbstractOperationServicePlugIn {

    /**
     * 负数单据的红字校验：税控专票须有可用且未被其它单据占用的红字信息表，红字普票须有可红冲的原蓝票
     */
    public static void billSavePluginCheckRed(DynamicObject bill) {
        // Red-info bills take only the info-code path and return early. checkNormalRedReasonInfo
        // skips such bills in any case.
        if (BillHelper.isRedInfo(bill)) {
            String infoCode = bill.getString("infocode");
            RedInfoHelper.checkRedInfoNotNull(infoCode, bill);
            OriginalBillFormEditUtil.checkInfoCode(infoCode, bill.getString("billno"), bill.getPkValue(),
                    DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
            return;
        }
        // checkBlue TRUE makes a missing blue invoice an error. isSave TRUE stops the original
        // issue date from being filled in, so the update list is not used here.
        CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[] {bill}, Boolean.TRUE, Boolean.TRUE);
        // The messages are joined with newlines into one exception, so the save fails with
        // everything the check reported.
        if (!result.getErrMsgList().isEmpty()) {
            throw new KDBizException(String.join("\n", result.getErrMsgList()));
        }
    }
}
