/*
 * Drives the invoice specify dialog through scripted host sessions and checks the printed
 * transcript. It covers choosing a red confirm bill for a match-bill row, undoing that choice, and
 * keeping the count of each row apart. The first test replays a stored script through a helper
 * shared with another test class. The other two build their scripts inline, seeding data and
 * setting the organisation and user context before any form opens.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/** The specify dialog with the red confirmation bill chooser (RedConfirmCheckPlugin) and the red-letter reason dialog (MatchConfigChoosePlugin). */
public class InvoiceSpecifyWorkbenchPluginTest {

    @Test
    void specifiesBlueInvoiceAndRedConfirmBillAndChoosesRedReason() throws Exception {
        // The whole session comes from the example script, so each assertion below checks one step
        // of its transcript.
        String out = runExample("original-bill-specify.txt");
        // the chooser lists the buyer's confirmed, uploaded bills not yet occupied (702 is occupied)
        assertTrue(out.contains("form sim_redconfirmbill_choose status=ADDNEW pk=0\n  billlistap: rows [701]"), out);
        assertTrue(out.contains("\"blueinvoiceno\":\"00000901\""), out);
        // The row-1 message says the specified blue invoice and the red reason must not be empty.
        assertTrue(out.contains("第[1]行，指定蓝票与红冲原因不能为空"), out);
        // Both match bills, 31 and 32, come back to the caller.
        assertTrue(out.contains("returned: [sim_match_bill#31, sim_match_bill#32]"), out);
        // After confirming, blue invoice 901 and, on the next line, confirm bill 701 are both
        // marked occupied with status "1".
        assertTrue(out.contains("{\"id\":901,\"invoiceno\":\"00000901\",\"occupystatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":701,\"number\":\"44031900000000000701\",\"occupystatus\":\"1\"}"), out);
        // The empty red reason is refused first; the following return lists both rows in
        // redReasonEmptySet with the chosen reason "01".
        assertTrue(out.contains("error tip: 红冲原因不能为空"), out);
        assertTrue(out.contains("returned: {\"redReasonEmptySet\":[31,32],\"redReason\":\"01\"}"), out);
    }

    @Test
    void removesThePreselectedRedConfirmBill() {
        // The open command carries a single match bill row (id 31, apply amount -100.00, tax
        // -13.00). Row 0 preselects confirm bill 701, which is then removed from the chooser's
        // selected list before confirming.
        String out = HostRunner.runScript("seed examples/original-bill-specify-seed.json\ncontext org=100 user=1\n"
                + "open sim_invoice_specify orgid=100 data=[{\"id\":\"31\",\"billno\":\"FS-1\",\"buyername\":\"广州客户\","
                + "\"buyertaxno\":\"91440101MA5G000009\",\"salertaxno\":\"91440300MA5G000001\",\"applyamount\":\"-100.00\","
                + "\"applytax\":\"-13.00\",\"invoicetype\":\"10xdp\"}]\n"
                + "row select entryentity 0\nset matchtype 1 0\nset infocode 44031900000000000701 0\nclick infocode\n"
                + "open sim_redconfirmbill_choose\nremove f7selectedlistap 44031900000000000701\nclick confirm\nshow\n");
        // Removing the only selection clears the blue invoice number and the red reason as well as
        // infocode, while matchtype stays 1.
        assertTrue(out.contains("\"matchtype\":1,\"blueinvoiceno\":\"\",\"redreason\":\"\",\"infocode\":\"\"}"), out);
    }

    @Test
    void countsTheRedConfirmBillsOfEachRowApart() {
        // These three chooser steps repeat after each row's infocode is set, so every row confirms
        // its own bill.
        String choose = "click infocode\nopen sim_redconfirmbill_choose\nclick confirm\n";
        String out = HostRunner.runScript("seed workbench/seed.json\nseed workbench/specify-seed.json\ncontext org=100 user=1\n"
                + "open sim_alle_bill_process pks=911,912\nitem nextstep\ncustom customcontrolap process/positive/nextStep\n"
                + "custom customcontrolap process/negative/invSpecify\nopen sim_invoice_specify\n"
                + "row select entryentity 0\nset matchtype 1 0\nset infocode 44031900000000000721 0\n" + choose
                + "row select entryentity 1\nset matchtype 1 1\nset infocode 44031900000000000722 1\n" + choose
                + "click btn_ok\ndump sim_match_bill billno,matchinvoicenum\n");
        // Each bill counts one matched invoice, not two: bill 911 got confirm bill 721 and bill
        // 912 got 722.
        assertTrue(out.contains("{\"id\":911,\"billno\":\"QD-002\",\"matchinvoicenum\":1}\n  {\"id\":912,\"billno\":\"QD-003\",\"matchinvoicenum\":1}"), out);
    }
}
