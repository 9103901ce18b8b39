/*
 * Handles the toolbar of a picker form: cancel closes it, and confirm hands the chosen redreason
 * value back to the opening form and closes it, provided a value was chosen.
 */
package kd.imc.sim.formplugin.invoicecountract;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class RedInfoChoosePlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e){
        this.addItemClickListeners("toolbarap");
        
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String key=evt.getItemKey();
        switch (key) {
            case "cancel":
                this.getView().close();
                break;
            case "confirm":
                Object redVal=this.getModel().getValue("redreason");
                Object redReason;
                // A blank or unset redreason makes confirm throw instead, so nothing is returned
                // and the close on the following lines is never reached.
                if (!StringUtils.isBlank(redVal)) {
                    redReason=redVal;
                }else {
                    throw new KDBizException(ResManager.loadKDString("请选择冲红原因","RedInfoChoosePlugin_0",
                        "imc-sim-formplugin", new Object[0]));
                }
                
                // The chosen value is passed back to the parent first, and only then is this view
                // closed.
                this.getView().returnDataToParent(redReason);
                this.getView().close();
                break;
        
            default:
                break;
        }
        
    }
    
}
