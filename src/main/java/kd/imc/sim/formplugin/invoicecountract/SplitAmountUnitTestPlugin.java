/*
 * Registers a click listener on the toolbarap toolbar, but its itemClick override has an empty
 * body, so clicks neither act nor reach the superclass handler.
 */
package kd.imc.sim.formplugin.invoicecountract;

import java.util.EventObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SplitAmountUnitTestPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }
}
