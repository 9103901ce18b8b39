/*
 * Permission check for the vehicle invoice list. It loads the selected rows, takes each distinct
 * orgid, and calls PermissionHelper.checkPermission once per organisation for the given item.
 */
package kd.imc.sim.formplugin.vehicle.control;

import java.util.stream.Stream;

import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

/**
 * 机动车发票列表的操作控制
 */
public final class VehicleIssueControl {

    private VehicleIssueControl() {
    }

    /**
     * 所选发票的每个组织都须有该权限
     */
    public static void checkSelectedRowsPermission(AbstractListPlugin plugin, ImcPermItemEnum permItem) {
        BillList billList = plugin.getView().getControl("billlistap");
        // distinct means ten selected invoices from two organisations cause two permission checks,
        // not ten.
        Stream.of(BusinessDataServiceHelper.load(billList.getSelectedRows().getPrimaryKeyValues(), billList.getEntityType()))
                .map(vehicle -> DynamicObjectUtil.getDynamicObjectLongValue(vehicle.get("orgid"))).distinct()
                .forEach(orgId -> PermissionHelper.checkPermission("sim", "sim_vatinvoice_vehicles", orgId, permItem));
    }
}
