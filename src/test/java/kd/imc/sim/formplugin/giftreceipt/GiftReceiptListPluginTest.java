/*
 * Runs one host script against the gift receipt list and checks the invoice number link. Receipts
 * 800 and 801 are selected, and the links for row 0, row 1 and billno are each clicked once; only
 * the receipt that carries an invoice may open the invoice form.
 */
package kd.imc.sim.formplugin.giftreceipt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class GiftReceiptListPluginTest {

    @Test
    void invoiceNumberLinkShowsTheReceiptsInvoiceIfThereIsOne() {
        String out = HostRunner.runScript("seed giftreceipt/list-seed.json\n"
                + "list sim_gift_receipt select=800,801\n"
                + "link invoiceno\n"
                + "link invoiceno 1\n"
                + "link billno\n");
        assertTrue(out.contains("> link invoiceno\nshown form sim_vatinvoice status=VIEW pk=901\n"), out);
        // Splitting on "shown form" gives one more piece than there are matches, so this counts
        // the forms opened: exactly one of the three clicks may open a form.
        assertEquals(1, out.split("shown form").length - 1, out);
    }
}
