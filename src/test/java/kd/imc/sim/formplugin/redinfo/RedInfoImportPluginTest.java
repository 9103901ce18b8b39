/*
 * Builds an Excel workbook of red info rows in a temporary folder, imports it through the list's
 * import dialog and checks the saved sheet and the error map.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;

class RedInfoImportPluginTest {

    /**
     * Header row plus three data rows. The two A1 rows form one sheet with two items, and B1 is
     * one row of -400.
     */
    static final String[][] ROWS = {
            {"单据编号", "申请方", "发票种类", "含税标志", "原发票代码", "原发票号码", "原发票开票日期", "购方名称", "商品名称", "税收分类编码", "数量", "单价", "金额", "税率", "税额"},
            {"A1", "销售方申请", "增值税专用发票", "否", "4400231130", "00000101", "2024-05-10", "远山贸易", "电阻", "1090510010000000000", "-5", "20", "-100", "13%", "-13"},
            {"A1", "销售方申请", "增值税专用发票", "否", "4400231130", "00000101", "2024-05-10", "远山贸易", "电容", "1090510010000000000", "-2", "20", "-40", "13%", "-5.2"},
            {"B1", "销售方申请", "增值税专用发票", "否", "4400231130", "00000101", "2024-05-10", "远山贸易", "电阻", "1090510010000000000", "", "", "-400", "13%", "-52"}};

    /** Two sheets from a workbook: one saved with its buyer from the invoice titles, one over the blue invoice's remaining amount refused. */
    @Test
    void importsSheetsFromWorkbook(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("redinfo.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file.toFile())) {
            Sheet sheet = workbook.createSheet();
            // Sheet row 0 holds a title, so the header goes to row 1 and the data rows to rows 2
            // to 4.
            sheet.createRow(0).createCell(0).setCellValue("红字信息表导入");
            for (int r = 0; r < ROWS.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < ROWS[r].length; c++) {
                    row.createCell(c).setCellValue(ROWS[r][c]);
                }
            }
            workbook.write(out);
        }
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\nlist sim_red_info\nitem btn_import\n"
                + "open sim_red_info_import\nupload btn_file_upload " + file + "\nclick btn_upload\n"
                + "dump sim_red_info billno,applicant,status,infosource,buyertaxno,buyeraddr,invoiceamount,totaltax,totalamount,items.goodsname,items.num\n");
        // The key 5 is B1's 1-based sheet row. Its -400 exceeds the remaining 300.00, and the tax
        // limit 39.00 is 13% of that. Both A1 lines count as successes.
        assertTrue(out.contains("errMap={5=已达到最大可红冲金额,剩余可红冲金额为300.00；已达到最大可红冲税额,剩余可红冲税额为39.00}, successline=2"), out);
        // A1's totals are -100 - 40 = -140.00 and -13 - 5.2 = -18.20 tax, giving -158.20; the
        // buyer's tax number and address come from the invoice titles.
        assertTrue(out.contains("\"billno\":\"A1\",\"applicant\":\"0\",\"status\":\"1\",\"infosource\":\"3\",\"buyertaxno\":\"91440300MA5G00002Y\","
                + "\"buyeraddr\":\"深圳南山 0755-1\",\"invoiceamount\":-140.00,\"totaltax\":-18.20,\"totalamount\":-158.20,\"items.goodsname\":\"电阻\",\"items.num\":\"-5\"}"), out);
    }
}
