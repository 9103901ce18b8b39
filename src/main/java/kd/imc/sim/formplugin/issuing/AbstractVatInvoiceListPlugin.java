/*
 * Base list plugin for VAT invoice lists that handles the trackup toolbar item. It first checks
 * that rows in billlistap are selected. It then loads the buyertype of each selected
 * sim_vatinvoice record and refuses the action if any record has code 9 or 10. Otherwise it passes
 * the selected primary keys to BillHelper.trackup.
 */
package kd.imc.sim.formplugin.issuing;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.helper.BillHelper;

/*
 * @Description 增值税发票管理列表插件
 */
public abstract class AbstractVatInvoiceListPlugin extends AbstractListPlugin {

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "trackup":
                trackup();
                break;
            default:
                break;
        }
    }

    /*
     * @Description 上查
     */
    private void trackup() {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        // With nothing selected, a tip is shown and no records are loaded.
        if (rows.size() == 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "AbstractVatInvoiceListPlugin_0", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Only the buyertype field is loaded, for the records whose ids match the selected rows'
        // primary keys.
        DynamicObject[] vatInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", "buyertype",
                new QFilter("id", "in", rows.getPrimaryKeyValues()).toArray());
        //判断包含进项下载发票不能进行上查
        for (DynamicObject vatInvoice : vatInvoices) {
            // A single record with code 9 or 10 aborts the whole action, even if every other
            // selected record would pass. Codes are compared as exact strings.
            if ("9".equals(vatInvoice.getString("buyertype"))) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选数据包含进项下载数据不允许上查。", "AbstractVatInvoiceListPlugin_1", "imc-sim-formplugin", new Object[0]));
                return;
            }
            if ("10".equals(vatInvoice.getString("buyertype"))){
                this.getView().showTipNotification(
                        ResManager.loadKDString("所选数据包含AWS同步数据不允许上查。", "AbstractVatInvoiceListPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
        }
        // The keys passed on are read again from the list view's own selection.
        BillHelper.trackup(this, "sim_vatinvoice", ((IListView)this.getView()).getSelectedRows().getPrimaryKeyValues());
    }
}
