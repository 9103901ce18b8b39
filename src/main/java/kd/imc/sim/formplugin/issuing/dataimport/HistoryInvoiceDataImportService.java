package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.UUID;

/**
 * 历史发票数据导入任务（sim_his_inv_data_import）：数据类型 datatype（1 发票数据，2 发票用途状态），
 * 导入方式 importmethod（1 接口，2 文件），执行状态 executionstatus（0 待执行）；接口导入每个月份一行明细 entryentity
 */
public class HistoryInvoiceDataImportService {

    private HistoryInvoiceDataImportService() {
    }

    /**
     * 接口导入的任务（未保存）：每个开票月份一行待执行的明细
     */
    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType,
            String downloadChannel, String issueAccount, List<String> dateRangeList) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        setBaseData(task, dataType, invoiceType, "1", epInfo);
        task.set("downloadchannel", downloadChannel);
        task.set("issueaccount", issueAccount);
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        for (String month : dateRangeList) {
            DynamicObject entry = entries.addNew();
            entry.set("detailinvoicedate", month);
            entry.set("detailinvoicetype", invoiceType);
            entry.set("detailexecutionstatus", "0");
        }
        return task;
    }

    public static void setBaseData(DynamicObject task, String dataType, String invoiceType, String importMethod, DynamicObject epInfo) {
        task.set("billno", UUID.next());
        task.set("epinfo", epInfo);
        task.set("datatype", dataType);
        task.set("invoicetype", invoiceType);
        task.set("importmethod", importMethod);
        task.set("executionstatus", "0");
        task.set("createtime", new Date());
    }
}
