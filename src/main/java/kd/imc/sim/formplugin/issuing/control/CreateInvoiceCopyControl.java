/*
 * Prepares the invoicing page to issue a new blue invoice from an existing one. It loads the
 * source sim_vatinvoice record and binds it to the page, then gives the copy a fresh order number
 * and the blue issue type "0". It clears the red-invoice references, and finally re-initialises
 * taxation style, special-type view, issuing channel and drawer from the copied values.
 */
package kd.imc.sim.formplugin.issuing.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.UUID;

/**
 * 复制开票：以一张已有发票的内容开一张新的蓝票
 */
public final class CreateInvoiceCopyControl {

    private CreateInvoiceCopyControl() {
    }

    public static void initCopyIssueView(AbstractFormPlugin plugin, Object copyIssueId, IDataModel model) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(copyIssueId, "sim_vatinvoice");
        plugin.getPageCache().put("has_change_issue_type", "yes");
        CreateInvoiceControl.bindInvoice(plugin, source);
        model.setValue("orderno", UUID.next());
        model.setValue("issuetype", "0");
        for (String field : new String[]{"originalinvoicecode", "originalinvoiceno", "infocode", "redreason"}) {
            model.setValue(field, null);
        }
        String invoiceType = (String) model.getValue("invoicetype");
        CreateInvoiceBaseControl.initInvoiceTaxationStyle(plugin, invoiceType);
        CreateInvoiceBaseControl.initSpecialTypeView(plugin, (String) model.getValue("salertaxno"), invoiceType);
        // With newInitView false, a copy id and no batch id, initAllEInvoice selects the default
        // device for tax-control invoices.
        CreateInvoiceEInvoiceControl.initAllEInvoice(plugin, false, copyIssueId, null);
        CreateInvoiceControl.initDrawer(plugin);
    }
}
