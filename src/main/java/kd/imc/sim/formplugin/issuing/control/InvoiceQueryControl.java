package kd.imc.sim.formplugin.issuing.control;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票查询的界面操作
 */
public class InvoiceQueryControl {

    /**
     * 查看发票：以查看状态打开发票单据
     */
    public static void showInvoiceView(AbstractFormPlugin plugin, DynamicObject invoice) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("sim_vatinvoice");
        parameter.setPkId(invoice.getPkValue());
        parameter.setStatus(OperationStatus.VIEW);
        plugin.getView().showForm(parameter);
    }
}
