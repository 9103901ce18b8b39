/*
 * Exports invoices from the export dialog, either by chosen keys, optionally with their items, or
 * by a date range under export filters. The output is checked through the summary text and the row
 * count of the file that is opened. A future start date is refused with a tip, and the range is
 * then reset.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class ExportInvoiceDialogPluginTest {

    @Test
    void exportsTheChosenInvoicesWithItemsOrTheDateRange() throws Exception {
        // The keys export uses chosen items. The filter export is tried first with a start in
        // 2030, which is refused, and then with a start inside May 2024.
        String out = HostRunner.runScript(SEED + "open sim_export_invoice keys=[901,903]\nshow\nset chooseitem true\nclick confirm\n"
                + "open sim_export_invoice exportFilters=[] search_date=2024-05-01,2024-05-31\nset daterange_startdate 2030-01-01\nclick confirm\n"
                + "set daterange_startdate 2024-05-01\nclick confirm\n");
        // Two invoices, 901 and 903, with a total of 158.2, tax of 18.2 and two item rows.
        assertTrue(out.contains("text = 总计导出发票2张，价税合计158.2，税额18.2，明细2条"), out);
        // title row, 901 with its two items, 903 without items
        assertTrue(out.matches("(?s).*> click confirm\nopen url: /tempfile/[-0-9a-f]+/开票查询发票导出_\\d+\\.xlsx \\(4 rows\\).*"), out);
        assertTrue(out.contains("tip: 您选择的时间在未来时空，请选择正确的时间范围。"), out);
        // 901, 905 and 1900000000001 were issued in May 2024 in organisation 100
        assertTrue(out.matches("(?s).*\\.xlsx \\(4 rows\\)\n$"), out);
    }

    @Test
    void exportsTheItemsOfAnInvoiceIssuedOnThePage() throws Exception {
        // Issues an invoice with two items on the create page, then exports it by the id it was
        // saved under.
        String out = HostRunner.runScript(SEED + "open sim_create_invoice\nset buyername 深圳乙公司\ncustom customcontrolap openinvoice [{\"goodsname\":"
                + "\"签字笔\",\"taxrate\":0.13,\"num\":10,\"unitprice\":10.00,\"amount\":100.00,\"tax\":13.00},{\"goodsname\":\"墨水\",\"taxrate\":0.13,"
                + "\"num\":5,\"unitprice\":8.00,\"amount\":40.00,\"tax\":5.20}]\nopen sim_export_invoice keys=[2000000000000000018]\nset chooseitem true\nclick confirm\n");
        // Three rows: the title and the two items, 签字笔 and 墨水.
        assertTrue(out.matches("(?s).*\\.xlsx \\(3 rows\\)\n.*"), out);
    }
}
