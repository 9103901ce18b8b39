package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoicePluginTest {

    @Test
    void callsBackOnlyIssuedInvoicesToTheirBills() throws Exception {
        String out = HostRunner.runScript(SEED + "open sim_vatinvoice pk=902\nitem callback\ndump sim_original_bill\n"
                + "open sim_vatinvoice pk=901\nitem callback\ndump sim_original_bill\n");
        assertTrue(out.contains("{\"comprehensivestatus\":\"30\",\"id\":80,\"billno\":\"KP-80\"}"), out);
        assertTrue(out.contains("{\"comprehensivestatus\":\"31\",\"id\":80,\"billno\":\"KP-80\",\"invoicecode\":\"044031900111\",\"invoiceno\":\"00000901\""), out);
    }

    @Test
    void showsTheIssuedNumberAndHidesTheMissingCode() throws Exception {
        String out = HostRunner.runScript("open sim_show_invoice_dialog invoicecode=044031900111 invoiceno=00000901 arFiTip=已确认应收\nshow\n"
                + "open sim_show_invoice_dialog invoiceno=24440000000000000001\nshow\n");
        assertTrue(out.contains("tip: 已确认应收\n> show\nform sim_show_invoice_dialog status=ADDNEW pk=0 changed\n  invoicecode = 044031900111"), out);
        assertTrue(out.contains("invoiceno = 24440000000000000001\n  hidden: flexinvoicecode"), out);
    }
}
