package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreateInvoiceViewCloseCallBackControl {

    /** 从销方地址银行配置（sim_invoice_setting）列表选中一条后，带出销方地址电话、开户行及账号 */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_invoice_setting");
        if (setting != null) {
            view.getModel().setValue("saleraddr", setting.getString("invoiceaddr"));
            view.getModel().setValue("salerbank", setting.getString("openuserbank"));
        }
    }
}
