/*
 * Drives the gift receipt form opened from a bill-center record: it fills the receipt,
 * recalculates item rows, adds a discount row and saves. The other tests cover expiry, voiding,
 * refused values, copying and print preview. OPEN loads the form seed and passes billcenterId,
 * which fills the header and two item rows.
 */
package kd.imc.sim.formplugin.giftreceipt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class GiftReceiptFormPluginTest {

    /**
     * billcenterId=500 makes the form load that record into the new receipt.
     */
    private static final String OPEN = "seed giftreceipt/form-seed.json\n"
            + "open sim_gift_receipt billcenterId=500\n";

    @Test
    void fillsReceiptFromBillCenterRecalculatesAddsDiscountAndSaves() {
        // Row 0's quantity becomes 3, a discount row is added as row 2, and its amount is set to
        // −5.00 before saving.
        String out = HostRunner.runScript(OPEN
                + "set num 3 0\n"
                + "do newdiscount\n"
                + "set taxamount -5.00 2\n"
                + "set availableinvoicetype 026\n"
                + "do save\n"
                + "dump sim_gift_receipt billcenterbillno,drawer,salertaxno,saleraddr,jqbh,account,items.goodsname\n"
                + "show\n");
        assertTrue(out.contains(",\"billcenterbillno\":\"ZD20240501\",\"drawer\":\"张开票\",\"salertaxno\":\"91440300MA5G000001\","
                + "\"saleraddr\":\"深圳南山 0755-1234\",\"jqbh\":\"499000000002\",\"account\":\"13800000002\",\"items.goodsname\":\"矿泉水\"}"), out);
        // The back-reference checks that the form reopens in EDIT on the same id the save
        // returned.
        assertTrue(out.matches("(?s).*save: done ids=\\[(\\d+)].*form sim_gift_receipt status=EDIT pk=\\1\n.*"), out);
        assertTrue(out.contains("  items: 3 rows selected [2]"), out);
        assertTrue(out.contains("\"goodsid\":\"bdm_goods_info#600\",\"goodscode\":\"1030307020000000000\",\"goodsname\":\"矿泉水\""), out);
        // 3 × 10 = 30.00 inclusive at 13 % gives 30 × 0.13 / 1.13 = 3.45 tax.
        assertTrue(out.contains("\"num\":3,\"taxunitprice\":10,\"taxamount\":30.00,\"taxrate\":\"0.13\",\"tax\":3.45"), out);
        assertTrue(out.contains("\"goodsname\":\"面包\",\"rowtype\":\"0\",\"specification\":\"\",\"unit\":\"个\",\"num\":3.0,\"taxunitprice\":5.00,\"taxamount\":15.00"), out);
        // The discount row takes the goods name, code and 6 % rate of the row above it; −5.00
        // gives −5 × 0.06 / 1.06 = −0.28 tax.
        assertTrue(out.contains("{\"seq\":3,\"rowtype\":\"1\",\"goodsname\":\"面包\",\"goodscode\":\"1030201010000000000\",\"taxrate\":\"0.06\",\"taxamount\":-5.00,\"tax\":-0.28"), out);
        assertTrue(out.contains("combo jqbh: [499000000001=一号税控盘, 499000000002=二号税控盘]"), out);
    }

    @Test
    void newReceiptIsValidUntilItsExpiryAndItsVoidedBillGivesAReceiptAgain() {
        String out = HostRunner.runScript(OPEN + "set availableinvoicetype 026\ndo save\n"
                + "dump sim_gift_receipt receiptstate,expiringdate\ndump sim_isomerism_bill_data giftstatus\n"
                + "do disable\nopen sim_gift_receipt billcenterId=500\nshow\n");
        // With no validdate set, the receipt expires 30 days from today at midnight.
        assertTrue(out.contains("\"receiptstate\":\"1\",\"expiringdate\":\"" + java.time.LocalDate.now().plusDays(30) + " 00:00:00\"}"), out);
        // Saving marks the bill-center record as having given a receipt.
        assertTrue(out.contains("{\"id\":500,\"giftstatus\":\"1\"}"), out);
        // After disable, reopening from the same record gives a fresh receipt with two item rows.
        assertTrue(out.contains("disable: done ids=") && out.contains("  items: 2 rows\n"), out);
    }

    @Test
    void negativePriceIsRefusedAndOldValueComesBack() {
        String out = HostRunner.runScript(OPEN + "set taxunitprice -5 0\n");
        // The refused price rolls back to 10.
        assertTrue(out.contains("tip: 商品行单价数量不能小于0\n"), out);
        assertTrue(out.contains("taxunitprice[0] = 10\n"), out);
    }

    @Test
    void discountRowCannotExceedTheGoodsRow() {
        String out = HostRunner.runScript(OPEN + "do newdiscount\nset taxamount -50.00 2\n");
        // −50.00 is more than the 15.00 of the goods row, so the value is cleared.
        assertTrue(out.contains("tip: 折扣行金额不能大于商品行\n"), out);
        assertTrue(out.contains("taxamount[2] = null\n"), out);
    }

    @Test
    void refusesDiscountWithoutGoodsRowAndChineseSerialNumber() {
        String out = HostRunner.runScript("open sim_gift_receipt\n"
                + "do newdiscount\n"
                + "set billno 小票001\n"
                + "do save\n");
        assertTrue(out.contains("newdiscount: not done\ntip: 没有商品行，请先添加商品行再添加折扣行\n"), out);
        // A bill number containing Chinese characters is refused on save.
        assertTrue(out.contains("error: KDBizException: 小票流水号存在非法的中文或特殊字符"), out);
    }

    /** A stored receipt copied becomes a new one expiring its valid days from now. */
    @Test
    void copyGetsAnExpiryDateFromItsValidDays() {
        String out = HostRunner.runScript(OPEN + "set availableinvoicetype 026\nset validdate 10\ndo save\ndo copy\ndo save\n"
                + "dump sim_gift_receipt validdate,expiringdate\n");
        assertTrue(out.contains("copy: done\n"), out);
        // The copy's expiry is worked out again from its 10 valid days.
        assertTrue(out.contains("\"validdate\":10,\"expiringdate\":\"" + java.time.LocalDate.now().plusDays(10) + " "), out);
    }

    /** Print preview saves a new receipt first; the save's refusal is shown. */
    @Test
    void printPreviewShowsWhyTheSaveWasRefused() {
        String out = HostRunner.runScript(OPEN + "do printpreview\nset availableinvoicetype 026\ndo printpreview\n");
        // The first preview fails because availableinvoicetype is empty, and the save's message is
        // shown.
        assertTrue(out.contains("printpreview: not done\noperation save not done: 可选票种不能为空\n"), out);
        assertTrue(out.contains("printpreview: done"), out);
    }
}
