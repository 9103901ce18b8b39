/*
 * Builds small xlsx workbooks with Apache POI, imports them into the vehicle invoice entity as new
 * bills, and checks the per-row errors, the import counts and the stored rows. The header row
 * holds the field keys in KEYS, and every data row follows that column order. A second test
 * imports a refused row and then a corrected copy of it, and checks that the earlier refusal does
 * not block that code and number.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class VehicleInvoiceImportPluginTest {

    /**
     * Column keys written as the header row, in the same order as the values passed to row();
     * adding or moving a key means every data row must change with it.
     */
    private static final String[] KEYS = {"invoicecode", "invoiceno", "issuetime", "jqbh", "issuetype", "salername", "salertaxno",
        "buyername", "buyertaxno", "vehicletype", "brandmodel", "producingarea", "certificatenum", "enginenum", "vehicleidcode",
        "producingname", "drawer", "taxrate", "totalamount", "totaltax", "invoiceamount"};

    @Test
    void importsIssuedVehicleInvoicesRefusingRepeatedAndWrongOnes() throws Exception {
        // The temporary file is removed when the JVM exits. try-with-resources writes and closes
        // the workbook and the stream before the import reads the file.
        File file = File.createTempFile("vehicles", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            row(sheet, 0, (Object[]) KEYS);
            row(sheet, 1, "144031900111", "00000101", "2024-05-01", "661500000001", "0", "深圳车行有限公司", "91440300MA5G000001",
                    "李四", "440301199001011234", "轿车", "比亚迪汉EV", "深圳", "WCB0000101", "EN0101", "LGXC16DF0R0000101",
                    "比亚迪汽车工业有限公司", "张开票", "0.13", 113000.0, 13000.0, 100000.0);
            // Row 2 repeats row 1's code and number, so the import rejects it as a duplicate; it
            // is reported as row 3 because the header is counted.
            row(sheet, 2, "144031900111", "00000101", "2024-05-01", "661500000001", "0", "深圳车行有限公司", "91440300MA5G000001",
                    "王五", "440301199202021234", "SUV", "比亚迪唐DM", "深圳", "WCB0000102", "EN0102", "LGXC16DF0R0000102",
                    "比亚迪汽车工业有限公司", "张开票", "0.13", 113000.0, 13000.0, 100000.0);
            // Row 3 has tax 13001 where 113000 at 13% gives 13000.00, and it uses a different
            // device number, so it draws two errors, both reported as row 4.
            row(sheet, 3, "144031900111", "00000103", "2024-05-02", "661500000009", "0", "深圳车行有限公司", "91440300MA5G000001",
                    "赵六", "440301199303031234", "轿车", "比亚迪秦", "深圳", "WCB0000103", "EN0103", "LGXC16DF0R0000103",
                    "比亚迪汽车工业有限公司", "张开票", "0.13", 113000.0, 13001.0, 99999.0);
            workbook.write(out);
        }
        String out = HostRunner.runScript("seed vehicle/seed.json\ncontext org=100 user=1\n"
                + "import sim_vatinvoice_vehicles " + file.getAbsolutePath() + " importtype=new\n"
                + "dump sim_vatinvoice_vehicles invoiceno,invoicestatus,issuestatus,billsource,buyername,orgid.name\n");
        assertTrue(out.contains("row 3: 该发票代码、号码重复"), out);
        assertTrue(out.contains("row 4: 税额错误，实际税额13000.00,传入税额13001\nrow 4: 设备编号661500000009不是销方的金税盘"), out);
        // Three bills are counted, and two of them failed.
        assertTrue(out.contains("imported 3 bills, 2 failed"), out);
        // The one good row is stored with invoicestatus and issuestatus 0, billsource 3 and the
        // buyer taken from the sheet.
        assertTrue(out.contains("\"invoiceno\":\"00000101\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\",\"billsource\":\"3\",\"buyername\":\"李四\",\"orgid.name\":\"深圳车行\"}"), out);
    }

    @Test
    void importsAgainTheRowMendedAfterAnEarlierImportRefusedIt() throws Exception {
        // Both files carry the same code and number; only tax and amount differ, wrong in the
        // first (13001 and 99999) and correct in the second (13000 and 100000).
        File first = workbook("144031900111", "00000103", "13001.0", "99999.0");
        File second = workbook("144031900111", "00000103", "13000.0", "100000.0");
        String out = HostRunner.runScript("seed vehicle/seed.json\ncontext org=100 user=1\n"
                + "import sim_vatinvoice_vehicles " + first.getAbsolutePath() + " importtype=new\n"
                + "import sim_vatinvoice_vehicles " + second.getAbsolutePath() + " importtype=new\n");
        assertTrue(out.contains("imported 1 bills, 1 failed"), out);
        // The second import must not report a duplicate, so the row refused the first time does
        // not count as an existing invoice.
        assertFalse(out.contains("该发票代码、号码重复"), out);
        assertTrue(out.contains("imported 1 bills, 0 failed"), out);
    }

    /**
     * Writes a workbook with the header plus one data row for the given code, number, tax and
     * amount. Tax and amount are parsed with Double.valueOf so that row() stores them as numeric
     * cells.
     */
    private static File workbook(String invoiceCode, String invoiceNo, String tax, String amount) throws Exception {
        File file = File.createTempFile("vehicles", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet();
            row(sheet, 0, (Object[]) KEYS);
            row(sheet, 1, invoiceCode, invoiceNo, "2024-05-02", "661500000001", "0", "深圳车行有限公司", "91440300MA5G000001",
                    "赵六", "440301199303031234", "轿车", "比亚迪秦", "深圳", "WCB0000103", "EN0103", "LGXC16DF0R0000103",
                    "比亚迪汽车工业有限公司", "张开票", "0.13", 113000.0, Double.valueOf(tax), Double.valueOf(amount));
            workbook.write(out);
        }
        return file;
    }

    /**
     * Creates the row at the given index and writes each value in column order. Double values
     * become numeric cells and everything else is cast to String, so a value of any other type
     * throws ClassCastException.
     */
    private static void row(Sheet sheet, int index, Object... values) {
        Row row = sheet.createRow(index);
        for (int i = 0; i < values.length; i++) {
            if (values[i] instanceof Double) {
                row.createCell(i).setCellValue((Double) values[i]);
            } else {
                row.createCell(i).setCellValue((String) values[i]);
            }
        }
    }
}
