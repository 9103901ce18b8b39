/*
 * Runs the relate example. Chosen or typed invoices are linked to bills, their amounts are shared
 * out over the bill lines and the bills are ended. Undoing a batch asks once for all of its bills.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class OriginalBillAddRelateInvoicesPluginTest {

    @Test
    void relatesChosenOrTypedInvoicesAndEndsTheBills() throws Exception {
        String out = runExample("original-bill-relate.txt");
        // The batch total is 400.00 + 52.00 = 452.00.
        assertTrue(out.contains("billtips: text=本批次单据不含税金额合计：400.00元，税额合计：52.00元，价税合计：452.00元"), out);
        assertTrue(out.contains("sim_bill_add_invoice: 4 rows"), out);
        // the two invoices (400 + 52) are shared out over the bills' lines in order, each line up to its own amount
        assertTrue(out.contains("\"billno\":\"RB-001\",\"validstate\":\"2\",\"invoiceno\":\"00000902,00000901\",\"invoicedamount\":300.00,\"invoicedtax\":39.00"), out);
        // RB-002 gets the remaining 100.00 and 13.00 after RB-001's 300.00 and 39.00.
        assertTrue(out.contains("\"billno\":\"RB-002\",\"validstate\":\"2\",\"invoiceno\":\"00000902,00000901\",\"invoicedamount\":100.00,\"invoicedtax\":13.00"), out);
        // A typed invoice number must be exactly 8 digits.
        assertTrue(out.contains("tip: 发票号码只允许输入8位数字"), out);
        // RB-003 takes invoice 00000903, leaving nothing uninvoiced.
        assertTrue(out.contains("{\"id\":3,\"billno\":\"RB-003\",\"validstate\":\"2\",\"invoiceno\":\"00000903\",\"surplusamount\":0.00}"), out);
        // Cancelling a batch with several bills asks once, listing four row ids.
        assertTrue(out.matches("(?s).*title=本批次回填包含多个单据，是否全部取消回填？, listdata=\\[\\d+, \\d+, \\d+, \\d+\\].*"), out);
    }
}
