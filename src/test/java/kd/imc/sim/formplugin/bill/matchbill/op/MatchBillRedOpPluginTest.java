/*
 * Runs the negative-bill-red example. It checks that match bills are red-lettered by invoice kind,
 * that a bill with nothing left to red-letter is refused, and that the push state is written back.
 */
package kd.imc.sim.formplugin.bill.matchbill.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest;

class MatchBillRedOpPluginTest {

    @Test
    void redLettersMatchBillsByInvoiceKindAndWritesTheirPushState() throws Exception {
        String out = NegativeBillMatchListPluginTest.runExample("negative-bill-red.txt");
        // After the confirm is answered yes, NB-04 has no match line left to red-letter.
        assertTrue(out.contains("> confirm red yes\nerror tip: 匹配单NB-04没有可红冲的匹配明细"), out);
        // NB-01 is fully pushed, and so is its match line.
        assertTrue(out.contains("\"billno\":\"NB-01\",\"pushdownstatus\":\"2\",\"sim_original_bill_item.subentryentity.pushstatus\":\"1\""), out);
        assertTrue(out.contains("\"confirmstatus\":\"01\",\"source\":\"10\",\"originalinvoiceno\":\"26000000000000000001\",\"totalamount\":-45.20}"), out);
        assertTrue(out.contains(",\"originalinvoiceno\":\"00000001\",\"invoiceamount\":-50.00,\"totalamount\":-56.50}"), out);
        // NB-01's red invoice issued at once, NB-02's left to issue
        assertTrue(out.contains("\"issuetype\":\"1\",\"issuestatus\":\"0\",\"invoiceno\":\"26000000000000000002\""), out);
        // A red invoice of type 026 against blue invoice 00000001, for -18.08, has issue status 3.
        assertTrue(out.contains(",\"invoicetype\":\"026\",\"issuetype\":\"1\",\"issuestatus\":\"3\",\"originalinvoiceno\":\"00000001\",\"totalamount\":-18.08}"), out);
        // Red info row 3 is linked through a relation whose target table is sim_red_info.
        assertTrue(out.contains(",\"sbillid\":3,\"ttable\":\"sim_red_info\"}"), out);
        // All four match bills remain after red-lettering.
        assertTrue(out.contains("sim_match_bill: 4 rows\n") && out.contains(",\"billno\":\"NB-01\",\"pushdownstatus\":\"2\"}"), out);
    }
}
