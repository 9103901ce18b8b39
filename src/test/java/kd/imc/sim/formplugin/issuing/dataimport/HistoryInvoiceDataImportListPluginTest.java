/*
 * Tests the list of history-invoice download tasks: restart, terminate, the automatic-download
 * settings, the detail view, and adding tasks. Both tests use their own data-import seed. Adding
 * is done through the popup that ADD opens, and either picks sellers and months or uploads one
 * tax-bureau file. The second test writes its workbook to a temporary file that it deletes at the
 * end.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class HistoryInvoiceDataImportListPluginTest {

    /**
     * A seed of its own, not the shared SEED of the issuing tests.
     */
    private static final String SEED = "seed dataimport/seed.json\ncontext org=100 user=1\n";
    /**
     * Opens the task list, adds, opens the add popup, and sets data type '1'; each use then sets
     * its own import method.
     */
    private static final String ADD = "list sim_his_inv_data_import\ndo btn_add\nopen sim_his_inv_data_imp_pop\nset datatype '1'\n";

    @Test
    void restartsFailedTasksTerminatesRunningOnesAndSwitchesOnTheAutomaticDownload() {
        // Of tasks 700 and 701, one restart is submitted, and terminating 701 is submitted once.
        // The auto-config dialog enables invoice data. The detail of 700's entry row 1 is then
        // opened.
        String out = HostRunner.runScript(SEED + "list sim_his_inv_data_import select=700,701\ndo btn_restart\n"
                + "list sim_his_inv_data_import select=701\ndo btn_terminate\n"
                + "dump sim_his_inv_data_import executionstatus,entryentity.detailfailreason\n"
                + "dump sim_his_inv_data_imp_st executionstatus,failreason\n"
                + "do btn_autoconfig\nopen sim_his_inv_data_imp_conf\nset invoicedata true\nclick btnok\ndump bdm_auto_task type,enable,org.id\n"
                + "open sim_his_inv_data_import pk=700\nrow select entryentity 1\ndo btn_detail\nlist sim_his_inv_data_imp_st\nshow\n");
        assertTrue(out.contains("success: 已成功提交重试操作数据：1条"), out);
        assertTrue(out.contains("success: 已成功提交终止操作记录数据：1条"), out);
        // 700 is back at status "0", and 701 is at "5" with the user-termination reason on its
        // entry.
        assertTrue(out.contains("{\"id\":700,\"executionstatus\":\"0\"}\n  {\"id\":701,\"executionstatus\":\"5\",\"entryentity.detailfailreason\":\"任务已被用户终止\"}"), out);
        // Subtask 720 is reset to "0" with an empty reason, 721 stays at "4", and 722 is
        // terminated with the same reason as 701.
        assertTrue(out.contains("{\"id\":720,\"executionstatus\":\"0\",\"failreason\":\"\"}\n  {\"id\":721,\"executionstatus\":\"4\"}\n"
                + "  {\"id\":722,\"executionstatus\":\"5\",\"failreason\":\"任务已被用户终止\"}"), out);
        // The settings dialog opens with both switches off.
        assertTrue(out.contains("params={invoicestatus=false, invoicedata=false}"), out);
        // Saving it creates an enabled auto task of type "3" for org 100.
        assertTrue(out.contains("\"type\":\"3\",\"enable\":\"1\",\"org.id\":100}"), out);
        // The detail list shows only 720 and 721.
        assertTrue(out.contains("billlistap: rows [720, 721]"), out);
    }

    @Test
    void addsADownloadTaskPerSellerAndMonthAndAFileOnlyOnce() throws Exception {
        // Created with Files.createTempFile, so it is not removed by JUnit and is deleted by hand
        // at the end.
        Path file = Files.createTempFile("tax-invoices", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = Files.newOutputStream(file)) {
            workbook.createSheet("发票基础信息").createRow(0).createCell(0).setCellValue("发票号码");
            workbook.write(os);
        }
        // Method '2' with the single seller 300 and the uploaded workbook; used twice so that the
        // second upload hits the duplicate check.
        String upload = "set importmethod '2'\nf7 epinfo @bdm_enterprise_baseinfo:300\nupload attachmentpanel " + file + "\nclick btnok\n";
        // Adding by channel without a date is refused. Two sellers across two months are then
        // saved. Method '2' with two sellers is refused, the first upload is saved, and the second
        // upload of the same file is refused.
        String out = HostRunner.runScript(SEED + ADD + "set importmethod '1'\nf7 epinfo @bdm_enterprise_baseinfo:300,301\n"
                + "set invoicetype 007\nclick btnok\n" + ADD + "set importmethod '1'\nset downloadchannel '1'\n"
                + "f7 epinfo @bdm_enterprise_baseinfo:300,301\nset invoicetype 007\nset invoicedate 2024-05,2024-06\nclick btnok\n"
                + ADD + "set importmethod '2'\nf7 epinfo @bdm_enterprise_baseinfo:300,301\n" + upload + ADD + upload
                + "dump sim_his_inv_data_import epinfo.number,org.id,importmethod,downloadchannel,executionstatus,entryentity.detailinvoicedate\n"
                + "dump bos_attachment name\n");
        assertTrue(out.contains("error: KDBizException: 请选择开票日期"), out);
        // Tasks are split per seller and per month: seller 300 under org 100 for the first month,
        // among others.
        assertTrue(out.contains("\"epinfo.number\":\"91440300MA5G000001\",\"org.id\":100,\"importmethod\":\"1\",\"downloadchannel\":\"1\","
                + "\"executionstatus\":\"0\",\"entryentity.detailinvoicedate\":\"2024-05\"}"), out);
        // The second seller's task goes to org 101.
        assertTrue(out.contains("\"epinfo.number\":\"91440101MA5G000002\",\"org.id\":101,\"importmethod\":\"1\""), out);
        assertTrue(out.contains("error: KDBizException: 导入方式为导入电子税局文件时，只能选择一个销方"), out);
        assertTrue(out.contains("success: 保存成功\nsuccess: 操作成功"), out);
        assertTrue(out.contains("error: KDBizException: 当前税号91440300MA5G000001已经上传了相同的文件"), out);
        assertTrue(out.contains("\"org.id\":100,\"importmethod\":\"2\",\"executionstatus\":\"0\"}"), out);
        // Only one attachment is stored, because the repeated file was refused.
        assertTrue(out.contains("bos_attachment: 1 rows"), out);
        Files.delete(file);
    }
}
