/*
 * Edits bill 900 on the original bill form. It checks line arithmetic, the tax tolerance, discount
 * lines, header totals, hidden fields, red bills and the difference levy switch. OPEN seeds the
 * data, sets the context and opens the bill, and OriginalBillAllInvoicesPluginTest uses it too.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceOriginalFormPluginTest {

    static final String OPEN = "seed src/test/resources/originalbill/seed.json\ncontext org=100 user=1\nopen sim_original_bill pk=900\n";

    @Test
    void editsItemsAmountsAndBuyer() {
        String out = HostRunner.runScript(OPEN
                + "custom epnamequery chooseTitle\ncallback close_call_back_buyer_name [800]\n"
                + "set num 20 0\nset taxrate 0.06 0\nset tax 5.00 1\nset tax 6.01 1\n"
                + "item addrow\nrow select sim_original_bill_item 2\nf7 goodsid @bdm_goods_info:600 2\nset num 3 2\nset taxunitprice 2.26 2\n"
                + "item newdiscountrow\nset amount -10.00 3\nset amount -1.00 3\nset specialtype E09\nshow\n");
        // Row 0 at 6% has 213.21 untaxed, which comes to 226.00 with tax.
        assertTrue(out.contains("\"taxrate\":\"0.06\",\"amount\":213.21,"), out);
        // A tax of 5.00 on row 1 is 1.00 away from the computed 6.00, so it is refused. A tax of
        // 6.01 is within 0.01 and is kept.
        assertTrue(out.contains("tip: 税额与按税率计算的税额6.00相差不能超过0.01"), out);
        // Row 1 then holds 106.00 - 6.01 = 99.99 untaxed.
        assertTrue(out.contains("\"amount\":99.99,") && out.contains("tax[1] = 6.01"), out);
        // Goods 600 brings rate 0.13 and policy logo 0 to the new row.
        assertTrue(out.contains("\"taxrate\":\"0.13\",\"policylogo\":\"0\""), out);
        // -10.00 is more than the discounted line allows and is refused, so -1.00 is set instead.
        assertTrue(out.contains("tip: 折扣行金额须为负数，且不能超过被折扣行金额\n> set amount -1.00 3"), out);
        // The discount row has no quantity or prices, and -1.00 at 13% gives tax -0.13.
        assertTrue(out.contains("\"rowtype\":\"1\",\"num\":0,\"unitprice\":0,\"taxunitprice\":0,\"amount\":-1.00,\"tax\":-0.13,\"taxamount\":-1.13"), out);
        // Untaxed total: 213.21 + 99.99 + 6.00 - 1.00 = 318.20. Tax-inclusive total: 226.00 +
        // 106.00 + 6.78 - 1.13 = 337.65, where 6.78 is 3 × 2.26.
        assertTrue(out.contains("invoiceamount = 318.20\n") && out.contains("totalamount = 337.65\n"), out);
        assertTrue(out.contains("hidden: terminalno, redinfo, buyername, estateid"), out);
        assertTrue(!out.contains("travelerflex"), out);
    }

    @Test
    void redBillAndTaxationStyleChange() {
        String out = HostRunner.runScript(OPEN + "set taxationstyle 2\nconfirm ZSFS_DIFFERENCE_LEVY cancel\n"
                + "set billproperties -1\nshow\nset taxationstyle 2\nconfirm ZSFS_DIFFERENCE_LEVY yes\nshow\n");
        // Cancelling the difference levy confirm sets nothing, and the script moves straight on.
        assertTrue(out.contains("> confirm ZSFS_DIFFERENCE_LEVY cancel\n> set billproperties -1"), out);
        // Making the bill red turns its 219.00 total negative.
        assertTrue(out.contains("totalamount = -219.00\n"), out);
        // Accepting difference levy clears all item rows, and the total becomes 0.
        assertTrue(out.contains("taxationstyle = 2\n") && out.contains("totalamount = 0\n") && out.contains("sim_original_bill_item: 0 rows\n"), out);
    }

    @Test
    void newRedBillTakesItsConfirmationBillRows() throws Exception {
        String out = runExample("original-bill-red.txt");
        // A red confirmation bill that has already been issued red cannot be taken.
        assertTrue(out.contains("error: KDBizException: 红字确认单44031900000000000742已开具红票24442000000000000902"), out);
        assertTrue(out.contains("infocode = 44031900000000000741\n") && out.contains("totalamount = -339.00\n"), out);
        // The new red bill takes its rows, with negative amounts, from confirmation bill 741.
        assertTrue(out.contains("sim_original_bill_item: 2 rows\n    0 {\"seq\":1,\"amount\":-100.00,"), out);
    }
}
