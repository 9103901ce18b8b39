package kd.imc.sim.formplugin.bill.matchbill.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest;

class MatchBillRevokeOpPluginTest {

    @Test
    void revokesUnpushedMatchesWholeAndPartlyPushedOnesOnlyForTheirUnpushedRows() throws Exception {
        String out = NegativeBillMatchListPluginTest.runExample("negative-bill-revoke.txt");
        assertTrue(out.contains("{\"id\":4,\"billno\":\"FS-004\",\"matchstatus\":\"0\",\"comprehensivestatus\":\"01\",\"confirmstate\":\"0\"}"), out);
        assertTrue(out.contains("sim_matchbill_relation: 1 rows\n  {\"id\":61,\"sbillid\":3,\"tbillid\":56}"), out);
        assertTrue(out.contains("{\"id\":903,\"occupystatus\":\"0\"}"), out);
        // fully pushed match bill 56 stays; 57 keeps only its pushed row
        assertTrue(out.contains("{\"id\":56,\"billno\":\"FS-003\",\"matchstatus\":\"1\",\"pushdownstatus\":\"2\"}\n"
                + "  {\"id\":57,\"billno\":\"FS-005\",\"matchstatus\":\"2\",\"pushdownstatus\":\"2\",\"matchamount\":-10.00,\"matchtax\":-1.30,"
                + "\"matchinvoicenum\":1,\"sim_original_bill_item.itemmatchstatus\":\"2\"}"), out);
        assertTrue(out.contains("> op sim_original_bill red 3\nerror: operation not found: sim_match_bill.red"), out);
    }
}
