/*
 * Form plugin for the invoice bill that listens to the "invocietool" toolbar. On its "callback"
 * item it hands the current invoice to InvoiceQueryControl.loopCallBack, and it ignores every
 * other item.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * <b>发票单据动态表单插件</b>
 */
public class InvoicePlugin extends AbstractFormPlugin {

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    try {
      this.addItemClickListeners(new String[] {"invocietool"});
    } catch (Exception e1) {
    }
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String itemKey = evt.getItemKey();
    switch (itemKey) {
      case "callback":
        // The invoice passed on is the form's in-memory data entity, wrapped as a one-element
        // array.
        DynamicObject invoice = this.getModel().getDataEntity();
        InvoiceQueryControl.loopCallBack(new DynamicObject[]{invoice});
        break;
      default:
        break;
    }
  }
}
