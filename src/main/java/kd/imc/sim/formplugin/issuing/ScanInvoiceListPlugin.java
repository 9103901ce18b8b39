/*
 * List page for scan-invoicing header records with delete and open-invoice actions. Delete checks
 * permission and the selection, then shows a Yes/No confirmation. On Yes, confirmCallBack deletes
 * the currently selected ids from sim_scan_invoice and refreshes the list. Open-invoice requires
 * exactly one row and opens sim_create_invoice in a new tab with that row's key. When that tab
 * closes, closedCallBack refreshes the list.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 扫码开票列表页面
 **/
public class ScanInvoiceListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 隐藏关闭按钮
        HiddenButtonHelper.hideClose(this, new String[]{"btn_exit"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 获取视图中选中的行
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        switch (evt.getItemKey()) {
            case "btn_delete":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.ITEM_DELETE);
                // 数据合法性校验
                if (rows.size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "ScanInvoiceListPlugin_0", "imc-sim-formplugin", new Object[0]), 2000);
                    return;
                }
                // 删除确认回调
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_delete", this);
                // 自定义按钮名字
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                // Captions are keyed by the MessageBoxResult int values, so Yes and No keep their
                // results but show custom labels.
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ScanInvoiceListPlugin_1", "imc-sim-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "ScanInvoiceListPlugin_2", "imc-sim-formplugin", new Object[0]));
                getView().showConfirm(ResManager.loadKDString("确定删除选中的扫码开票抬头信息？", "ScanInvoiceListPlugin_3", "imc-sim-formplugin", new Object[0]), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
                break;
            case "btn_openinvoice":
                PermissionHelper.checkPermission(this, ImcPermItemEnum.IMC_SIM_INVOICE);
                // Zero or several selected rows are rejected; exactly one header record is needed
                // to open the invoice.
                if (rows.size() != 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据进行开票。", "ScanInvoiceListPlugin_4", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                openInvoice(rows.get(0).getPrimaryKeyValue());
                break;
            default:
                break;
        }
    }

    private void openInvoice(Object pk) {
        Map<String, Object> map = new HashMap<>(1);
        // The selected header's key travels to the new page as custom param "scan_pk".
        map.put("scan_pk", pk);
        ViewUtil.openMainNewTabPage(this, null, map, "sim_create_invoice", "sim_create_invoice");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evn) {
        String key = evn.getActionId();
        // Only the sim_create_invoice tab triggers a refresh, so edits made there show up in the
        // list.
        if ("sim_create_invoice".equals(key)) {
            refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evn) {

        String callBackId = evn.getCallBackId();
        //删除数据
        if ("btn_delete".equals(callBackId)
                && MessageBoxResult.Yes.equals(evn.getResult())) {
            delete();
        }
    }

    /**
     * 删除选中的数据
     */
    private void delete() {
        // The selection is read again at confirm time, not taken from the click.
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        Object[] ids = rows.getPrimaryKeyValues();
        // All selected ids are deleted in one call, and then success is shown for 2000 ms.
        DeleteServiceHelper.delete("sim_scan_invoice", new QFilter("id", "in", ids).toArray());
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功！", "ScanInvoiceListPlugin_5"
                , "imc-sim-formplugin", new Object[0]), 2000);
        //刷新列表
        refresh();
    }

    /**
     * 刷新列表
     */
    private void refresh() {
        IListView listView = (IListView) getView();
        // Clearing the selection first stops deleted or stale rows from staying selected after the
        // reload.
        listView.clearSelection();
        listView.refresh();
    }
}
