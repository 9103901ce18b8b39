/*
 * Fills the invoice code and number shown in this dialog from the caller's custom params. It hides
 * the code panel when no code is passed and shows an optional tip message. Nothing is done when
 * the params map is null.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.BotpHelper;

public class ShowInvoiceDialogPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams != null) {
            // An empty code hides the whole flexinvoicecode panel instead of showing a blank
            // field.
            if (!StringUtils.isEmpty((String) customParams.get("invoicecode"))) {
                this.getModel().setValue("invoicecode", customParams.get("invoicecode"));
            } else {
                this.getView().setVisible(false, new String[]{"flexinvoicecode"});
            }
            //提示信息
            if(StringUtils.isNotBlank(customParams.get(BotpHelper.ArFiTipKEY))){
                this.getView().showTipNotification((String) customParams.get(BotpHelper.ArFiTipKEY));
            }
            // The number is set whether or not the code was present.
            this.getModel().setValue("invoiceno", customParams.get("invoiceno"));
        }
    }
}
