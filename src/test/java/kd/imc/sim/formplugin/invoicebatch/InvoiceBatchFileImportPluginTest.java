/*
 * Tests the batch invoice import dialog opened from the waiting invoice list. One test builds a
 * workbook from scratch, writing a title row, a header row and one row per invoice item; rows with
 * the same bill number form one invoice. The other two tests download the dialog's own template,
 * append rows to it and upload the copy. Each test checks the import summary or the per-row errors
 * and then dumps the saved invoices. Rows in error name their 1-based file line and the column
 * letter of the offending cell.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.host.HostRunner;

class InvoiceBatchFileImportPluginTest {

    /**
     * The header in column order A to P. Error messages use these positions, so 税额 is column O
     * (index 14) and 项目名称 is column I (index 8).
     */
    private static final String[] TITLES = {"单据编号", "发票种类", "购方类型", "购方名称", "购方纳税人识别号", "收票邮箱", "含税标志", "行性质",
        "项目名称", "税收分类编码", "数量", "单价", "金额", "税率", "税额", "是否享受优惠政策"};

    @Test
    void importsBillsOfAFileAndShowsTheRowsInError() throws Exception {
        // The workbook has to be on disk because the host script uploads a file path.
        File file = File.createTempFile("batch", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            row(sheet, 0, "批量开票导入模板");
            row(sheet, 1, TITLES);
            String[] head = {"数电票（普通发票）", "企业", "深圳买方公司", "91440300MA5G000009", "a@b.cn", "不含税", "普通商品行"};
            // BT-1 spans this row and the next. Amounts of 20 and 10 give the invoice amount of 30
            // asserted below, even though the second row has no tax classification code.
            row(sheet, 2, concat("BT-1", head, "矿泉水", "1030307020000000000", "10", "2", "20", "13%", "2.6", "不享受"));
            row(sheet, 3, concat("BT-1", head, "矿泉水", "", "5", "2", "10", "13%", "1.3", "不享受"));
            // BT-2 is accepted with the rate given as 0.13 rather than 13% and with the tax left
            // blank.
            row(sheet, 4, concat("BT-2", head, "矿泉水", "", "1", "2", "2", "0.13", "", "不享受"));
            row(sheet, 5, concat("BT-3", head, "矿泉水", "", "1", "2", "2", "0.13", "5", "不享受"));
            row(sheet, 6, concat("BT-4", head, "", "", "1", "2", "2", "0.13", "", "不享受"));
            workbook.write(out);
        }
        // The dialog is reached from the waiting list's lotsizeimport menu item. After the upload,
        // the result form is opened and shown to read the summary and the failed rows.
        String out = HostRunner.runScript("seed invoicebatch/seed.json\ncontext org=100 user=1\nlist sim_invoice_wait\nitem lotsizeimport\n"
                + "open sim_inv_batch_import\nupload btn_upload " + file.getAbsolutePath() + "\nclick excelupload\n"
                + "open sim_inv_batch_import_info\nshow\n"
                + "dump sim_vatinvoice billno,batchbelong,issuestatus,invoiceamount,totaltax,items.goodsname\n");
        // The counts are rows, not bills: five data rows, of which the three rows of BT-1 and BT-2
        // succeed and the rows of BT-3 and BT-4 fail.
        assertTrue(out.contains("title: text=本次共计导入5条数据,成功3条,失败2条;"), out);
        assertTrue(out.contains("{\"seq\":1,\"fileline\":\"第0006行\",\"failmsg\":\"O列：明细中'税额'误差不能大于0.06\"}"), out);
        assertTrue(out.contains("{\"seq\":2,\"fileline\":\"第0007行\",\"failmsg\":\"I列：'项目名称'不能为空\"}"), out);
        assertTrue(out.contains("\"billno\":\"BT-1\""), out);
        assertTrue(out.contains("\"invoiceamount\":30"), out);
        assertTrue(out.contains("\"billno\":\"BT-2\""), out);
        assertTrue(!out.contains("\"billno\":\"BT-3\""), out);
    }

    @Test
    void importsNegativeInvoicesIntoTheDownloadedRedTemplate() throws Exception {
        // The cells of a red invoice head, split on |. Removing 销货退回 below leaves RB-2 with no red
        // reason.
        String head = "增值税电子普通发票|044031900111|00000020|||销货退回|企业|深圳买方公司|91440300MA5G000009||||a@b.cn|不含税|矿泉水|";
        String out = importIntoTemplate("red_lotsizeimport", "downtempred", "RB-1|" + head + "1030307020000000000||瓶|-2|10|-20|13%|-2.6|不享受",
            "RB-1|" + head + "||瓶|-1|10|-10|13%|-1.3|不享受", "RB-2|" + head.replace("销货退回", "") + "||瓶|-1|10|-10|13%|-1.3|不享受");
        assertTrue(out.contains("errMap={第0005行=A列：冲红原因不能为空}"), out);
        assertTrue(out.contains("\"billno\":\"RB-1\",\"issuetype\":\"1\""), out);
        // RB-1's two rows add up to −20 − 10 = −30 and a tax of −2.6 − 1.3 = −3.9.
        assertTrue(out.contains("\"originalinvoicecode\":\"044031900111\",\"originalinvoiceno\":\"00000020\",\"originalinvoicetype\":\"026\","
            + "\"originalissuetime\":\"2024-05-10\",\"redreason\":\"2\",\"invoiceamount\":-30,\"totaltax\":-3.9}"), out);
    }

    @Test
    void importsAllElectronicInvoicesIntoTheDownloadedTemplate() throws Exception {
        // The address, phone, bank and account cells are separate in the file but are saved
        // joined, as the buyeraddr and buyerbank values below show.
        String head = "||企业|深圳买方公司|91440300MA5G000009|深圳南山|0755-1234|招行南山支行|6225000011112222||a@b.cn|";
        String item = "|不含税|普通商品行|矿泉水|||瓶|5|2|10|13%|1.3|不享受";
        // AE-1 appears twice, with amount 10 and tax 1.3 each time, so its invoice totals 20 and
        // 2.6. AE-2 names an operator code the organisation does not have.
        String out = importIntoTemplate("import_all_einvoice", "downtempeinvoice", "AE-1|数电票（增值税专用发票）" + head + "OP01" + item,
            "AE-1|数电票（增值税专用发票）" + head + "OP01" + item, "AE-2|数电票（普通发票）" + head + "OP09" + item);
        assertTrue(out.contains("errMap={第0005行=M列：当前组织未找到编码为OP09的经办人}"), out);
        assertTrue(out.contains("\"billno\":\"AE-1\",\"issuetype\":\"0\",\"invoicetype\":\"08xdp\",\"specialtype\":\"00\",\"operator\":800,"
            + "\"buyeraddr\":\"深圳南山0755-1234\",\"buyerbank\":\"招行南山支行6225000011112222\","), out);
        // The failing operator keeps AE-2 from being saved at all.
        assertTrue(out.contains("\"invoiceamount\":20,\"totaltax\":2.6}") && !out.contains("\"billno\":\"AE-2\""), out);
    }

    /** Downloads the dialog's template, fills its rows (cells split by |) and imports the filled copy through the same dialog. */
    private static String importIntoTemplate(String item, String download, String... rows) throws Exception {
        String open = "seed invoicebatch/seed.json\nseed invoicebatch/import-seed.json\ncontext org=100 user=1\nlist sim_invoice_wait\n"
            + "item " + item + "\nopen sim_inv_batch_import\n";
        // The download shows up in the output as an "open url:" line ending in .xlsx.
        String out = HostRunner.runScript(open + "click " + download + "\n");
        Matcher url = Pattern.compile("open url: (\\S+\\.xlsx)").matcher(out);
        assertTrue(url.find(), out);
        File file = File.createTempFile("filled", ".xlsx");
        file.deleteOnExit();
        // The template is read back from the temporary file cache under the key taken from that
        // line.
        try (Workbook workbook = WorkbookFactory.create(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url.group(1)));
            FileOutputStream fileOut = new FileOutputStream(file)) {
            for (String cells : rows) {
                // Each row is appended after the template's last row. The −1 limit keeps trailing
                // empty cells, so every value stays in its column.
                row(workbook.getSheetAt(0), workbook.getSheetAt(0).getLastRowNum() + 1, cells.split("\\|", -1));
            }
            workbook.write(fileOut);
        }
        return HostRunner.runScript(open + "upload btn_upload " + file.getAbsolutePath() + "\nclick excelupload\n"
            + "dump sim_vatinvoice billno,issuetype,invoicetype,specialtype,operator,buyeraddr,buyerbank,originalinvoicecode,originalinvoiceno,"
            + "originalinvoicetype,originalissuetime,redreason,invoiceamount,totaltax\n");
    }

    /**
     * Builds one data row: the bill number, the head cells and the item cells. 1 + 7 + 8 gives 16
     * cells, one per title.
     */
    private static String[] concat(String billNo, String[] head, String... item) {
        String[] values = new String[1 + head.length + item.length];
        values[0] = billNo;
        System.arraycopy(head, 0, values, 1, head.length);
        System.arraycopy(item, 0, values, 1 + head.length, item.length);
        return values;
    }

    /**
     * Every cell is written as text, numbers included, so the import has to parse them.
     */
    private static void row(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
