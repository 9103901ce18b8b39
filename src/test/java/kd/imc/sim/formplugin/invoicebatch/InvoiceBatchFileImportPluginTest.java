package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceBatchFileImportPluginTest {

    private static final String[] TITLES = {"单据编号", "发票种类", "购方类型", "购方名称", "购方纳税人识别号", "收票邮箱", "含税标志", "行性质",
        "项目名称", "税收分类编码", "数量", "单价", "金额", "税率", "税额", "是否享受优惠政策"};

    @Test
    void importsBillsOfAFileAndShowsTheRowsInError() throws Exception {
        File file = File.createTempFile("batch", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            row(sheet, 0, "批量开票导入模板");
            row(sheet, 1, TITLES);
            String[] head = {"数电票（普通发票）", "企业", "深圳买方公司", "91440300MA5G000009", "a@b.cn", "不含税", "普通商品行"};
            row(sheet, 2, concat("BT-1", head, "矿泉水", "1030307020000000000", "10", "2", "20", "13%", "2.6", "不享受"));
            row(sheet, 3, concat("BT-1", head, "矿泉水", "", "5", "2", "10", "13%", "1.3", "不享受"));
            row(sheet, 4, concat("BT-2", head, "矿泉水", "", "1", "2", "2", "0.13", "", "不享受"));
            row(sheet, 5, concat("BT-3", head, "矿泉水", "", "1", "2", "2", "0.13", "5", "不享受"));
            row(sheet, 6, concat("BT-4", head, "", "", "1", "2", "2", "0.13", "", "不享受"));
            workbook.write(out);
        }
        String out = HostRunner.runScript("seed invoicebatch/seed.json\ncontext org=100 user=1\nlist sim_invoice_wait\nitem lotsizeimport\n"
                + "open sim_inv_batch_import\nupload btn_upload " + file.getAbsolutePath() + "\nclick excelupload\n"
                + "open sim_inv_batch_import_info\nshow\n"
                + "dump sim_vatinvoice billno,batchbelong,issuestatus,invoiceamount,totaltax,items.goodsname\n");
        assertTrue(out.contains("title: text=本次共计导入5条数据,成功3条,失败2条;"), out);
        assertTrue(out.contains("{\"seq\":1,\"fileline\":\"第0006行\",\"failmsg\":\"O列：明细中'税额'误差不能大于0.06\"}"), out);
        assertTrue(out.contains("{\"seq\":2,\"fileline\":\"第0007行\",\"failmsg\":\"I列：'项目名称'不能为空\"}"), out);
        assertTrue(out.contains("\"billno\":\"BT-1\""), out);
        assertTrue(out.contains("\"invoiceamount\":30"), out);
        assertTrue(out.contains("\"billno\":\"BT-2\""), out);
        assertTrue(!out.contains("\"billno\":\"BT-3\""), out);
    }

    private static String[] concat(String billNo, String[] head, String... item) {
        String[] values = new String[1 + head.length + item.length];
        values[0] = billNo;
        System.arraycopy(head, 0, values, 1, head.length);
        System.arraycopy(item, 0, values, 1 + head.length, item.length);
        return values;
    }

    private static void row(Sheet sheet, int index, String... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            row.createCell(i).setCellValue(values[i]);
        }
    }
}
