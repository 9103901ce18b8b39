/*
 * Lets a list reassign selected invoices to another organization. The editorg item loads the
 * selected invoices and requires each to have buyertype "2" or "9" and all to share one orgid. It
 * checks edit-org permission on that organization and opens an organization picker through
 * EditOrgController. When a dialog closes with return data, closedCallBack reloads the
 * still-selected rows, checks permission again, writes the returned org id into every invoice and
 * saves them. Every close clears and refreshes the list.
 */
package kd.imc.sim.formplugin.issuing;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.editorg.EditOrgController;

/**
 * 发票列表修改组织
 */
public class InvoiceQueryListEditOrgPlugin extends AbstractVatInvoiceListPlugin {
    private static final String KEY_EDIT_ORG = "editorg";
    /**
     * The only buyertype values accepted for editing, matching the two sources named in the tip
     * below.
     */
    private Set<String> editTypeSet = Sets.newHashSet("2", "9");

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (KEY_EDIT_ORG.equals(evt.getItemKey())) {
            Object[] primaryKeyValues = ((IListView) getView()).getSelectedRows().getPrimaryKeyValues();
            if (primaryKeyValues.length == 0) {
                getView().showTipNotification(ResManager
                        .loadKDString("请选择需要处理的数据", "InvoiceQueryListEditOrgPlugin_0", "imc-sim-formplugin"));
                return;
            }
            DynamicObject[] invoiceArr = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));

            Set<Long> orgSet = Sets.newHashSetWithExpectedSize(1);
            // A single invoice with another buyertype aborts the whole operation before anything
            // is opened; nothing is edited in part.
            for (DynamicObject invoice : invoiceArr) {
                if (!editTypeSet.contains(invoice.getString("buyertype"))) {
                    getView().showTipNotification(
                            ResManager.loadKDString("只能对数据来源为\"数据同步\",\"进项下载\"进行修改",
                                    "InvoiceQueryListEditOrgPlugin_1", "imc-sim-formplugin"),
                            2000);
                    return;
                }
                orgSet.add(DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid")));
            }

            // Selecting two invoices with orgid 100 and 200 gives a set of size 2 and stops here,
            // so the picker always starts from one organization.
            if (orgSet.size() > 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("只能对相同业务单元数据进行操作",
                                "InvoiceQueryListEditOrgPlugin_2", "imc-sim-formplugin"),
                        2000);
                return;
            }
            // After the size check the set holds exactly one org, so element 0 is that shared
            // organization.
            PermissionHelper.checkPermission("sim", "sim_vatinvoice", orgSet.toArray(new Long[0])[0], ImcPermItemEnum.IMC_SIM_RED_INFO_EDIT_ORG);
            EditOrgController controller = new EditOrgController();
            controller.openEditOrgView(this, DynamicObjectUtil.getDynamicObjectLongValue(invoiceArr[0].get("orgid")), "组织");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        BillList list = (BillList) getControl("billlistap");
        if (closedCallBackEvent.getReturnData() != null) {
            // The rows are read from the current selection and reloaded from the database, so the
            // same rows must still be selected as when editorg was clicked.
            Object[] primaryKeyValues = ((IListView) getView()).getSelectedRows().getPrimaryKeyValues();
            DynamicObject[] invoices = BusinessDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("sim_vatinvoice"));
            // db查询组织
            long org = DynamicObjectUtil.getDynamicObjectLongValue(invoices[0].get("orgid"));
            // Permission is checked again on the first invoice's organization before anything is
            // written.
            PermissionHelper.checkPermission("sim", "sim_vatinvoice", org,
                    ImcPermItemEnum.IMC_SIM_RED_INFO_EDIT_ORG);

            //新的组织，保存到发票
            Object orgId = closedCallBackEvent.getReturnData();
            // The returned org id is set on every reloaded invoice, then persisted in one
            // SaveServiceHelper.update call.
            for (DynamicObject invoice : invoices) {
                invoice.set("orgid", orgId);
            }
            SaveServiceHelper.update(invoices);
            getView().showSuccessNotification(
                    ResManager.loadKDString("组织修改成功", "InvoiceQueryListEditOrgPlugin_4", "imc-sim-formplugin"),
                    3000);
        }

        // Clearing and refreshing run whether or not an organization was chosen, so the list
        // always shows stored values afterwards.
        list.clearSelection();
        list.refresh();
    }

}
