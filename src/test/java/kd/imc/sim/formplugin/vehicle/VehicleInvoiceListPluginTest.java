/*
 * Issues two queued vehicle invoices, then drives the vehicle list's print, invalidate and red
 * actions on different selections. It checks which actions are refused, which open a form, and the
 * statuses left afterwards.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class VehicleInvoiceListPluginTest {

    @Test
    void printsInvalidatesAndRedsOnlyWhatFits() {
        // Three print selections lead to the two refusal tips and the print form. The pair 1,2 is
        // then invalidated by selecting dialog rows 0 and 1 and confirming.
        String out = HostRunner.runScript("seed vehicle/seed.json\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_001\",\"vehicle_002\"]\n"
                + "list sim_vatinvoice_vehicles select=1,3\nitem print\n"
                + "list sim_vatinvoice_vehicles select=1,4\nitem print\n"
                + "list sim_vatinvoice_vehicles select=1,2\nitem print\nitem invalid\n"
                + "open sim_inv_prev_abolish\nrow select entryentity 0,1\nclick doabolish\n"
                + "custom epnamequery foreachData 1\ncustom epnamequery foreachData\n"
                + "list sim_vatinvoice_vehicles select=2,5\nitem red\n"
                + "dump sim_vatinvoice_vehicles invoicestatus\n");
        assertTrue(out.contains("tip: 发票号码不存在，无法进行打印"), out);
        assertTrue(out.contains("tip: 通过excel导入的机动车发票不允许进行发票打印操作"), out);
        assertTrue(out.contains("shown form sim_labelape_print"), out);
        assertTrue(out.contains("callback=sim_vehicle_batch_invalid"), out);
        assertTrue(out.contains("success: 作废成功2张发票"), out);
        // Invalidated invoices end with invoicestatus 6.
        assertTrue(out.contains("{\"id\":1,\"invoicestatus\":\"6\"}\n  {\"id\":2,\"invoicestatus\":\"6\"}"), out);
        // Invoice 2 was invalidated earlier in the script, so red on the selection 2,5 is refused
        // with the tip that only issued invoices can be reddened.
        assertTrue(out.contains("tip: 只能红冲已开具的发票！"), out);
    }
}
