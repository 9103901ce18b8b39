/*
 * Tests the red info dialog and edit form: choosing the blue invoice, filling and saving items
 * against the remaining red amount, buyer sheets and rollback. Items are sent as JSON through the
 * custom control's save event, built by save from ITEM.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoEditPluginTest {

    /**
     * Seeds the data, opens the add dialog from the list and clicks the blue invoice field,
     * leaving a selection callback to follow.
     */
    static final String START = "seed redinfo/seed.json\ncontext org=100 user=1\nlist sim_red_info\nitem btn_add\nopen sim_red_info_dialog\n"
            + "click originalinvoiceno\n";
    /**
     * One item's JSON; amount and tax are filled in as raw JSON numbers.
     */
    static final String ITEM = "{\"goodsname\":\"*电子元件*电阻\",\"goodscode\":\"1090510010000000000\",\"amount\":%s,\"tax\":%s,\"taxrate\":0.13}";

    /**
     * Takes amounts and taxes in pairs and needs an even count; an odd count throws
     * ArrayIndexOutOfBoundsException at the last pair. For example, save("200","26","50","6.5")
     * sends two items joined by a comma.
     */
    static String save(String... amountTax) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < amountTax.length; i += 2) {
            items.append(i == 0 ? "" : ",").append(String.format(ITEM, amountTax[i], amountTax[i + 1]));
        }
        return "custom customcontrolap btn_save [" + items + "]\n";
    }

    /** Seller: blue invoice chosen (a fully red-lettered one refused), sheet filled from it, too much refused, saved, then edited. */
    @Test
    void addsFromBlueInvoiceThenEdits() {
        // Blue invoice 201 is chosen and refused, then 200 is chosen. A save of 400 is refused,
        // one of 200 and 50 goes through, and sheet 300 is later edited to 80.
        String out = HostRunner.runScript(START
                + "callback originalinvoiceno [201]\nclick btn_ok\n"
                + "callback originalinvoiceno [200]\nclick btn_ok\n"
                + "open sim_red_info_edit\nshow\nset applyreason 开票有误\n"
                + save("400", "52") + save("200", "26", "50", "6.5")
                + "list sim_red_info select=300\nitem btn_edit\nopen sim_red_info_edit\n" + save("80", "10.4")
                + "dump sim_red_info applicant,billstatus,invoiceamount,totaltax,items.amount\n");
        assertTrue(out.contains("error: KDBizException: 已达到最大可红冲金额\n"), out);
        assertTrue(out.contains("buyername = 远山贸易\n"), out);
        assertTrue(out.contains("amount=-100.00"), out);
        // 400 is refused because only 300.00 remains open for red sheets on this blue invoice.
        assertTrue(out.contains("error: KDBizException: 保存失败，当前剩余可申请红字信息表金额为300.00\n"), out);
        assertTrue(out.contains("{\"id\":300,\"applicant\":\"0\",\"billstatus\":\"D\",\"invoiceamount\":-80,\"totaltax\":-10.4,\"items.amount\":-80}"), out);
        // The new sheet sums both items, -200 and -50 into -250, and 26 and 6.5 into -32.5 tax;
        // items.amount shows the first row.
        assertTrue(out.contains("\"applicant\":\"0\",\"billstatus\":\"D\",\"invoiceamount\":-250,\"totaltax\":-32.5,\"items.amount\":-200}"), out);
    }

    /** A malformed blue code is refused; a buyer's sheet needs no blue invoice but the seller's tax number. */
    @Test
    void buyerSheetWithoutBlueInvoice() {
        // The blue code is altered to a non-numeric one, then the applicant is set to 1. The first
        // save lacks the seller's tax number, and the second follows the buyer tax update.
        String out = HostRunner.runScript(START + "callback originalinvoiceno [200]\nset originalinvoicecode 44002311X0\nclick btn_ok\n"
                + "set applicant 1\nclick btn_ok\nopen sim_red_info_edit\n" + save("100", "13")
                + "custom customcontrolap updateBuyerTaxNo {\"tax\":\"91440300MA5G00009Z\",\"name\":\"星河电子\"}\n" + save("100", "13")
                + "dump sim_red_info applicant,buyertaxno,salertaxno,invoiceamount\n");
        assertTrue(out.contains("error: KDBizException: 原蓝票代码须为10位或12位数字\n"), out);
        assertTrue(out.contains("error: KDBizException: 销方税号不能为空\n"), out);
        // On the buyer's sheet, the number set through updateBuyerTaxNo is stored as the seller's
        // tax number.
        assertTrue(out.contains("\"applicant\":\"1\",\"buyertaxno\":\"91440300MA5G00001X\",\"salertaxno\":\"91440300MA5G00009Z\",\"invoiceamount\":-100}"), out);
    }

    /** Rolling back deletes sheets not on the tax platform; an uploaded one is refused. */
    @Test
    void rollsBackSheetsNotUploaded() {
        // Sheet 303 is tried alone, then 300 and 302. After more data is seeded, sheet 304 is
        // tried.
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\nlist sim_red_info select=303\nitem btn_rollback\nconfirm rollbackori yes\n"
                + "list sim_red_info select=300,302\nitem btn_rollback\nconfirm rollbackori yes\ndump sim_red_info status\n"
                + "seed redinfo/merged.json\nlist sim_red_info select=304\nitem btn_rollback\nconfirm rollbackori yes\ndump sim_red_info status\n");
        assertTrue(out.contains("error: KDBizException: 单据HZ-303已上传或已开具，不能回退\n"), out);
        // 300 and 302 are rolled back and deleted, leaving two rows.
        assertTrue(out.contains("success: 回退成功2条\n> dump sim_red_info status\nsim_red_info: 2 rows\n"), out);
        // 合并处理过的信息表，其单据关联的另一张已上传，不能一起回退
        assertTrue(out.contains("error: KDBizException: 单据HZ-303已上传或已开具，不能回退\n> dump sim_red_info status\nsim_red_info: 3 rows\n"), out);
    }
}
