/*
 * Shows preview data for one or more bills, each holding a list of invoices, found by the "key"
 * custom parameter of the form. On creation the stored preview rows are loaded and rejected if
 * none exist or the link has expired. They are then shown at once, or only after a password dialog
 * whose answer arrives in closedCallBack. initPlgin fills the bill grid and caches each bill's
 * invoice list in the page cache as "Bill<n>", along with "CurrentRow" and "invoiceIndex". Row
 * clicks and the previous/next buttons only change those two cache entries and then call
 * refreshBill, which embeds a preview form in a panel.
 */
package kd.imc.sim.formplugin.billpreview;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.billpreview.BillPreviewData;

public class InvoicingPreviewPlugin extends AbstractFormPlugin implements RowClickEventListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        // Both buttons are handled in click, which pages through the invoices of the selected
        // bill.
        this.addClickListeners(new String[]{"btn_pre", "btn_next"});
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        try {
            // All paging state comes from the page cache; if an entry is missing (parseInt of null
            // throws) or cannot be parsed, the catch below reports the page as expired.
            Integer currentRow = Integer.parseInt((String) getView().getPageCache().get("CurrentRow"));
            List<BillPreviewData> datasList = JSON.parseArray(this.getPageCache().get("Bill" + currentRow), BillPreviewData.class);
            Integer num = (Integer) datasList.size();
            Integer invoiceIndex = Integer.parseInt((String) getView().getPageCache().get("invoiceIndex"));
            // A bill with a single invoice has nothing to page through, so both buttons do nothing
            // and show no tip.
            if (num == 1) {
                return;
            }
            switch (control.getKey()) {
                case "btn_pre":
                    if (invoiceIndex == 0) {
                        getView().showTipNotification(ResManager.loadKDString("已经是第一张", "InvoicingPreviewPlugin_0", "imc-sim-formplugin", new Object[0]));
                        return;
                    }
                    getPageCache().put("invoiceIndex", String.valueOf(invoiceIndex - 1));
                    refreshBill();
                    return;
                case "btn_next":
                    // Indexes are zero-based: with 3 invoices and invoiceIndex 2, 2 + 1 >= 3, so
                    // the last-invoice tip shows instead of moving.
                    if (invoiceIndex + 1 >= num) {
                        getView().showTipNotification(ResManager.loadKDString("已经是最后一张", "InvoicingPreviewPlugin_1", "imc-sim-formplugin", new Object[0]));
                        return;
                    }
                    getPageCache().put("invoiceIndex", String.valueOf(invoiceIndex + 1));
                    refreshBill();
                    return;
            }
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString("页面已过期，请刷新页面", "InvoicingPreviewPlugin_2", "imc-sim-formplugin", new Object[0]));
            return;
        }
    }

    public void entryRowClick(RowClickEvent evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("entryentity".equals(key)) {
            Integer currentRow = evt.getRow();
            // Selecting a bill row switches the cached bill and restarts at its first invoice
            // before redrawing.
            getPageCache().put("CurrentRow", String.valueOf(currentRow));
            getPageCache().put("invoiceIndex", "0");
            refreshBill();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String key = (String) getView().getFormShowParameter().getCustomParam("key");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_invoice_preview_data",
                PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_preview_data"),
                new QFilter("originbillseq", "=", key).toArray());
        // No stored row for the key means the link is wrong or its data was already removed.
        if (dynamicObjects.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("地址错误或链接已过期", "InvoicingPreviewPlugin_3", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // Only the first row's expiretime is checked; when DateUtils.timeDifference against now is
        // positive, every row with this key is deleted, so later opens hit the empty case above.
        if (DateUtils.timeDifference(dynamicObjects[0].getDate("expiretime"), new Date(  )) > 0) {
            DeleteServiceHelper.delete("sim_invoice_preview_data",
                    new QFilter("originbillseq", "=", key).toArray());
            getView().showErrorNotification(ResManager.loadKDString("链接已过期", "InvoicingPreviewPlugin_4", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // The first row's password decides the path: if it is empty the bills are shown at once,
        // otherwise the expected password goes to the sim_enter_password dialog and loading
        // continues in closedCallBack.
        if (dynamicObjects[0].getString("password").isEmpty()) {
            initPlgin(dynamicObjects);
        } else {
            Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(0);
            customParams.put("password", dynamicObjects[0].getString("password"));
            ViewUtil.openDialog(this, customParams, "sim_enter_password", "sim_enter_password");
        }
    }
    private void initPlgin(DynamicObject[] dynamicObjects){
        // Grid row i and cache key "Bill" + i share the same index, so CurrentRow (a grid row)
        // also selects the cached invoice list.
        for (int i = 0; i < dynamicObjects.length; i++) {
            List<BillPreviewData> datasList = JSON.parseArray(dynamicObjects[i].getString("jsonstring_tag"), BillPreviewData.class);
            this.setEntryEntity(dynamicObjects[i], i);
            getPageCache().put("Bill" + i, SerializationUtils.toJsonString(datasList));
        }
        // Set after the loop, so refreshBill finds Bill0 already cached.
        getPageCache().put("CurrentRow", "0");
        getPageCache().put("invoiceIndex", "0");
        refreshBill();
    }

    private void setEntryEntity(DynamicObject dynamicObject, int billIndex) {
        IDataModel modelDetail = getView().getControl("entryentity").getModel();
        // createNewEntryRow adds a row, but the values are written at billIndex, so this relies on
        // the grid starting empty and being filled in order 0, 1, 2.
        modelDetail.createNewEntryRow("entryentity");
        modelDetail.setValue("bill_amount", dynamicObject.get("amount"), billIndex);
        modelDetail.setValue("bill_tax", dynamicObject.get("totaltax"), billIndex);
        modelDetail.setValue("bill_total", dynamicObject.get("totalamount"), billIndex);
        modelDetail.setValue("bill_number", dynamicObject.get("billno"), billIndex);
    }

    private void refreshBill() {
        try {
            Integer currentRow = Integer.parseInt(getPageCache().get("CurrentRow"));
            List<BillPreviewData> dataList = JSON.parseArray(this.getPageCache().get("Bill" + currentRow), BillPreviewData.class);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap21");
            // Only the first invoice of the current bill decides the form: a type containing "xdp"
            // uses sim_preview_ele and anything else uses sim_preview_sk. An empty list or a
            // missing cache entry throws and ends in the expired-page message.
            if (dataList.get(0).getInvoicetype().contains("xdp")) {
                showParameter.setFormId("sim_preview_ele");
            } else {
                showParameter.setFormId("sim_preview_sk");
            }
            getView().showForm(showParameter);
        } catch (Exception e) {
            getView().showErrorNotification(ResManager.loadKDString("页面已过期，请刷新页面", "InvoicingPreviewPlugin_2", "imc-sim-formplugin", new Object[0]));
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("sim_enter_password".equals(closedCallBackEvent.getActionId())) {
            // A null return means the dialog closed without an answer, so nothing is loaded.
            if(closedCallBackEvent.getReturnData() == null){
                return;
            }
            boolean  returnData = (Boolean) closedCallBackEvent.getReturnData();
            if(returnData){
                // The rows are loaded again by the same key because afterCreateNewData keeps no
                // copy; a false result leaves the page unfilled.
                String key = (String) getView().getFormShowParameter().getCustomParam("key");
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sim_invoice_preview_data",
                        PropertieUtil.getAllPropertiesSplitByComma("sim_invoice_preview_data"),
                        new QFilter("originbillseq", "=", key).toArray());
                initPlgin(dynamicObjects);
            }
        }
    }
}
