/*
 * Dialog that shows two flags passed in by the opening form and hands the edited values back.
 * registerListener attaches the click handler to "btnok". afterBindData copies the "invoicedata"
 * and "invoicestatus" custom parameters into same-named fields. click reads those fields back into
 * a map, returns it to the parent and closes the dialog.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HistoryInvoiceDataImportConfigPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportConfigPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The parameters are cast to Boolean. If the opener did not pass one, null is written to
        // the field.
        Boolean invoiceData = (Boolean)formShowParameter.getCustomParam("invoicedata");
        Boolean invoiceStatus = (Boolean)formShowParameter.getCustomParam("invoicestatus");
        this.getModel().setValue("invoicedata", invoiceData);
        this.getModel().setValue("invoicestatus", invoiceStatus);
        // The fields are redrawn explicitly, because the values are set after binding has already
        // run.
        this.getView().updateView("invoicedata");
        this.getView().updateView("invoicestatus");
    }

    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {

            Object invoiceData = this.getModel().getValue("invoicedata");
            Object invoiceStatus = this.getModel().getValue("invoicestatus");
            Map<String,Object> returnMap = new HashMap<>();
            returnMap.put("invoicedata",invoiceData);
            returnMap.put("invoicestatus",invoiceStatus);
            // The parent receives both keys on every OK, even when a field is null.
            this.getView().returnDataToParent(returnMap);
            this.getView().close();

        }

    }
}
