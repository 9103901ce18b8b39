/*
 * Resolves drawer, payee and reviewer for an application bill whose device changes, delegating to
 * the bdm drawer strategy helper.
 */
package kd.imc.sim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.model.DrawerInfo;

/**
 * 开票申请单换开票设备时的开票人、收款人、复核人
 */
public final class DrawerStrategyWithFilterHelper {

    private DrawerStrategyWithFilterHelper() {
    }

    /**
     * 按单据组织的开票人策略与新设备取值
     */
    public static DrawerInfo getOriginalBillDrawerStrategy(Object jqbh, DynamicObject bill) {
        // jqbh arrives as any Object and is stringified; null stays null rather than becoming
        // "null".
        return DrawerStrategyHelper.getOriginalBillDrawerStrategy(jqbh == null ? null : jqbh.toString(), bill);
    }
}
