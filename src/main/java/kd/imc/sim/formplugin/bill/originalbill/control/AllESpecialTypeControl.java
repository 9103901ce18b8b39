/*
 * Toggles the special-business field and the travelers entry on the application bill form, from
 * the invoice type and the chosen special type.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;

/**
 * 数电特定业务（特殊票种 specialtype）的显示：只有数电票有特定业务，旅客运输服务显示出行人明细（travelers）
 */
public final class AllESpecialTypeControl {

    private AllESpecialTypeControl() {
    }

    /**
     * @param lock 特定业务不可修改（由原蓝票带出）
     */
    public static void showOrHideFields(AbstractFormPlugin plugin, boolean lock) {
        boolean allE = InvoiceUtils.isAllEInvoice((String) plugin.getModel().getValue("invoicetype"));
        // Visibility depends only on whether the invoice type is all-electronic. The lock controls
        // editability separately, so a locked field can stay visible but read-only.
        plugin.getView().setVisible(allE, "specialtype");
        plugin.getView().setEnable(!lock, "specialtype");
    }

    public static void dealShowOrHideSpecailAreaMethod(AbstractFormPlugin plugin) {
        // travelers is shown only when specialtype equals the traveler code; any other value, or
        // an empty one, hides it.
        plugin.getView().setVisible(InvoiceSpecialType.InvoiceSpecialTypeEnum.TRAVELER.getCode()
                .equals(plugin.getModel().getValue("specialtype")), "travelers");
    }
}
