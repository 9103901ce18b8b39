/*
 * Handles hyperlink clicks in the gift receipt list. When the invoice number column is clicked, it
 * reads the selected receipt's order number, finds a VAT invoice with the same order number, and
 * opens that invoice through InvoiceQueryControl.
 */
package kd.imc.sim.formplugin.giftreceipt;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.formplugin.issuing.control.InvoiceQueryControl;

/**
 * 赠品管理清单插件，处理列表中关联发票的链接
 *
 */
public class GiftReceiptListPlugin extends AbstractListPlugin {

    /**
     * 点击超链接，如果是发票号则跳转至相应发票。
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("invoiceno".equals(args.getFieldName())) {
            // Cancelling stops the default hyperlink handling, so only the invoice view below is
            // opened.
            args.setCancel(true);
            // 获取单据列表插件中的单据列表控件，然后获取其中当前选中的Row信息。
            BillList billList = (BillList) this.getView().getControl("billlistap");
            ListSelectedRow row = billList.getCurrentSelectedRowInfo();
            DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), "sim_gift_receipt", "orderno");
            // This query fetches no fields; only the primary key is needed. A null result means no
            // invoice shares the order number, and the click then does nothing.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "", new QFilter("orderno", "=", giftReceipt.getString("orderno")).toArray());
            if (invoice != null) {
                // The invoice is reloaded by primary key with no field list, so the invoice view
                // receives the whole invoice.
                invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
                InvoiceQueryControl.showInvoiceView(this, invoice);
            }
        }
    }
}
