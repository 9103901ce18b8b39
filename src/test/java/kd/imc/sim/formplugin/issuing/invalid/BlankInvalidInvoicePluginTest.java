/*
 * Blank-voids invoices from the head of a device roll through the dialog. It checks the limit
 * against the roll's remaining count, the success page, the reopened dialog's roll state and the
 * voided rows.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class BlankInvalidInvoicePluginTest {

    @Test
    void blankVoidsTheNextInvoicesOfTheDeviceRollButNotMoreThanItHolds() {
        // 60 exceeds what the roll holds and is refused; 2 is accepted. The foreachData call
        // completes the voiding before the success page and the dialog are reopened.
        String out = HostRunner.runScript("seed invalid/seed.json\ncontext org=100 user=1\nopen sim_blank_invalid_dialog\n"
                + "set invalidcount 60\nclick btnok\nset invalidcount 2\nclick btnok\ncustom customcontrolap foreachData\n"
                + "open sim_blank_invalid_success\nshow\nopen sim_blank_invalid_dialog\nshow\n"
                + "dump sim_vatinvoice invoiceno,invoicestatus,abolishtype,jqbh\n");
        assertTrue(out.contains("error tip: 作废份数不能大于发票剩余份数"), out);
        // The success page reports the code and the first and last voided numbers.
        assertTrue(out.contains("title = 本次共空白作废2张发票\n  invoicecode = 发票代码：002863685359\n"
                + "  invoiceno = 作废起始号码：00000001\n  invoiceendno = 作废终止号码：00000002"), out);
        // the roll now starts after the two voided blanks
        assertTrue(out.contains("invoicecount = 48\n  fpdm = 002863685359\n  startno = 00000003"), out);
        // Each voided blank is stored as an invoice with status "6", abolish type "1" and the
        // device number.
        assertTrue(out.contains("\"invoiceno\":\"00000001\",\"invoicestatus\":\"6\",\"abolishtype\":\"1\",\"jqbh\":\"499000000001\"}\n"
                + "  {\"id\":"), out);
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"invoicestatus\":\"6\",\"abolishtype\":\"1\",\"jqbh\":\"499000000001\"}"), out);
    }
}
