package kd.imc.sim.formplugin.invoicebatch;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.model.FileField;

/**
 * 发票导入文件的解析与导入结果
 */
public final class InvoiceBatchFileImportUtil {

    private InvoiceBatchFileImportUtil() {
    }

    /**
     * 按发票（发票代码+8位发票号码）归并数据行，每行一条明细；必填列为空或号码不是8位数字的行记入错误并跳过
     *
     * @param type 导入的单据（invoice 发票）
     */
    public static Map<String, LinkedList<Map<String, Object>>> doParse(Workbook book, List<FileField> fileFields, int startRow,
            Map<String, String> errMap, String type) {
        Map<String, LinkedList<Map<String, Object>>> invoices = new LinkedHashMap<>();
        for (Map<String, Object> line : ExcelHelper.doParse(book, fileFields, startRow, true, errMap)) {
            Row row = (Row) line.get("row");
            String invoiceNo = (String) line.get("invoiceno");
            if (!invoiceNo.matches("\\d{8}")) {
                ExcelHelper.setErrorMessage(row, null, ResManager.loadKDString("发票号码须为8位数字", "InvoiceBatchFileImportUtil_0",
                        "imc-sim-formplugin", new Object[0]), errMap);
            }
            if (!errMap.containsKey(String.valueOf(row.getRowNum() + 1))) {
                invoices.computeIfAbsent(line.get("invoicecode") + invoiceNo, k -> new LinkedList<>()).add(line);
            }
        }
        return invoices;
    }

    /**
     * 企业信息的税号 -> {name 企业名称}
     */
    public static Map<String, Map<String, String>> queryTaxNumber() {
        Map<String, Map<String, String>> taxNos = new HashMap<>();
        for (DynamicObject enterprise : BusinessDataServiceHelper.load("bdm_enterprise_baseinfo", "number,name", null)) {
            Map<String, String> info = new HashMap<>(2);
            info.put("name", enterprise.getString("name"));
            taxNos.put(enterprise.getString("number"), info);
        }
        return taxNos;
    }

    /**
     * 错误信息写入错误文件，打开导入结果页（sim_inv_import_result）
     */
    public static void showBatchFileImportResult(Workbook book, String errFileName, IFormView view, int successNum, int failNum,
            Map<String, String> errMap) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("sim_inv_import_result");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("totalline", successNum + failNum);
        parameter.setCustomParam("successline", successNum);
        parameter.setCustomParam("failline", failNum);
        parameter.setCustomParam("errMap", errMap);
        parameter.setCustomParam("url", ExcelHelper.saveErrorFile(book, errMap, errFileName));
        view.showForm(parameter);
    }
}
