/*
 * Saves bill 900 as a traveler transport bill with traveler rows and checks the save rules for its
 * items and travelers.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBillAllInvoicesPluginTest {

    @Test
    void entersTravelerInformationOfAnAllElectronicBill() {
        String out = HostRunner.runScript(InvoiceOriginalFormPluginTest.OPEN
                + "set buyeremail a@b.cn\nset specialtype E09\nrow add travelers\nset traveler 张三 0\nset travelercardtype 201 0\n"
                + "do save\nrow select sim_original_bill_item 1\nitem delrow\ndo save\nrow select travelers 0\nset travelercardno 110101199001011234 0\n"
                + "set traveldate 2024-05-01 0\nset travelertransporttype 1 0\nset travelerstartplace 北京 0\nset travelerendplace 深圳 0\n"
                + "do save\ndump sim_original_bill specialtype,totalamount,itemcount,travelers.traveler,travelers.travelerendplace\n");
        // The form opens with three plug-ins.
        assertTrue(out.contains("with 3 plug-ins"), out);
        // Traveler transport allows only one item line, so the first save fails until row 1 is
        // deleted.
        assertTrue(out.contains("save: not done: 单据KP-001：旅客运输只支持一行商品明细"), out);
        // The traveler row needs a card number before the bill can be saved.
        assertTrue(out.contains("save: not done: 出行人明细第1行出行人证件号码不能为空"), out);
        assertTrue(out.contains("save: done ids=[900]"), out);
        // Once both problems are fixed, the bill saves with one line, a total of 113.00 and the
        // traveler row.
        assertTrue(out.contains("{\"id\":900,\"specialtype\":\"E09\",\"totalamount\":113.00,\"itemcount\":1,"
                + "\"travelers.traveler\":\"张三\",\"travelers.travelerendplace\":\"深圳\"}"), out);
    }
}
