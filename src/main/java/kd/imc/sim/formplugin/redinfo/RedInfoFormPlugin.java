/*
 * Sets up a red-letter information form after its data is bound and makes the original invoice
 * number clickable. afterBindData chooses which panels are visible from a custom show parameter
 * and from the stored original invoice number, fills the invoice number and invoice type labels,
 * and builds the description through RedInfoHelper. The label listener must be registered by
 * registerListener for click to run; click then finds the original invoice by code and number and
 * opens its view.
 */
package kd.imc.sim.formplugin.redinfo;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * 
 * @description 红字信息表表单插件
 *
 */
public class RedInfoFormPlugin extends AbstractFormPlugin {
    
    @Override
    public void afterBindData(EventObject e) {

        // Only whether this parameter is present matters here, not its value.
        Object billListHyperLinkClick = this.getView().getFormShowParameter().getCustomParam("billListHyperLinkClick");
        if (Objects.isNull(billListHyperLinkClick)) {
            getView().setVisible(Boolean.FALSE, "infodateflex", "jqbhflex");
        } else {
            getView().setVisible(Boolean.FALSE, "originalinvoicefelx");
        }

        String invoiceNo = (String) getModel().getValue("originalinvoiceno");
        //蓝票发票号码不为空时
        if (StringUtils.isNotBlank(invoiceNo)) {
            Label invoicenolabel = this.getControl("invoicenolabel");
            invoicenolabel.setText(invoiceNo);
        } else {
            // With no original invoice number there is nothing to link to, so the original-invoice
            // panels and the clickable label are hidden.
            getView().setVisible(Boolean.FALSE,
                    "invoicecodeflex", "invoicenoflex", "invoiceissuetimeflex", "originalinvoicecode", "invoicenolabel", "originalissuetime");
        }

        Label invoicetypelabel = this.getControl("invoicetypelabel");
        invoicetypelabel.setText(InvoiceType.getDescription((String) getModel().getValue("invoicetype")));

        //初始化说明
        BigDecimal deduction = (BigDecimal) getModel().getValue("originaldeduction");
        // A null or zero deduction passes false; compareTo ignores scale, so 0.00 also counts as
        // zero, where equals would not.
        RedInfoHelper.initDescribe(this, deduction != null && deduction.compareTo(BigDecimal.ZERO) != 0);
    }

    @Override
    public void registerListener(EventObject e) {
        // Without this registration click is never called for the label.
        addClickListeners("invoicenolabel");
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("invoicenolabel".equals(control.getKey())) {
            String invoiceCode = (String) getModel().getValue("originalinvoicecode");
            String invoiceNo = (String) getModel().getValue("originalinvoiceno");
            QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo);
            // This lookup is used only to test that the invoice exists and to get its primary key.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", qFilter.toArray());
            if (invoice == null) {
                getView().showTipNotification(ResManager.loadKDString("无原蓝票信息", "RedInfoFormPlugin_0", "imc-sim-formplugin"));
                return;
            }
            // Reloads the invoice by primary key so the view gets the full object.
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            InvoiceQueryControl.showInvoiceView(this, invoice);
        }
    }

}
