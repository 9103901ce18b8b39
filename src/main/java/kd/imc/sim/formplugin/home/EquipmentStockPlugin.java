/*
 * Fills a form's "entryentity" grid with invoice stock figures for the devices of the
 * organisations the current user is allowed to see, and lets the user refresh those figures. When
 * the form's data is created, permitted organisations are resolved, their devices' numbers are
 * collected, and the matching stock records are copied row by row into the grid. registerListener
 * wires two refresh paths: the "refreshall" button refreshes every stock record, and a hyperlink
 * in a grid row refreshes only that row's device after checking it is not disabled. Both paths end
 * by invoking the form's "refresh" operation and showing a success notification.
 */
package kd.imc.sim.formplugin.home;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.bdm.common.helper.EquipmentHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.QueryStockHelper;

public class EquipmentStockPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    private static final Log LOGGER = LogFactory.getLog(EquipmentStockPlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject[] array;
        try {
            LOGGER.info("查询设备库存");
            // The always-true "1 = 1" filter matches every organisation and is kept only when the
            // user has permission on all organisations.
            QFilter qFilter = new QFilter("1", "=", 1);
            HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
            if (!userHasPermOrgs.hasAllOrgPerm()) {
                List<Long> orgIds = OrgHelper.getAuthOrgs();
                // retainAll keeps only ids found in both lists, so authorised orgs [1,2,3] and
                // permitted orgs [2,3,4] leave [2,3] for the filter.
                orgIds.retainAll(userHasPermOrgs.getHasPermOrgs());
                qFilter = OrgHelper.getIdFilter(orgIds);
            }
            DynamicObject[] orgArray = BusinessDataServiceHelper.load("bdm_org", "equipmentno,devlist_tag", qFilter.toArray());
            // A set, so a device number reached through more than one organisation is queried
            // once.
            HashSet<String> equipNoSet = new HashSet<>();
            for (DynamicObject org : orgArray) {
                DynamicObject[] dynamicObjectCollection = EquipmentUtil.getEquipmentDynamicObjectsByOrg(org);
                for (DynamicObject object : dynamicObjectCollection) {
                    equipNoSet.add(object.getString("equipmentno"));
                }
            }
            // Filters stock records by the collected device numbers on the "equipmentno" field
            // rather than on the record id.
            array = BusinessDataServiceHelper.load("bdm_stock_manage", "equipmentno,epname,equipmenttype,einvoicestock,especialinvoicestock,invoicestock,specialinvoicestock,modifytime", OrgHelper.getIdFilter(equipNoSet, "equipmentno").toArray());
            String entryName = "entryentity";
            for (DynamicObject object : array) {
                // Each stock record gets its own new row, and every following setValue targets
                // that row by the returned index.
                int rowIndex = this.getModel().createNewEntryRow(entryName);
                this.getModel().setValue("equipmentno", object.getString("equipmentno"), rowIndex);
                this.getModel().setValue("epname", object.getString("epname"), rowIndex);
                this.getModel().setValue("equipmenttype", object.getString("equipmenttype"), rowIndex);
                this.getModel().setValue("einvoicestock", object.getString("einvoicestock"), rowIndex);
                this.getModel().setValue("especialinvoicestock", object.getString("especialinvoicestock"), rowIndex);
                this.getModel().setValue("invoicestock", object.getString("invoicestock"), rowIndex);
                this.getModel().setValue("specialinvoicestock", object.getString("specialinvoicestock"), rowIndex);
                // The raw modifytime value is passed rather than a string, unlike the other
                // columns.
                this.getModel().setValue("refreshtime", object.get("modifytime"), rowIndex);
            }
        } catch (Exception exception) {
            LOGGER.info("没有查询到当前组织对应的库存信息" + RequestContext.get().getOrgId(), exception);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        this.addClickListeners(new String[]{"refreshall"});
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        if(StringUtils.equals("refreshall", source.getKey())){
            // A null filter loads every stock record with all of its properties, not only those
            // shown in the grid.
            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_stock_manage", PropertieUtil.getAllPropertiesSplitByComma("bdm_stock_manage", true), null);
            for(DynamicObject stock : array){
                // Each record is refreshed in its own try, so a failing device does not stop the
                // rest, and the success notification still appears.
                try {
                    QueryStockHelper.refreshStock(stock);
                } catch (Exception exception) {

                }
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "EquipmentStockPlugin_3", "imc-sim-formplugin", new Object[0]), 3000);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // The clicked row's device number, type and name together select the stock records to
        // refresh.
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        Object epName = this.getModel().getValue("epname",rowIndex);
        Object equipmentno = this.getModel().getValue("equipmentno", rowIndex);
        Object equipmenttype = this.getModel().getValue("equipmenttype", rowIndex);
        // Rows with a blank device number do nothing.
        if (StringUtils.isNotBlank(equipmentno)) {
            QFilter filter = new QFilter("equipmentno", "=", equipmentno).and("equipmenttype", "=", equipmenttype).and("epname","=",epName);
            DynamicObject[] array = BusinessDataServiceHelper.load("bdm_stock_manage", PropertieUtil.getAllPropertiesSplitByComma("bdm_stock_manage", true), filter.toArray());
            // Every matching record is checked first, so one disabled device aborts the click
            // before any refresh is attempted.
            for(DynamicObject stock : array){
                String taxNo = stock.getString("taxno");
                String equipmentNo = stock.getString("equipmentno");
                if (EquipmentHelper.isDisableJQBH(taxNo, equipmentNo)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("设备：%s已被禁用", "EquipmentStockPlugin_2", "imc-sim-formplugin", new Object[0]), equipmentNo));
                }
            }
            if (array.length > 0) {
                LOGGER.info("QueryStockHelperRefreshStock");
                // Only the first matching record is refreshed, even when several match.
                DynamicObject stock = array[0];
                try {
                    QueryStockHelper.refreshStock(stock);
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("刷新成功", "EquipmentStockPlugin_3", "imc-sim-formplugin", new Object[0]), 3000);
                } catch (KDBizException exception){
                    throw exception;
                }catch (Exception exception) {
                    LOGGER.error("equipmentStockRefresh:" + exception.getMessage(),exception);
                    this.getView().showErrorNotification(ResManager.loadKDString("刷新失败，请稍后重试", "EquipmentStockPlugin_4", "imc-sim-formplugin", new Object[0]));
                }
            }
        }
    }
}
