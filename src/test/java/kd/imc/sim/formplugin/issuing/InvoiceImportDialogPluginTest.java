/*
 * Builds an Excel workbook of ordinary-invoice rows in a temporary folder and feeds it to the
 * import dialog through one HostRunner script. It then checks the per-row error report and the
 * invoice that was saved. The script clicks upload once before attaching the file, so the first
 * click must only prompt for a file and the second click does the import.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;

public class InvoiceImportDialogPluginTest {

    /**
     * First six columns (code, number, type, issue date, buyer, seller tax id) shared by every
     * data row; other rows are made by replacing the number, or the code and number together.
     */
    private static final String HEAD = "044031900333,00000101,增值税普通发票,2024-05-06,深圳丁公司,91440300MA5G000001,";

    @Test
    void importsOrdinaryInvoicesAndReturnsTheRowsInError(@TempDir File dir) throws Exception {
        File file = new File(dir, "import.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = book.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("普通发票导入");
            // Sheet row 0 is a title, so the header lands on row 1 and data on rows 2 to 7; the
            // error keys are row index plus one, so the stapler row at index 4 reports as row
            // 0005. The first two data rows share code and number and become two lines of one
            // invoice: amount 100 + 40 = 140 and tax 13 + 5.2 = 18.2.
            String[] lines = {"*发票代码,*发票号码,*发票种类,*开票日期,*购方名称,*销方税号,*商品名称,数量,单价,*金额,*税率,*税额,税收分类编码",
                HEAD + "签字笔,10,10,100,13%,13", HEAD + "墨水,5,8,40,13%,5.2",
                HEAD.replace("00000101", "00000102") + "订书机,1,100,100,13%,20",
                HEAD.replace("044031900333,00000101", "044031900111,00000901") + "签字笔,1,10,10,13%,1.3",
                HEAD.replace("00000101", "123") + "签字笔,1,10,10,13%,1.3",
                HEAD.replace("00000101", "00000103") + "签字笔,1,10,10,13%,1.3,1060599"};
            for (int r = 0; r < lines.length; r++) {
                Row row = sheet.createRow(r + 1);
                // Each comma-separated value becomes one string cell in column order, so column M
                // (index 12, the tax classification code) is filled only in the last row.
                String[] cells = lines[r].split(",");
                for (int c = 0; c < cells.length; c++) {
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            book.write(out);
        }
        // Open, click without a file, attach the workbook, click again, then dump the saved
        // invoices.
        String out = HostRunner.runScript(SEED + "open sim_invoice_import\nclick btn_upload\nupload btn_file_upload " + file.getPath()
                + "\nclick btn_upload\ndump sim_vatinvoice invoicecode,invoiceno,invoicetype,invoiceamount,totaltax,remainredamount\n");
        assertTrue(out.contains("tip: 请上传数据文件后操作"), out);
        // Six data rows are counted: the two lines of 00000101 succeed and the other four rows
        // fail.
        assertTrue(out.contains("shown form sim_inv_batch_import_info status=ADDNEW params={totalline=6, successline=2, failline=4, errMap={"), out);
        // Row 0005 states amount 100 at 13%, which gives 13, but the row's tax is 20; the gap of 7
        // exceeds the 0.06 tolerance.
        assertTrue(out.contains("第0005行=L列：第1条明细的税额与金额×税率相差超过0.06"), out);
        assertTrue(out.contains("第0006行=B列：发票已存在"), out);
        assertTrue(out.contains("第0007行=B列：发票号码须为8位数字"), out);
        assertTrue(out.contains("第0008行=M列：税收分类编码1060599未在商品档案中维护"), out);
        // The imported invoice is stored as type 007 with the summed totals, and its remaining red
        // amount starts equal to the full amount of 140.
        assertTrue(out.contains("\"invoicecode\":\"044031900333\",\"invoiceno\":\"00000101\",\"invoicetype\":\"007\",\"invoiceamount\":140,"
                + "\"totaltax\":18.2,\"remainredamount\":140}"), out);
    }
}
