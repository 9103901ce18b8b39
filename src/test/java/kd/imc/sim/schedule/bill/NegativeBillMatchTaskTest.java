/*
 * Runs the negative-bill-match example script through NegativeBillMatchListPluginTest.runExample
 * and checks only its printed text. One task run is refused because matching by quantity basis is
 * not supported; another reports two matches, one full and one partial. Dumps then show the
 * resulting match bills, the statuses of the source bills and the occupy state of the invoices.
 */
package kd.imc.sim.schedule.bill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest;

class NegativeBillMatchTaskTest {

    @Test
    void mergesNewBillsForARedConfirmationBillAndRematchesAnExistingMatchBill() throws Exception {
        String out = NegativeBillMatchListPluginTest.runExample("negative-bill-match-task.txt");
        assertTrue(out.contains("task data: {\"errMsg\":\"暂不支持按数量基准进行匹配。\",\"success\":false}"), out);
        // The second run's message counts 2 matches, 1 full, 1 partial and 0 zero matches, with
        // success true.
        assertTrue(out.contains("task data: {\"errMsg\":\"共匹配2条，全部匹配1条，部分匹配1条，零匹配0条\",\"success\":true}"), out);
        // FS-004's open row (-60) takes free invoice 901; its other row keeps 903
        assertTrue(out.contains("{\"id\":50,\"billno\":\"FS-004\",\"matchtarget\":\"0\",\"matchstatus\":\"1\",\"matchamount\":-80.00,\"matchinvoicenum\":2"), out);
        // FS-001 + FS-002 merged: the red confirmation bill (-100) covers the first row only
        assertTrue(out.contains("\"billno\":\"FS-001\",\"matchtarget\":\"1\",\"matchstatus\":\"2\",\"matchamount\":-100.00,\"matchinvoicenum\":1"), out);
        // The embedded newline requires FS-001 and FS-002 to appear on consecutive dump lines,
        // both with match status 2.
        assertTrue(out.contains("{\"id\":1,\"billno\":\"FS-001\",\"matchstatus\":\"2\"}\n  {\"id\":2,\"billno\":\"FS-002\",\"matchstatus\":\"2\"}"), out);
        assertTrue(out.contains("{\"id\":4,\"billno\":\"FS-004\",\"matchstatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":701,\"occupystatus\":\"1\"}"), out);
        // The newline ties the two rows together: 901 becomes occupied while 902, dumped directly
        // after it, stays free.
        assertTrue(out.contains("{\"id\":901,\"occupystatus\":\"1\"}\n  {\"id\":902,\"occupystatus\":\"0\"}"), out);
    }
}
