/*
 * Declares a form plugin that adds nothing to AbstractFormPlugin.
 */
package kd.imc.sim.formplugin.issuing;

import kd.bos.form.plugin.AbstractFormPlugin;

public class InvoiceSyncProgressPlugin extends AbstractFormPlugin {
}
