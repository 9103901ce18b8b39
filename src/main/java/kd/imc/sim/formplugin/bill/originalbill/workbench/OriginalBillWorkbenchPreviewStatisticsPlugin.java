/*
 * Fills the invoice preview statistics dialog and saves the current user's "don't show again"
 * choice. On new data, each entry of the JSON list passed as custom param "statistics" becomes one
 * row of "entryentity". "previewtip" is unchecked when the user's sim_preview_setting record has
 * show "0". Toggling "previewtip" writes "1" or "0" to that record, creating it on first use, so
 * the next opening reads the choice back.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.dto.BillPreviewStatisticsDTO;

/**
 *  开票预览统计
 */
public class OriginalBillWorkbenchPreviewStatisticsPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // The custom param must be a JSON array string of BillPreviewStatisticsDTO objects.
        List<BillPreviewStatisticsDTO> statisticsList = JSONObject.parseArray((String) this.getView().getFormShowParameter().getCustomParam("statistics"),
                BillPreviewStatisticsDTO.class);
        // 设置统计信息
        IDataModel model = getModel();
        // Old rows are cleared before exactly one row per list item is created, so list index i
        // maps to row i. An empty list leaves the grid empty.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", statisticsList.size());
        for (int i = 0; i < statisticsList.size(); i++) {
            BillPreviewStatisticsDTO statistics = statisticsList.get(i);
            // The stored invoice type code is shown as its description from InvoiceType rather
            // than the raw code.
            model.setValue("invoicetype", InvoiceType.getDescription(statistics.getInvoiceType()), i);
            model.setValue("invoicecount", statistics.getInvoiceCount(), i);
            model.setValue("invoiceamount", statistics.getInvoiceAmount(), i);
            model.setValue("totaltax", statistics.getTotalTax(), i);
            model.setValue("totalamount", statistics.getTotalAmount(), i);
        }
        DynamicObject showStatistics = QueryServiceHelper.queryOne("sim_preview_setting",
                    "show", new QFilter("userid", QCP.equals, Long.parseLong(RequestContext.get().getUserId())).toArray());
        // A missing record, or any value other than "0", leaves "previewtip" at its form default.
        if (showStatistics != null && "0".equals(showStatistics.getString("show"))) {
            model.setValue("previewtip", Boolean.FALSE);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if ("previewtip".equals(e.getProperty().getName())) {
            // 保存不再提示设置
            Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
            long userId = Long.parseLong(RequestContext.get().getUserId());
            // All properties are loaded so that the full record is written back by the save below.
            DynamicObject showStatistics = BusinessDataServiceHelper.loadSingle("sim_preview_setting",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_preview_setting"),
                    new QFilter("userid", QCP.equals, userId).toArray());
            if (showStatistics == null) {
                showStatistics = BusinessDataServiceHelper.newDynamicObject("sim_preview_setting");
                showStatistics.set("userid", userId);
            }
            // A checked box is stored as "1" and an unchecked one as "0", the value
            // afterCreateNewData tests for.
            showStatistics.set("show", newValue ? "1" : "0");
            ImcSaveServiceHelper.save(showStatistics);
        }
    }

}
