/*
 * Handles the workbench's shared control events: a tip notification, a generic confirm box, and
 * the exit confirmation, each driven by the message argument.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 工作台公共事件：提示、确认框、退出
 */
public class BillCommonCustomEvent extends AbstractBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        // Read before the switch for every event; it is null when the args have no message, and
        // the exit branch ignores it.
        String message = args(e).getString("message");
        switch (e.getEventName()) {
            case "common/tip":
                plugin.getView().showTipNotification(message);
                break;
            case "common/show_confirm":
                // The raw args are cached under the same name that is used as the confirm callback
                // id, so the confirm handler can recover them.
                putPageCache(plugin, "common/show_confirm", e.getEventArgs());
                ViewUtil.openNormalConfirm(plugin, message, "common/show_confirm");
                break;
            case "common/close":
                ViewUtil.openNormalConfirm(plugin, ResManager.loadKDString("是否退出工作台？", "BillCommonCustomEvent_0", "imc-sim-formplugin",
                        new Object[0]), "workbrach_checkout");
                break;
            default:
                break;
        }
    }
}
