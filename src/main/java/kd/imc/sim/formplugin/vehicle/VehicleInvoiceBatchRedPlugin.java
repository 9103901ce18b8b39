/*
 * Shows a chosen set of vehicle invoices in a list, totals them, and red-flushes the selected ones
 * when the confirm button is clicked. afterCreateNewData reads the invoice ids passed in the
 * form's "keys" parameter. It limits the list to those ids and writes a count, tax and price-tax
 * summary into the label, and beforeBindData then selects every row. On the button click,
 * confirmRed checks red-flush permission for each selected invoice, sends one red-flush request
 * per invoice and passes each response with a shared message list to the controller. Any collected
 * messages go back to the parent view before the view closes.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.vehicle.control.VehicleInvoiceBatchRedController;

public class VehicleInvoiceBatchRedPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(VehicleInvoiceBatchRedPlugin.class);
    /**
     * Positional placeholders: %1$s is the invoice count, %2$s the total tax, %3$s the total price
     * including tax.
     */
    private String summaryFormat = ResManager.loadKDString(
            "总计： 开票份数%1$s份，合计税额%2$s元，价税合计%3$s元", "VehicleInvoiceBatchRedPlugin_3", "imc-sim-formplugin",
            new Object[0]);


    @Override
    public void registerListener(EventObject e) {
        // Registers the confirm button so that click is called when it is pressed.
        this.addClickListeners("btnok");
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        List<Long> ids = (List<Long>) this.getView().getFormShowParameter().getCustomParam("keys");
        QFilter qFilter = new QFilter("id", QCP.in, ids);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(qFilter);
        billList.setFilterParameter(fp);
        billList.refreshData();
        BigDecimal totaltax = BigDecimal.ZERO;
        BigDecimal totalAmount = BigDecimal.ZERO;
        // Totals come from reloading the same ids rather than from the list rows, so they cover
        // every passed invoice whatever the user later selects.
        DynamicObject[] invoices = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        for (DynamicObject invoice : invoices) {
            totaltax = totaltax.add(invoice.getBigDecimal("totaltax"));
            totalAmount=totalAmount.add(invoice.getBigDecimal("totalamount"));
        }
        Label titleLabel = this.getView().getControl("allaccount");
        // Both totals are rounded away from zero to two places, e.g. 12.341 becomes 12.35 and
        // -12.341 becomes -12.35.
        titleLabel.setText(String.format(summaryFormat, invoices.length, totaltax.setScale(2, RoundingMode.UP), totalAmount.setScale(2, RoundingMode.UP)));
    }

    @Override
    public void beforeBindData(EventObject e) {
        BillList billList = this.getView().getControl("billlistap");
        // Because every row starts selected, confirming without changing the selection red-flushes
        // every passed invoice.
        billList.selectAllRows();
    }

    @Override
    public void click(EventObject e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if (key.equals("btnok")) {
            // close runs only if confirmRed returns normally; an exception from it leaves the view
            // open.
            this.confirmRed();
            this.getView().close();
        }
    }

    /**
     * 批量红冲
     */
    private void confirmRed() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();
        DynamicObject[] vehicles = BusinessDataServiceHelper.load(rows.getPrimaryKeyValues(),
                EntityMetadataCache.getDataEntityType("sim_vatinvoice_vehicles"));
        // All permission checks run before the first red-flush request is sent.
        for (DynamicObject checkVehicle : vehicles) {
            PermissionHelper.checkPermission("sim", "sim_vatinvoice_vehicles", DynamicObjectUtil.getDynamicObjectLongValue(checkVehicle.get("orgid")), ImcPermItemEnum.SIM_RED);
        }
        JSONObject response;
        List<String> errorMsg = Lists.newArrayListWithCapacity(vehicles.length);
        for (int i = 0; i < vehicles.length; i++) {
            DynamicObject vehicle = vehicles[i];
            try {
                response = IssueInvoiceService.doRedVehicleInvoice(vehicle);
            } catch (Exception e) {
                LOGGER.info(String.format("组件异常返回测试数据TestData:%s", e.getMessage()));
                throw new KDBizException(String.format(ResManager.loadKDString("组件异常:%s", "VehicleInvoiceBatchRedPlugin_2", "imc-sim-formplugin", new Object[0]), e.getMessage()));
            }
            LOGGER.info(String.format("VehicleInvoiceBatchRedPlugin confirmRed response:%s", SerializationUtils.toJsonString(response)));
            // The same errorMsg list is passed for every invoice, so messages are collected across
            // the whole loop.
            VehicleInvoiceBatchRedController.handleRespData(errorMsg, vehicle, response);
        }
        // Data is returned to the parent only when at least one message was collected.
        if (!CollectionUtils.isEmpty(errorMsg)) {
            this.getView().returnDataToParent(errorMsg);
        }
    }


}
