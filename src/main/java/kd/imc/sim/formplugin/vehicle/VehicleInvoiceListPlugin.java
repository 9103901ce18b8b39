/*
 * Drives a list of vehicle invoices that shows only successfully issued rows, and turns the print,
 * invalidate and red-flush toolbar clicks into validated dialog launches. itemClick loads the
 * selected rows and runs a permission check for the action. It then hands the loaded rows, plus a
 * parameter map holding the selected keys, to print, invalid or red. Each of these checks every
 * row, stops at the first failure with a tip, and otherwise opens a dialog. When a dialog closes,
 * closedCallBack routes its result through a shared helper and refreshes the list.
 */
package kd.imc.sim.formplugin.vehicle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.SimCallBackHelper;
import kd.imc.sim.formplugin.vehicle.control.VehicleIssueControl;

import org.apache.commons.lang.StringUtils;

public class VehicleInvoiceListPlugin extends AbstractVehicleInvoiceListPlugin {
    /**
     * Callback id passed when opening the red-flush dialog; VehicleInvoiceListCallBack tags its
     * handler with this same value, and red also uses it as the dialog form key.
     */
    public static final String CALLBACK_SIM_VEHICLE_BATCH_RED = "sim_vehicle_batch_red";
    /**
     * Callback id for the invalidate dialog, shared with the matching handler in
     * VehicleInvoiceListCallBack.
     */
    public static final String CALLBACK_SIM_VEHICLE_BATCH_INVALID = "sim_vehicle_batch_invalid";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Adds a fixed condition so the list only shows rows whose issuestatus equals the ok code,
        // on top of any user filters.
        QFilter qFilter = new QFilter("issuestatus", "=", IssueStatusEnum.ok.getCode());
        e.getCustomQFilters().add(qFilter);
    }

    /**
     * 注册控件事件
     *
     * @param e the event object
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("print", "invalid", "red");
    }

    /**
     * 按钮触发事件
     *
     * @param evt event which is fired when a control value is changed through the user interface
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Refresh and delete need no selection handling here, so they return before the selection
        // check and the loading.
        if ("refresh".equals(itemKey) || "delete".equals(itemKey)) {
            return;
        }

        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        ArrayList<String> noSelectList = new ArrayList<>();
        // Export and import may run with nothing selected; every other key needs at least one
        // selected row.
        Collections.addAll(noSelectList, "btn_export", "btn_import");
        if (selectedRows.isEmpty() && !noSelectList.contains(itemKey)) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据", "VehicleInvoiceListPlugin_0", "imc-sim-formplugin", new Object[]{}));
            return;
        }

        // Full objects are loaded for the selected primary keys so the action methods can read
        // status, type and number fields; a key with no matching case in the switch below loads
        // the rows and then does nothing more.
        DynamicObject[] objects = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), billList.getEntityType());
        Map<String, Object> customParams = new HashMap<>(8);
        // The dialogs receive the selected primary keys under keys, not the loaded objects.
        customParams.put("keys", selectedRows.getPrimaryKeyValues());
        switch (itemKey) {
            case "print":
                // Each branch checks the permission item for its action before the action method
                // runs its own row validations.
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.INVOICE_PRINT);
                this.print(this, objects, customParams);
                break;
            case "invalid":
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.IMC_SIM_CANCEL_INVOICE);
                invalid(this, objects, customParams);
                break;
            case "red":
                VehicleIssueControl.checkSelectedRowsPermission(this, ImcPermItemEnum.SIM_RED);
                red(this, objects, customParams);
                break;
        }
    }

    /**
     * 红冲
     *
     * @param plugin
     * @param objs
     * @param customParams
     */
    private void red(VehicleInvoiceListPlugin plugin, DynamicObject[] objs, Map<String, Object> customParams) {
        // Batches above ten rows are refused before any per-row check; eleven selected rows show
        // the limit tip and open nothing.
        if (objs.length > 10) {
            getView().showTipNotification(ResManager.loadKDString("一次最多只能批量红冲10张!", "VehicleInvoiceListPlugin_1", "imc-sim-formplugin", new Object[0]), 3000);
            return;
        }
        TaxUtils.getSaleInfoByOrg(DynamicObjectUtil.getDynamicObjectLongValue(objs[0].get("orgid")));

        // The first row's invoice type is the reference for the same-type check; itemClick already
        // rejected an empty selection, so objs[0] exists.
        String invoiceType = objs[0].getString("invoicetype");
        // Rows are checked in order and the first failing row stops the whole batch: blue issue
        // type first, then issued or partly red status, then the same type as the first row, then
        // not a type flagged by InvoiceUtils.isAllEVehicleInv.
        for (DynamicObject obj : objs) {
            // 判断是否为正数发票
            if (!IssueType.BLUE_INVOICE.getTypeCode().equals(obj.get("issuetype"))) {
                getView().showTipNotification(ResManager.loadKDString("只能红冲正数发票！", "VehicleInvoiceListPlugin_2", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // 判断是否已开具
            if (!InvoiceStatus.isNormalInvIncludePartRed(obj.getString("invoicestatus"))) {
                getView().showTipNotification(ResManager.loadKDString("只能红冲已开具的发票！", "VehicleInvoiceListPlugin_3", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // 验证是否为同一种发票种类
            if (!obj.getString("invoicetype").equals(invoiceType)) {
                getView().showTipNotification(ResManager.loadKDString("只能选择同一种发票种类进行红冲！", "VehicleInvoiceListPlugin_4", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // 机动车电子发票不能进行红冲
            if (InvoiceUtils.isAllEVehicleInv(obj.getString("invoicetype"))) {
                getView().showTipNotification(ResManager.loadKDString("暂不支持红冲机动车发票（数电纸票）！", "VehicleInvoiceListPlugin_15", "imc-sim-formplugin", new Object[0]));
                return;
            }
        }
        // 打开红冲弹框界面
        ViewUtil.openDialog(plugin, customParams, CALLBACK_SIM_VEHICLE_BATCH_RED, CALLBACK_SIM_VEHICLE_BATCH_RED);
    }


    /**
     * 打开作废界面
     *
     * @param plugin
     * @param objects
     * @param customParams
     */
    private void invalid(VehicleInvoiceListPlugin plugin, DynamicObject[] objects, Map<String, Object> customParams) {
        // Only rows whose invoicestatus is exactly 0 pass; the first other row reports its bill
        // number and aborts the batch, and unlike red no batch size limit applies.
        for (DynamicObject vehicleInvoice : objects) {
            if (!"0".equals(vehicleInvoice.getString("invoicestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号 %1$s%2$s",
                        "VehicleInvoiceListPlugin_14", "imc-sim-formplugin", new Object[0]),
                        vehicleInvoice.getString("billno"), ResManager.loadKDString(" 发票状态非正常，无法进行作废", "VehicleInvoiceListPlugin_6", "imc-sim-formplugin", new Object[]{})));

                return;
            }
        }

        // The dialog receives the vehicle print type code under type.
        customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());

        // The form key sim_inv_prev_abolish differs from the callback id, so the close result is
        // routed by CALLBACK_SIM_VEHICLE_BATCH_INVALID.
        ViewUtil.openDialog(plugin, customParams, "sim_inv_prev_abolish", CALLBACK_SIM_VEHICLE_BATCH_INVALID);
    }

    /**
     * 机动车发票-打印
     *
     * @param plugin
     * @param objects
     * @param customParams
     */
    public void print(AbstractListPlugin plugin, DynamicObject[] objects, Map<String, Object> customParams) {
        List<BigDecimal> invoiceNoList = new ArrayList<>(objects.length);

        for (DynamicObject vehicleInvoice : objects) {
            // An empty invoice number is rejected first, because the number is parsed as a
            // BigDecimal for the continuity check below.
            if (StringUtils.isEmpty(vehicleInvoice.getString("invoiceno"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("发票号码不存在，无法进行打印", "VehicleInvoiceListPlugin_7", "imc-sim-formplugin", new Object[]{}));
                return;
            }
            if (!IssueStatusEnum.ok.getCode().equals(vehicleInvoice.getString("issuestatus"))) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString("单据编号 %1$s%2$s",
                        "VehicleInvoiceListPlugin_14", "imc-sim-formplugin", new Object[0]),
                        vehicleInvoice.getString("billno"), ResManager.loadKDString(" 还未开票，无法进行打印", "VehicleInvoiceListPlugin_8", "imc-sim-formplugin", new Object[]{})));
                return;
            }
            // The number is added before the bill source checks; any rejection below returns, so
            // the list is used only when every row has passed.
            invoiceNoList.add(new BigDecimal(vehicleInvoice.getString("invoiceno")));
            // Bill sources 3 and 1 are refused, each with its own message.
            if ("3".equals(vehicleInvoice.getString("billsource"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过excel导入的机动车发票不允许进行发票打印操作", "VehicleInvoiceListPlugin_9", "imc-sim-formplugin", new Object[]{}));
                return;
            }
            if ("1".equals(vehicleInvoice.getString("billsource"))) {
                plugin.getView().showTipNotification(ResManager.loadKDString("通过进项下载的机动车发票不允许进行发票打印操作", "VehicleInvoiceListPlugin_10", "imc-sim-formplugin", new Object[]{}));
                return;
            }
        }


        // Continuity check: after sorting, the smallest number plus the count minus one must equal
        // the largest. For 1001, 1002, 1003 that is 1001 + 2 = 1003, which is accepted. For 1001,
        // 1002, 1004 the sum 1003 differs from 1004, so the tip is shown and no dialog opens.
        Collections.sort(invoiceNoList);
        BigDecimal sortedChecked = invoiceNoList.get(0).add(new BigDecimal(objects.length - 1));
        if (sortedChecked.compareTo(invoiceNoList.get(objects.length - 1)) != 0) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选择的发票号码不是连续，请重新选择", "VehicleInvoiceListPlugin_11", "imc-sim-formplugin", new Object[]{}));
            return;
        }
        customParams.put("type", PrintTypeEnum.VEHICLE_PRINT.getType());

        // Unlike invalid and red, this dialog is given a title and uses sim_labelape_print as both
        // the form key and the callback id.
        ViewUtil.openDialog(this, ResManager.loadKDString("机动车发票打印", "VehicleInvoiceListPlugin_12", "imc-sim-formplugin", new Object[]{}), customParams, "sim_labelape_print", "sim_labelape_print");
    }

    /**
     * 弹框回调方法
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The shared helper handles the closed dialog's result first, and the list is then
        // refreshed after every dialog close, whatever the result.
        SimCallBackHelper.callBack(this, event);
        this.getView().invokeOperation("refresh");
    }
}
