/*
 * Lists invoices in the entryentity grid for a red-letter or invalidation operation on original
 * bills and passes the confirmed choice to OriginSelectInvoiceControl. afterCreateNewData loads
 * the rows, and afterBindData selects every row. On btnok the cached operateKey decides which
 * permission each row's org must hold before opRedWorkbench runs.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.control.OriginSelectInvoiceControl;

/**
 * 选择发票用插件
 */
public class OriginalSelectInvoicePlugin extends AbstractFormPlugin {

    public static final String ENTRY_ENTITY = "entryentity";
    public static final String BTN_OK = "btnok";

    /**
     * 注册监听事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    /**
     * 新建单据数据后做的事情
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        OriginSelectInvoiceControl.initData(this);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (BTN_OK.equals(key)) {
            // 选择单据对应的操作key
            String operateKey = getPageCache().get("operateKey");
            //权限校验
            checkPermission(operateKey);
            //操作红字工作台专有功能
            OriginSelectInvoiceControl.opRedWorkbench(this);
        }
    }

    private void checkPermission(String operateKey) {
        DynamicObjectCollection entryEntity =
            this.getView().getModel().getEntryEntity(ENTRY_ENTITY);
        // Every row is checked against its own org, so a selection spanning several orgs needs the
        // permission in each; an empty entry performs no check.
        for (DynamicObject dynamicObject : entryEntity) {
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("orgid"));
            // A switch on a null operateKey throws NullPointerException, and an unrecognised key
            // skips the permission check for that row.
            switch (operateKey) {
                case "bill_red":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId, ImcPermItemEnum.SIM_RED);
                    break;
                case "bill_red_reopen":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId,
                            ImcPermItemEnum.SIM_RED_REOPEN);
                    break;
                case "bill_invalid":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId,
                            ImcPermItemEnum.INV_ABOLISH);
                    break;
                case "bill_invalid_reopen":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId,
                            ImcPermItemEnum.IMC_RE_ISSUE);
                    break;
                case "bill_reopen":
                    PermissionHelper.checkPermission("sim", "sim_original_bill", orgId,
                            ImcPermItemEnum.IMC_REOPEN);
                    break;
                default:
                      break;
            }
        }
    }

    /**
     * 实现bind事件，实现选择框的全选效果
     *
     * @param e 参数
     */
    @Override
    public void afterBindData(EventObject e) {
        this.selectAllRows();
    }

    private void selectAllRows() {
        EntryGrid grid = getControl(ENTRY_ENTITY);
        DynamicObjectCollection entryentity = this.getView().getModel()
            .getEntryEntity(ENTRY_ENTITY);
        int size = entryentity.size();
        // Builds the indexes of every row, for example size 3 gives {0, 1, 2}; an empty entry
        // gives an empty array.
        int[] rows = new int[size];
        for (int i = 0; i < size; i++) {
            rows[i] = i;
        }
        grid.selectRows(rows, 0);
    }
}
