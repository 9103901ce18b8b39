/*
 * Deprecated form plugin adding nothing to the inherited base class.
 */
package kd.imc.sim.formplugin.home;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class ExportAddValueTaxPlugin extends AbstractFormPlugin {
}
