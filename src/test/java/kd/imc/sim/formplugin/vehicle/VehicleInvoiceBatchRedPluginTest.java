/*
 * Issues two queued vehicle invoices through the message consumer, then opens the batch-red dialog
 * for three selected invoices and confirms it. It checks the dialog summary, the device's refusal
 * message, and the resulting blue and red rows.
 */
package kd.imc.sim.formplugin.vehicle;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class VehicleInvoiceBatchRedPluginTest {

    @Test
    void redsIssuedVehicleInvoicesAndReportsTheOnesTheDeviceRefuses() {
        // The queue message covers vehicle_001 and vehicle_002. Ids 1, 2 and 4 are selected for
        // red, and id 4's red is the one reported as failing.
        String out = HostRunner.runScript("seed vehicle/seed.json\n"
                + "mq sim_issue_vehicle_invoice [\"vehicle_001\",\"vehicle_002\"]\n"
                + "list sim_vatinvoice_vehicles select=1,2,4\nitem red\nopen sim_vehicle_batch_red\nshow\nclick btnok\n"
                + "dump sim_vatinvoice_vehicles issuetype,invoiceno,originalinvoiceno,invoicestatus,totalamount\n");
        // The summary covers all three selected invoices: tax 52000.00 and a tax-inclusive total
        // of 452000.00 across them.
        assertTrue(out.contains("allaccount: text=总计： 开票份数3份，合计税额52000.00元，价税合计452000.00元"), out);
        assertTrue(out.contains("message: 操作失败 (发票号码00000090红冲失败：红字发票对应的蓝字发票不存在)"), out);
        // A blue invoice that was reddened keeps issuetype "0" and moves to invoicestatus 3, while
        // the refused id 4 stays at status 0.
        assertTrue(out.contains("{\"id\":1,\"issuetype\":\"0\",\"invoiceno\":\"00000001\",\"invoicestatus\":\"3\",\"totalamount\":226000.00}"), out);
        assertTrue(out.contains("{\"id\":4,\"issuetype\":\"0\",\"invoiceno\":\"00000090\",\"invoicestatus\":\"0\",\"totalamount\":113000.00}"), out);
        // Each new red row takes the next invoice number, points back to its blue invoice through
        // originalinvoiceno, and carries the negated total.
        assertTrue(out.contains("\"issuetype\":\"1\",\"invoiceno\":\"00000003\",\"originalinvoiceno\":\"00000001\",\"invoicestatus\":\"0\",\"totalamount\":-226000.00}"), out);
        assertTrue(out.contains("\"issuetype\":\"1\",\"invoiceno\":\"00000004\",\"originalinvoiceno\":\"00000002\""), out);
    }
}
