package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.helper.BotpHelper;

/**
 * 应收（财务应收单）来源的发票
 */
public final class FiArFinArBillHelper {

    private FiArFinArBillHelper() {
    }

    /**
     * 应收来源的发票所关联的开票申请单已确认应收时，须先到应收系统处理财务应收单，不能直接红冲或作废
     *
     * @return 不能红冲或作废的原因，可以时为空串
     */
    public static String isCanRedOrCancelNew(DynamicObject invoice, String operate) {
        if (!BotpHelper.isFromAr(invoice.getString("systemsource")) || !BotpHelper.needCancelShowArTip(new DynamicObject[]{invoice})) {
            return "";
        }
        return String.format(ResManager.loadKDString("发票%1$s%2$s：%3$s", "FiArFinArBillHelper_0", "imc-sim-formplugin", new Object[0]),
                invoice.getString("invoiceno"), operate, BotpHelper.getArFiTip());
    }
}
