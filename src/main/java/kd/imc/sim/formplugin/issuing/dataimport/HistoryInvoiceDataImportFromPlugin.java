/*
 * Reacts to the "btn_detail" operation by opening the "sim_his_inv_data_imp_st" list, filtered to
 * records whose importentryid equals the primary key of the selected "entryentity" row; with
 * nothing selected it shows a tip instead.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.util.ViewUtil;

public class HistoryInvoiceDataImportFromPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("btn_detail".equals(args.getOperateKey())) {
            this.getModel().getDataEntity();
            EntryGrid entryentity = this.getControl("entryentity");
            int[] selectRows = entryentity.getSelectRows();
            // Without this guard, selectRows[0] below would throw ArrayIndexOutOfBoundsException.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据", "HistoryInvoiceDataImportFromPlugin_0", "imc-sim-formplugin"));
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Grid selection indices are used directly as positions in the model's entry
            // collection; with several rows selected, e.g. {0, 3}, only index 0 is used.
            DynamicObject dynamicObject = entryEntity.get(selectRows[0]);
            QFilter qFilter = new QFilter("importentryid", "=",dynamicObject.getPkValue());
            ViewUtil.openListPage(this,qFilter,"sim_his_inv_data_imp_st",null,false);
        }
    }
}
