/*
 * Runs two example scripts on the negative bill match detail and the red confirmation bill
 * chooser, then checks their messages and the match states that were saved.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BillMatchDetailPluginTest {

    @Test
    void choosesABlueItemByHandThenMatchesAgainFromTheList() throws Exception {
        // The script picks a blue item by hand and then matches again from the list.
        String out = NegativeBillMatchListPluginTest.runExample("negative-bill-match-detail.txt");
        // A line that is fully matched cannot get a new row.
        assertTrue(out.contains("tip: 匹配成功的明细不能增行。"), out);
        assertTrue(out.contains("itemremainredamount\":200.00"), out);
        // A red confirmation bill whose lines differ in tax rate or amount from the unmatched
        // lines is refused.
        assertTrue(out.contains("error: KDBizException: 红字确认单44031900000000000701的明细与匹配单未匹配的明细对不上（税率、金额）"), out);
        // Bill 50's line is matched to blue item 9021 for 60.00.
        assertTrue(out.contains("{\"id\":50,\"matchstatus\":\"1\",\"sim_original_bill_item.itemmatchstatus\":\"1\","
                + "\"sim_original_bill_item.subentryentity.oriitemid\":9021,\"sim_original_bill_item.subentryentity.oriitemamount\":60.00}"), out);
        assertTrue(out.contains("> item trackup\nshown form sim_original_bill_negativ"), out);
        assertTrue(out.contains("success: 共匹配1条，全部匹配1条，部分匹配0条，零匹配0条"), out);
        assertTrue(out.contains("{\"id\":4,\"billno\":\"FS-004\",\"matchstatus\":\"1\"}"), out);
    }

    @Test
    void countsTheHeldAndTheChosenRedConfirmationBills() throws Exception {
        String out = NegativeBillMatchListPluginTest.runExample("negative-bill-choose.txt");
        // A confirmation bill with a different buyer tax number is refused.
        assertTrue(out.contains("error: KDBizException: 红字确认单44031900000000000701的购方税号与匹配单不一致"), out);
        // The held and chosen bills give match 80 a total of -150.00 over two invoices.
        assertTrue(out.contains("{\"id\":80,\"matchstatus\":\"1\",\"matchamount\":-150.00,\"matchinvoicenum\":2,"), out);
    }
}
