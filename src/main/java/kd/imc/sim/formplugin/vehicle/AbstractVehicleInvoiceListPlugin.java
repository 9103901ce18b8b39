package kd.imc.sim.formplugin.vehicle;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 机动车发票列表插件的基类
 */
public abstract class AbstractVehicleInvoiceListPlugin extends AbstractListPlugin {
}
