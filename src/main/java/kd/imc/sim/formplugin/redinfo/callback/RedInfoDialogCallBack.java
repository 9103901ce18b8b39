/*
 * Dialog-close handlers for a manually added red-information form. When the user picks an original
 * invoice from a list, the first selected row is loaded. Its code, number and issue time are then
 * copied into the current form's model.
 */
package kd.imc.sim.formplugin.redinfo.callback;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.util.DateUtils;

public class RedInfoDialogCallBack {


    /**
     * 手工添加红字发票信息表-选择原发票号码
     *
     * @param that                  that
     * @param closedCallBackEvent   closedCallBackEvent
     * */
    @CallBackAnnotation(value = "originalinvoiceno", callback = CallBackEnum.CLOSED)
    public void selectInvoiceNoCallBack(AbstractFormPlugin that, ClosedCallBackEvent closedCallBackEvent) {
        // If the dialog closes with no return data, the form is left unchanged.
        if (closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the first selected primary key is used, and the whole sim_vatinvoice record is
            // loaded for it.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0],
                    "sim_vatinvoice");
            that.getView().getModel().setValue("originalinvoicecode", dynamicObject.get("invoicecode"));
            that.getView().getModel().setValue("originalinvoiceno", dynamicObject.get("invoiceno"));
            // The issue time is cut to the start of its day before it is stored.
            that.getView().getModel().setValue("originalissuetime", DateUtils.getDayStart(dynamicObject.getDate("issuetime")));
            // infotype becomes 0 for any specialtype other than 18, and is cleared for 18.
            if (!"18".equals(dynamicObject.getString("specialtype"))) {
                that.getView().getModel().setValue("infotype", "0");
            } else {
                that.getView().getModel().setValue("infotype", "");
            }
        }
    }

    /**
     * 手工添加红字发票信息表-选择原发票号码(收票)
     *
     * @param that    插件
     * @param closedCallBackEvent   callback
     */
    @CallBackAnnotation(value = "rim_inv_special", callback = CallBackEnum.CLOSED)
    public void selectRimInvoiceNoCallBack(AbstractFormPlugin that, ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection listSelectedRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // Only the three listed fields are loaded from rim_inv_special. The invoice date is
            // copied as it is, without the day-start trimming used in the handler above.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(listSelectedRows.getPrimaryKeyValues()[0],
                    "rim_inv_special", "invoice_code, invoice_no, invoice_date");
            that.getView().getModel().setValue("originalinvoicecode", dynamicObject.get("invoice_code"));
            that.getView().getModel().setValue("originalinvoiceno", dynamicObject.get("invoice_no"));
            that.getView().getModel().setValue("originalissuetime", dynamicObject.get("invoice_date"));
        }
    }
}
