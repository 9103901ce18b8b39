/*
 * Builds history-invoice import tasks. saveHistoryImportTaskData loops over the selected seller
 * rows, calls getHistoryImportTaskData for each, and saves all the tasks in one call.
 * getHistoryImportTaskData uses setBaseData for the shared header fields and adds one pending
 * entry per month. Only the first method persists anything; the other two return or change unsaved
 * objects.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.TaxUtils;

/**
 * 历史发票数据导入任务（sim_his_inv_data_import）：按销方建任务，接口下载的任务每个开票月份一行分录，由定时任务逐行执行。
 * 数据类型 datatype：1 发票数据，2 发票状态；导入方式 importmethod：1 接口下载，2 导入电子税局文件；执行状态 0 待执行
 */
public final class HistoryInvoiceDataImportService {

    private static final String ENTITY = "sim_his_inv_data_import";

    private HistoryInvoiceDataImportService() {
    }

    /**
     * 所选销方（多选基础资料的行）各建一个接口下载任务并保存
     */
    public static void saveHistoryImportTaskData(DynamicObjectCollection epInfos, String dataType, String invoiceType,
            String downloadChannel, String issueAccount, List<String> dateRangeList) {
        List<DynamicObject> tasks = new ArrayList<>(epInfos.size());
        for (DynamicObject row : epInfos) {
            // Each row of the multi-select collection wraps the seller record under fbasedataid,
            // and that inner record, not the row, becomes the task's epinfo.
            tasks.add(getHistoryImportTaskData(row.getDynamicObject("fbasedataid"), dataType, invoiceType, downloadChannel, issueAccount,
                    dateRangeList));
        }
        // All tasks go in one save; with no selected rows an empty array is passed.
        ImcSaveServiceHelper.save(tasks.toArray(new DynamicObject[0]));
    }

    /**
     * 一个销方的接口下载任务（未保存）：每个开票月份（yyyy-MM）一行待执行的分录
     */
    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType,
            String downloadChannel, String issueAccount, List<String> dateRangeList) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Import method is fixed to 1 because these tasks come from interface download; other
        // import methods set their own value through setBaseData.
        setBaseData(task, dataType, invoiceType, "1", epInfo);
        task.set("downloadchannel", downloadChannel);
        task.set("issueaccount", issueAccount);
        // The header keeps the months comma-joined, so months A and B give "A,B", while each month
        // also gets its own entry; an empty list gives an empty string and no entries.
        task.set("invoicedate", String.join(",", dateRangeList));
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        for (String month : dateRangeList) {
            DynamicObject entry = entries.addNew();
            entry.set("detailinvoicedate", month);
            entry.set("detailinvoicetype", invoiceType);
            entry.set("detailexecutionstatus", "0");
        }
        return task;
    }

    /**
     * 任务的公共信息：批次号、销方及其税务组织、数据类型、发票种类、导入方式，待执行
     */
    public static void setBaseData(DynamicObject task, String dataType, String invoiceType, String importMethod, DynamicObject epInfo) {
        // The batch number is LSDR, then a timestamp to the second, then four random characters;
        // the random suffix keeps apart tasks made in the same second, such as several sellers
        // saved together.
        task.set("billno", "LSDR" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + RandomString.nextString(4, true, false));
        task.set("epinfo", epInfo);
        // The tax organization is looked up by using the seller's number field as its tax number.
        task.set("org", TaxUtils.getOrgDynamicObjectByTaxNo(epInfo.getString("number")));
        task.set("datatype", dataType);
        task.set("invoicetype", invoiceType);
        task.set("importmethod", importMethod);
        task.set("executionstatus", "0");
        task.set("createtime", new Date());
        task.set("creator", RequestContext.get().getCurrUserId());
    }
}
