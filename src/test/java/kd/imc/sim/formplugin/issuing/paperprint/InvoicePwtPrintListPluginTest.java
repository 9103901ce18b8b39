/*
 * Runs the paper-print list through a host script three times: both invoices as type '0', then the
 * type '1' goods list for each invoice. It checks the success dialog each print opens and the
 * print flags stored afterwards.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoicePwtPrintListPluginTest {

    @Test
    void printsInvoicesAndGoodsListsButNoListForAnInvoiceWithout() {
        // Invoice 505 is printed as a goods list with printnum 2, and 504, which has no goods
        // list, with printnum 1.
        String out = HostRunner.runScript("seed invalid/seed.json\ncontext org=100 user=1\n"
                + "open sim_invoice_pwt_print keys=[504,505] type='0'\nclick print\n"
                + "open sim_invoice_pwt_print keys=[505] type='1'\nset printnum 2.0\nclick print\n"
                + "open sim_invoice_pwt_print keys=[504] type='1'\nset printnum 1.0\nclick print\ndump sim_vatinvoice invoiceno,printflag\n");
        assertTrue(out.contains("shown form sim_print_success status=ADDNEW params={keys=[504,505], type=0, state=true}"), out);
        assertTrue(out.contains("shown form sim_print_success status=ADDNEW params={keys=[505], type=1, state=true}"), out);
        // For 504 the tip comes first, then a dialog with state=false, defeatNum=1 and the
        // invoice's code and number.
        assertTrue(out.contains("tip: 发票00000104没有销货清单，不能打印清单\nshown form sim_print_success status=ADDNEW params={keys=[504], type=1, "
                + "defeatNum=1, invoicecode=144031900111, invoiceno=00000104, state=false}"), out);
        // The dump lists rows in id order, so 504's row must come directly before 505's.
        assertTrue(out.contains("{\"id\":504,\"invoiceno\":\"00000104\",\"printflag\":\"2\"}\n  {\"id\":505,\"invoiceno\":\"00000105\",\"printflag\":\"1\"}"), out);
    }
}
