package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The specify dialog with the red confirmation bill chooser (RedConfirmCheckPlugin) and the red-letter reason dialog (MatchConfigChoosePlugin). */
public class InvoiceSpecifyWorkbenchPluginTest {

    @Test
    void specifiesBlueInvoiceAndRedConfirmBillAndChoosesRedReason() throws Exception {
        String out = runExample("original-bill-specify.txt");
        // the chooser lists the buyer's confirmed, uploaded bills not yet occupied (702 is occupied)
        assertTrue(out.contains("form sim_redconfirmbill_choose status=ADDNEW pk=0\n  billlistap: rows [701]"), out);
        assertTrue(out.contains("\"blueinvoiceno\":\"00000901\""), out);
        assertTrue(out.contains("第[1]行，指定蓝票与红冲原因不能为空"), out);
        assertTrue(out.contains("returned: [sim_match_bill#31, sim_match_bill#32]"), out);
        assertTrue(out.contains("{\"id\":901,\"invoiceno\":\"00000901\",\"occupystatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":701,\"number\":\"44031900000000000701\",\"occupystatus\":\"1\"}"), out);
        assertTrue(out.contains("error tip: 红冲原因不能为空"), out);
        assertTrue(out.contains("returned: {\"redReasonEmptySet\":[31,32],\"redReason\":\"01\"}"), out);
    }
}
