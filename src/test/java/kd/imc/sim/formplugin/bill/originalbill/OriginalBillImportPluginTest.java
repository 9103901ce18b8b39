/*
 * Builds a two-sheet import workbook on disk, drives the bill import form through the scripted
 * host, and checks the result page and the stored bills. workbook writes one sheet per string
 * array, one row per string, and splits each row into cells on the bar. The test then reads back
 * header totals, special-business codes and the row errors the import reports. The import only
 * sees the file after the template download and the file upload, so the script steps must keep
 * their order.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBillImportPluginTest {

    /** A workbook as the import template gives it: a note row, the titles, then the data rows (one a string, cells split by |). */
    static String workbook(String name, String[]... sheets) throws Exception {
        // The file goes to the JVM temp directory under the given name, so two calls with the same
        // name overwrite each other; the item import test passes distinct names for this reason.
        File file = new File(System.getProperty("java.io.tmpdir"), name);
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            for (int s = 0; s < sheets.length; s++) {
                // Only the first array gets the application sheet name and every later one gets
                // the special-business name, so the helper supports at most two sheets, because
                // sheet names in a workbook must be unique.
                Sheet sheet = workbook.createSheet(s == 0 ? "1-开票申请单" : "2-特定业务信息（仅数电票适用）");
                for (int r = 0; r < sheets[s].length; r++) {
                    Row row = sheet.createRow(r);
                    // The -1 limit keeps trailing empty strings, so a row ending in bars still
                    // creates those blank cells and keeps the title row's column positions.
                    String[] cells = sheets[s][r].split("\\|", -1);
                    for (int c = 0; c < cells.length; c++) {
                        // Every cell is written as text, numbers included, so the import has to
                        // parse amounts, quantities and rates from strings.
                        row.createCell(c).setCellValue(cells[c]);
                    }
                }
            }
            // The resources close in reverse order after this write, so the stream is flushed and
            // closed before the path is returned.
            workbook.write(out);
        }
        return file.getPath();
    }

    @Test
    void importsBillsWithSpecialTypesAndReportsRowErrors() throws Exception {
        // The second sheet has a note row and a blank row before its titles. Its rows are joined
        // to the first sheet by bill number, and IMP-4 gives only the number.
        String path = workbook("original-bills.xlsx", new String[] {"说明",
            "开票申请单编号|发票种类|购方名称|购方税号|交付邮箱|含税标志|特定业务类型|商品名称|税收分类编码|数量|单价|金额|税率|折扣金额|单位|征税方式",
            "IMP-1|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是||矿泉水|1030307020000000000|10|11.3|113|13%||瓶",
            "IMP-1|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是||咨询费|3040602990000000000|||106|6%|6|",
            "IMP-2|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是|建筑服务|咨询费|3040602990000000000|||530|6%||",
            "IMP-3|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是|货物运输服务|咨询费|3040602990000000000|||109|9%||",
            "IMP-4|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是|成品油|矿泉水|1030307020000000000|2|113|226|13%||桶",
            "IMP-5|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是|旅客运输服务|咨询费|3040602990000000000|||109|9%||",
            "IMP-6|数电票（普通发票）|购方甲公司|91110000MA0000001X|a@b.cn|是||咨询费|3040602990000000000|||1060|6%|||差额征税-差额开票"},
            new String[] {"说明", "",
                "开票申请单编号|建筑服务发生地|发生地详细地址|建筑服务跨地市标志|建筑服务名称|起运地|到达地|运输工具种类|运输工具牌号|运输货物名称"
                    + "|出行人|出行人证件类型|出行人证件号码|出行日期|出发地|旅客到达地|交通工具类型|等级|凭证类型|数电发票号码|本次扣除金额",
                "IMP-2|广东省深圳市|科技路8号|否|科技园二期|||||",
                "IMP-3|||||深圳|北京|飞船|粤B12345|矿泉水", "IMP-4",
                "IMP-5||||||||||张三|居民身份证|110101199001011234|2024-05-01|北京|深圳|飞机|经济舱",
                "IMP-6||||||||||||||||||数电发票|24442000000000000001|400"});
        // btn_upload runs the import only after the template download and the file upload. The
        // first dump lists header fields and the second lists entry fields of the stored bills.
        String out = HostRunner.runScript("seed src/test/resources/originalbill/seed.json\ncontext org=100 user=1\n"
                + "open sim_original_bill_import\nclick btn_download_template\nupload btn_file_upload " + path + "\nclick btn_upload\n"
                + "dump sim_original_bill billno,specialtype,invoiceamount,totaltax,totalamount,detailaddress,buildingname,drawer,salerbank\n"
                + "dump sim_original_bill deduction,travelers.travelercardtype,travelers.travelertransporttype,deductions.orievidenceamount\n");
        // The downloaded template is reported with two rows.
        assertTrue(out.contains("/开票申请单导入模板.xlsx (2 rows)\n"), out);
        // 货物运输的运输工具种类、成品油的单位不合规：这两张不导入，结果页给出行号与原因
        assertTrue(out.contains("shown form sim_inv_import_result status=ADDNEW params={totalline=8, errMap={5=运输工具种类应该是铁路运输、公路运输、"
                + "水路运输、航空运输、管道运输、其它运输工具中的一种, 7=请按要求填写单位。成品油只能使用“吨”或“升”为单位！}, successline=6,"), out);
        // IMP-2 is a building-service bill: 530 inclusive at 6 % splits into 500.00 + 30.00. The
        // address and building name come from its second-sheet row, while drawer and seller bank
        // are not in the workbook, so the import fills them itself.
        assertTrue(out.contains("\"billno\":\"IMP-2\",\"specialtype\":\"E03\",\"invoiceamount\":500.00,\"totaltax\":30.00,\"totalamount\":530.00,"
                + "\"detailaddress\":\"科技路8号\",\"buildingname\":\"科技园二期\",\"drawer\":\"张开票\",\"salerbank\":\"招行南山支行 6225\"}"), out);
        // 折扣金额6拆成折扣行：113 + 106 - 6
        assertTrue(out.contains("\"billno\":\"IMP-1\",\"specialtype\":\"00\",\"invoiceamount\":194.34,\"totaltax\":18.66,\"totalamount\":213.00,"), out);
        // 旅客运输的证件类型、交通工具转成编码；差额开票按扣除额算税：(1060 - 400) × 6 / 106
        assertTrue(out.contains("\"billno\":\"IMP-5\",\"specialtype\":\"E09\",\"invoiceamount\":100.00,\"totaltax\":9.00,"), out);
        // The passenger's certificate type and transport kind are stored as codes, not as the
        // words written in the sheet.
        assertTrue(out.contains("\"travelers.travelercardtype\":\"201\",\"travelers.travelertransporttype\":\"1\"}"), out);
        // Worked: 660 × 6 / 106 = 37.36 tax, and 1060 − 37.36 = 1022.64 amount.
        assertTrue(out.contains("\"billno\":\"IMP-6\",\"specialtype\":\"00\",\"invoiceamount\":1022.64,\"totaltax\":37.36,"), out);
        // The deduction keeps the sheet's value as the text "400".
        assertTrue(out.contains(",\"deduction\":\"400\",\"deductions.orievidenceamount\":500.00}"), out);
    }
}
