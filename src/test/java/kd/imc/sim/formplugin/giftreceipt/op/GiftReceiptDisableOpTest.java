/*
 * Saves gift receipt 1, then disables it, and checks that the disable step undoes what the save
 * pushed into the bill center rows.
 */
package kd.imc.sim.formplugin.giftreceipt.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class GiftReceiptDisableOpTest {

    @Test
    void disableRestoresBillCenterToUnpushed() {
        // The save must run before the disable so there is a pushed bill center row to restore.
        // The item rows are dumped as a nested entry.
        String out = HostRunner.runScript("seed giftreceipt/save-seed.json\n"
                + "op sim_gift_receipt save 1\n"
                + "op sim_gift_receipt disable 1\n"
                + "dump sim_gift_receipt enable\n"
                + "dump sim_isomerism_bill_data giftbillno,pushstatus,sim_isomerism_item_data\n");
        assertTrue(out.contains("{\"id\":1,\"enable\":\"0\"}"), out);
        // The bill no longer points to a receipt and its push status returns to "0".
        assertTrue(out.contains("\"giftbillno\":\"\",\"pushstatus\":\"0\""), out);
        // Each item row gets row status "-1" and has its unpushed amount, tax and quantity
        // restored. For example, this row has 2.00 units at an average of 100.00, giving 200.00.
        assertTrue(out.contains("\"rowpushstatus\":\"-1\",\"unpushtax\":23.01,\"avg_amount\":200.00,\"unpushamount\":200.00,\"unpushnum\":2.00"), out);
        assertTrue(out.contains("\"rowpushstatus\":\"-1\",\"unpushtax\":11.50,\"avg_amount\":100.00,\"unpushamount\":100.00,\"unpushnum\":1.00"), out);
    }
}
