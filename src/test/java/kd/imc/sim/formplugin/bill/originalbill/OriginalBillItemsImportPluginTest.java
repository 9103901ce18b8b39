/*
 * Imports invoice item rows from generated workbooks into an open original bill and checks the
 * transcript. It covers the template download and export, per-row rejection in a bad file, and
 * acceptance of a good file with the header totals recomputed. A second test checks that many
 * discount rows are accepted together. Each workbook's first two rows are a description and the
 * column titles, followed by the data rows.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBillItemsImportPluginTest {

    @Test
    void importsItemsIntoTheOpenBill() throws Exception {
        String title = "行性质|商品名称|税收分类编码|单位|数量|单价|金额|税率|含税标志|折扣金额";
        // The bad file's discount row carries a positive amount of 11.3. The import rejects it at
        // sheet row 4: the description row, the title row, then the two data rows.
        String bad = OriginalBillImportPluginTest.workbook("items-bad.xlsx", new String[] {"说明", title,
            "普通商品行|矿泉水|1030307020000000000|瓶|10|11.3|113|13%|含税|", "折扣行|矿泉水|1030307020000000000||||11.3|13%|含税|"});
        // In the good file the first row also carries a discount amount of 11.3, and the second
        // row's line-type cell is left empty.
        String good = OriginalBillImportPluginTest.workbook("items-good.xlsx", new String[] {"说明", title,
            "普通商品行|矿泉水|1030307020000000000|瓶|10|11.3|113|13%|含税|11.3", "|咨询费|3040602990000000000|次|2|53|106|6%|含税|"});
        String out = HostRunner.runScript(InvoiceOriginalFormPluginTest.OPEN + "item importitems\nopen sim_bill_items_import\n"
                + "click btn_download_template\nclick btn_data_export\nupload btn_file_upload " + bad + "\nclick btn_upload\nupload btn_file_upload " + good + "\nclick btn_upload\nshow\n");
        assertTrue(out.contains("/开票申请单明细导入模板.xlsx (2 rows)\n") && out.contains("/开票申请单明细.xlsx (4 rows)\n"), out);
        // totalline counts the two data rows, and errMap keys each failure by its sheet row
        // number.
        assertTrue(out.contains("shown form sim_inv_import_result status=ADDNEW params={totalline=2, errMap={4=折扣行的金额必须为负数；"), out);
        assertTrue(out.contains("success: 导入成功\nclosed sim_bill_items_import, back to sim_original_bill"), out);
        // 折扣金额11.3拆成折扣行；表头合计按新明细：113 - 11.3 + 106
        assertTrue(out.contains("\"amount\":\"-10.00\",\"taxrate\":\"0.13\",\"goodscode\":\"1030307020000000000\",\"oritaxamount\":\"-11.3\",\"rowtype\":\"1\""), out);
        // The consulting row's unit price of 50 is tax-exclusive: 53 / 1.06 = 50. The split
        // discount row before it holds -11.3 with tax, which is -10.00 without tax (11.3 / 1.13).
        assertTrue(out.contains("\"unitprice\":\"50\",\"taxratecodeid\":\"er_taxclasscode#701\""), out);
        // invoiceamount is tax-exclusive: 113 / 1.13 = 100, minus 10, plus 106 / 1.06 = 100,
        // giving 190.00. The split discount makes three item rows.
        assertTrue(out.contains("invoiceamount = 190.00\n") && out.contains("totalamount = 207.70\n") && out.contains("sim_original_bill_item: 3 rows"), out);
    }

    /** Rows are checked in parallel; each discount row is held against the previous row as imported, whatever its check has rewritten. */
    @Test
    void acceptsEveryDiscountRowOfTheSameRateAndPolicy() throws Exception {
        // 42 rows are needed: the description, the titles, then 20 goods/discount pairs.
        String[] rows = new String[42];
        rows[0] = "说明";
        rows[1] = "行性质|商品名称|税收分类编码|单位|数量|单价|金额|税率|含税标志|折扣金额|优惠政策标识|优惠政策内容";
        for (int i = 0; i < 20; i++) {
            // The rate alternates between 13% and 0% from pair to pair, so each discount row
            // matches only the goods row just above it.
            String rate = i % 2 == 0 ? "13%" : "0%";
            rows[2 + 2 * i] = "普通商品行|矿泉水|1030307020000000000|瓶|10|10|100|" + rate + "|含税|||";
            // Each discount row is -10 against its goods row's 100, with the same rate and empty
            // policy cells.
            rows[3 + 2 * i] = "折扣行|矿泉水|1030307020000000000||||-10|" + rate + "|含税|||";
        }
        String out = HostRunner.runScript(InvoiceOriginalFormPluginTest.OPEN + "item importitems\nopen sim_bill_items_import\nupload btn_file_upload "
                + OriginalBillImportPluginTest.workbook("items-discounts.xlsx", rows) + "\nclick btn_upload\n");
        assertTrue(out.contains("success: 导入成功"), out);
    }
}
