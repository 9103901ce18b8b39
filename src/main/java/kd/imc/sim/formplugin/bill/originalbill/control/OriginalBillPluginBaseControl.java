/*
 * Shared checks and totals for the application bill form: detecting differential taxation and
 * recomputing header totals and surplus fields.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 开票申请单表单的公共判断与合计
 */
public final class OriginalBillPluginBaseControl {

    private OriginalBillPluginBaseControl() {
    }

    /**
     * 是否差额征税（税控差额或数电差额）
     */
    public static boolean isCETaxStyle(IFormView view) {
        String style = (String) view.getModel().getValue("taxationstyle");
        // Either the tax-control deduction code or any all-electronic deduction code counts as
        // differential taxation.
        return TaxedTypeEnum.deduction.getValue().equals(style) || TaxedTypeEnum.alleTaxedTypeDeduction(style);
    }

    /**
     * 重算表头合计及剩余可开金额、税额
     */
    public static void updateBillTotalAmount(AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        // Header totals are recounted first so the surplus fields copy the fresh amount and tax.
        // The surplus is reset to the full totals.
        OriginalBillPluginControl.countHeadAmount(model);
        model.setValue("surplusamount", model.getValue("invoiceamount"));
        model.setValue("surplustax", model.getValue("totaltax"));
    }
}
