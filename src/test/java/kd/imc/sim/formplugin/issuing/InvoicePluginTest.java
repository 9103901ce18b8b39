/*
 * Covers the invoice form's callback action, the dialog that shows an issued number, and the page
 * that shows an invoice's layout file. Most scripts start from the shared SEED; the number dialog
 * takes its values as open parameters instead. Assertions look for dumped rows and messages in the
 * text the script prints, and one test also checks the order in which two dumps appear.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoicePluginTest {

    @Test
    void callsBackOnlyIssuedInvoicesToTheirBills() throws Exception {
        // Invoice 902 is called back first and 901 second, each followed by a dump of the original
        // bill, so the two dumps show the bill before and after 901's callback.
        String out = HostRunner.runScript(SEED + "open sim_vatinvoice pk=902\nitem callback\ndump sim_original_bill\n"
                + "open sim_vatinvoice pk=901\nitem callback\ndump sim_original_bill\n");
        // After 902's callback the bill KP-80 still has status 30 and no invoice code or number.
        assertTrue(out.contains("{\"comprehensivestatus\":\"30\",\"id\":80,\"billno\":\"KP-80\"}"), out);
        // Only after 901's callback does the bill move to 31 and carry 901's code and number.
        assertTrue(out.contains("{\"comprehensivestatus\":\"31\",\"id\":80,\"billno\":\"KP-80\",\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000901\""), out);
    }

    @Test
    void callsTheBusinessSystemOfTheInvoicesBill() throws Exception {
        // erp.json adds the business system the bills call. 905 is called back twice, once from
        // the list and once from its own form, and 901 once. 902 writes no log row.
        String out = HostRunner.runScript(SEED + "seed src/test/resources/issuing/erp.json\nlist sim_vatinvoice select=905,902\nitem callback\n"
                + "open sim_vatinvoice pk=901\nitem callback\nopen sim_vatinvoice pk=905\nitem callback\n"
                + "dump invsm_callback_log invoiceno,business_type,callback_status,callback_msg\n");
        // With 901 and the two 905 callbacks, the log holds three rows in total, as the last
        // assertion checks.
        assertTrue(out.contains("\"invoiceno\":\"00000901\",\"business_type\":\"INVOICE_OPEN\",\"callback_status\":\"0\",\"callback_msg\":\"received 1 time(s)\""), out);
        assertTrue(out.contains("\"invoiceno\":\"00000905\",\"business_type\":\"INVOICE_OPEN\",\"callback_status\":\"0\",\"callback_msg\":\"received 2 time(s)\""), out);
        assertTrue(out.contains("invsm_callback_log: 3 rows"), out);
    }

    @Test
    void showsTheIssuedNumberAndHidesTheMissingCode() throws Exception {
        // No SEED is needed; the dialog gets code, number and the receivable tip as open
        // parameters.
        String out = HostRunner.runScript("open sim_show_invoice_dialog invoicecode=044031900111 invoiceno=00000901 arFiTip=已确认应收\nshow\n"
                + "open sim_show_invoice_dialog invoiceno=24440000000000000001\nshow\n");
        assertTrue(out.contains("tip: 已确认应收\n> show\nform sim_show_invoice_dialog status=ADDNEW pk=0 changed\n  invoicecode = 044031900111"), out);
        // A 20-digit number opened without a code leaves the code field hidden.
        assertTrue(out.contains("invoiceno = 24440000000000000001\n  hidden: flexinvoicecode"), out);
    }

    @Test
    void showsTheLayoutFileOnceTheTaxCloudMadeIt() throws Exception {
        // 905 is shown by id and then by order number, with a dump after each, then by code and
        // number. 906, which already has a pdf, is shown next, and finally an unknown order
        // number.
        String out = HostRunner.runScript(SEED + "open sim_invoice_show id=905\ndump sim_vatinvoice id,uploadismcstatus,ofdstatus\n"
                + "open sim_invoice_show orderno=ORD-905\ndump sim_vatinvoice id,uploadismcstatus,ofdstatus\n"
                + "open sim_invoice_show invoicecode=044031900444 invoiceno=00000905\nshow\nopen sim_invoice_show id=906\nshow\n"
                + "open sim_invoice_show orderno=NONE\n");
        // first pushed to the tax cloud (shown as a form meanwhile), then its pdf synced, then the pdf shown
        assertTrue(out.contains("shown form sim_vatinvoice_show status=ADDNEW params={id=905}"), out);
        // Position of the first dump of 905: pushed but no layout file yet.
        int pushed = out.indexOf("{\"id\":905,\"uploadismcstatus\":\"1\",\"ofdstatus\":\"0\"}");
        // The later state, with the upload and ofd statuses at "2" and "1", must appear after the
        // first, which proves the status moved forward between the two opens.
        assertTrue(pushed > 0 && out.indexOf("{\"id\":905,\"uploadismcstatus\":\"2\",\"ofdstatus\":\"1\"}") > pushed, out);
        // (?s) lets .* span the newlines of the whole output, and \d+ accepts whatever port the
        // host runs on; the frame uses the seller tax id as path and the order number as id.
        assertTrue(out.matches("(?s).*iframeap: src=http://127.0.0.1:\\d+/index.html\\?userId=Guest&formId=dim_invoice_show"
                + "&path=91440300MA5G000001&id=ORD-905&accountId=imc-host\n.*"), out);
        // A stored pdf is shown through the attachment download path, with its slashes URL-encoded
        // as %2F.
        assertTrue(out.contains("iframeap: src=attachment/download.do?path=invoicefile%2F20240503%2F906.pdf"), out);
        assertTrue(out.contains("error tip: 发票不存在"), out);
    }
}
