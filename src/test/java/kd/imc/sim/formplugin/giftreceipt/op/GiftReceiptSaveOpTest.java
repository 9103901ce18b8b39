/*
 * Saves a valid receipt and an invalid one in one operation. It checks that the invalid one
 * collects every validation message while the valid one is saved, and that the valid save pushes
 * the linked bill center data.
 */
package kd.imc.sim.formplugin.giftreceipt.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class GiftReceiptSaveOpTest {

    @Test
    void savesValidReceiptAndPushesBillCenterButLeavesReceiptWithErrors() {
        String out = HostRunner.runScript("seed giftreceipt/save-seed.json\n"
                + "op sim_gift_receipt save 1,2\n"
                + "dump sim_gift_receipt billno,billstatus,totalamount,totaltax\n"
                + "dump sim_isomerism_bill_data giftbillno,pushstatus,sim_isomerism_item_data.unpushamount\n");
        // All three messages for receipt 2 appear in one run, so validation reports every rule it
        // breaks: the amount limit, the device number and the discount row order.
        assertTrue(out.contains("error 2: 超过小票码限额，小票码限额为[500.00]"), out);
        assertTrue(out.contains("error 2: 发票种类非数电，设备编号不能为空"), out);
        assertTrue(out.contains("error 2: 第1行明细折扣行上一行不能为折扣行"), out);
        // Only id 1 completes, which is why the operation as a whole reports failure.
        assertTrue(out.contains("failed, done for [1]"), out);
        assertTrue(out.contains("{\"id\":1,\"billno\":\"GR-001\",\"billstatus\":\"C\",\"totalamount\":280.00,\"totaltax\":32.21}"), out);
        // Receipt 2 keeps status "A" and its totals are not written, unlike receipt 1 above with
        // status "C".
        assertTrue(out.contains("{\"id\":2,\"billno\":\"GR-002\",\"billstatus\":\"A\"}"), out);
        // Pushing receipt 1 sets the bill's receipt number and push status "1" and leaves nothing
        // unpushed on its item.
        assertTrue(out.contains("{\"id\":10,\"giftbillno\":\"GR-001\",\"pushstatus\":\"1\",\"sim_isomerism_item_data.unpushamount\":0}"), out);
    }
}
