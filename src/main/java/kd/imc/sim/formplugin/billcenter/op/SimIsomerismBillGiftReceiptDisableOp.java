/*
 * Resets a bill-center bill after its gift receipt is voided. It clears the gift link and status,
 * marks the bill unpushed, and restores each item's unpushed amount, tax and quantity from the
 * item's full values.
 */
package kd.imc.sim.formplugin.billcenter.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/**
 * @description: 单据中心赠品管理单作废服务端插件
 */
public class SimIsomerismBillGiftReceiptDisableOp extends AbstractOperationServicePlugIn {

    /**
     * 赠品管理单作废后，单据中心单据恢复为未推送，明细未推送金额、税额、数量还原
     */
    public void setBillUnPush(DynamicObject bill) {
        bill.set("giftbillno", "");
        bill.set("giftstatus", "");
        bill.set("pushstatus", "0");
        for (DynamicObject item : bill.getDynamicObjectCollection("sim_isomerism_item_data")) {
            // Rows use "-1" for unpushed, while the head uses "0".
            item.set("rowpushstatus", "-1");
            item.set("unpushamount", item.getBigDecimal("avg_amount"));
            item.set("unpushtax", item.getBigDecimal("tax_amount"));
            item.set("unpushnum", item.getBigDecimal("product_quantity"));
        }
    }
}
