/*
 * Holds the close handlers for the vehicle invoice list's red-flush and invalidate dialogs, each
 * tagged by CallBackAnnotation with the callback id the list plugin uses when opening that dialog.
 * Both do nothing when the dialog returns null.
 */
package kd.imc.sim.formplugin.vehicle.callback;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.sim.formplugin.issuing.invalid.InvalidInvoiceControl;
import kd.imc.sim.formplugin.vehicle.VehicleInvoiceListPlugin;

public class VehicleInvoiceListCallBack {
    @CallBackAnnotation(value = VehicleInvoiceListPlugin.CALLBACK_SIM_VEHICLE_BATCH_RED, callback = CallBackEnum.CLOSED)
    public void redVehicleClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        if (null != returnData) {
            // A non-null result is cast to a list of message strings and joined one per line; for
            // two messages, the dialog shows both lines under the 操作失败 title.
            List<String> mes = (List<String>) returnData;
            String msg = mes.stream().collect(Collectors.joining(System.lineSeparator()));
            that.getView().showMessage(ResManager.loadKDString("操作失败", "VehicleInvoiceListCallBack_0", "imc-sim-formplugin"), msg, MessageTypes.Default);
        }
    }

    @CallBackAnnotation(value = VehicleInvoiceListPlugin.CALLBACK_SIM_VEHICLE_BATCH_INVALID, callback = CallBackEnum.CLOSED)
    public void invalidClosedCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            // Interpreting the returned data is left entirely to InvalidInvoiceControl.
            InvalidInvoiceControl.handlerInvalidSuccessOrErrorReturn(that, event.getReturnData());
        }
    }
}
