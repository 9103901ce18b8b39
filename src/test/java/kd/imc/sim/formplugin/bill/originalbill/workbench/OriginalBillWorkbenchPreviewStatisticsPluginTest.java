/*
 * Checks the preview statistics popup and the per-user switch that turns it off. After the user
 * clears previewtip, sim_preview_setting holds show "0" for user 1. The next preview of another
 * bill then goes straight to the invoice list without the popup.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBillWorkbenchPreviewStatisticsPluginTest {

    @Test
    void showsStatisticsUntilTheUserTurnsThemOff() {
        String out = HostRunner.runScript(OriginalBillWorkbenchPluginTest.OPEN
                + "custom customcontrolap bill/mergebill {\"pks\":[900,902]}\ncustom customcontrolap process/nextstep\n"
                + "confirm bill_process_check_remark yes\nopen sim_bill_preview_statistics\nshow\nset previewtip false\n"
                + "dump sim_preview_setting userid,show\nopen sim_bill_process pks=901\ncustom customcontrolap bill/mergebill {\"pks\":[901]}\n"
                + "custom customcontrolap process/nextstep\nshow\n");
        // Each row gives type name, count, amount, tax and total: 200 + 26 = 226 and 100 + 9 =
        // 109.
        assertTrue(out.contains("0 {\"seq\":1,\"invoicetype\":\"增值税普通发票\",\"invoicecount\":1,\"invoiceamount\":200.00,\"totaltax\":26.00,\"totalamount\":226.00}\n"
                + "    1 {\"seq\":2,\"invoicetype\":\"增值税专用发票\",\"invoicecount\":1,\"invoiceamount\":100.00,\"totaltax\":9.00,\"totalamount\":109.00}"), out);
        assertTrue(out.contains("{\"id\":") && out.contains(",\"userid\":1,\"show\":\"0\"}"), out);
        // the second bill is previewed without the statistics
        String last = out.substring(out.lastIndexOf("> custom customcontrolap process/nextstep\n"));
        assertTrue(last.contains("invoiceList={") && last.contains("\"billno\":\"KP-002\"") && !last.contains("sim_bill_preview_statistics"), out);
    }
}
