/*
 * Walks the red-invoice path end to end through scripted UI steps. FailAutoIssueTask issues a blue
 * invoice, a seller's red-info sheet is added from that invoice's number, filled and submitted,
 * and the red invoice is then issued from the sheet's list row. The checks read the transcript for
 * the refusal of a sheet that is not approved, the sheet's status and red invoice number, and the
 * blue and red invoice amounts.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoOpenInvoicePluginTest {

    /**
     * A blue invoice issued through the server gets a seller's sheet, submitted (uploaded) from its edit page; the red invoice
     * is issued from the sheet; a sheet not approved is refused.
     */
    @Test
    void issuesTheRedInvoiceOfAnApprovedSheet() {
        // The callback picks invoice 202 as the original, and the custom control submits one line
        // of 5 units at 20: amount 100, tax 13 at rate 0.13. Before issuing, the script selects
        // row index 4 of billlistap and relies on the seed's ordering of sheets.
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\ntask FailAutoIssueTask\n"
                + "list sim_red_info\nitem btn_add\nopen sim_red_info_dialog\nclick originalinvoiceno\ncallback originalinvoiceno [202]\nclick btn_ok\n"
                + "open sim_red_info_edit\nset applyreason 开票有误\ncustom customcontrolap btn_submit [{\"goodsname\":\"*电子元件*电阻\","
                + "\"goodscode\":\"1090510010000000000\",\"num\":5,\"unitprice\":20,\"amount\":100,\"tax\":13,\"taxrate\":0.13}]\n"
                + "list sim_red_info select=300\nitem btn_openinvoice\n"
                + "list sim_red_info\nrow select billlistap 4\nitem btn_openinvoice\nopen sim_red_info_openinvoice\nitem btn_openinvoice\n"
                + "dump sim_red_info status,invoiceno\ndump sim_vatinvoice issuetype,invoicestatus,invoiceamount,remainredamount,remark\n");
        assertTrue(out.contains("error: KDBizException: 红字信息表49900000000120240601000001不是审核通过未开具的状态，不能开具\n"), out);
        assertTrue(out.contains("\"status\":\"4\",\"invoiceno\":\"00000002\"}"), out);
        // Worked numbers: blue invoice 202 of amount 200.00 has a line of 100 reddened, so
        // remainredamount is 200 − 100 = 100.00, and the blue invoice keeps issuetype "0".
        assertTrue(out.contains("{\"id\":202,\"issuetype\":\"0\",\"invoicestatus\":\"2\",\"invoiceamount\":200.00,\"remainredamount\":100.00}"), out);
        // The red invoice stores issuetype as the number 1, not a string. Its amount is the
        // negated sheet amount −100, and its remark joins a fixed prefix, the 16-digit sheet code
        // and the apply reason entered earlier.
        assertTrue(out.matches("(?s).*\"issuetype\":1,\"invoicestatus\":\"0\",\"invoiceamount\":-100,\"remark\":\"开具红字增值税专用发票信息表编号\\d{16}开票有误\"}.*"), out);
    }

    /** A sheet of two rows with quantities, added from the red-letter list for a blue invoice issued on the device, is filled and issued. */
    @Test
    void issuesASheetOfTwoRowsWithQuantities() {
        // select=205 preselects the blue invoice in the red-invoice tree, so the dialog is
        // confirmed without picking an original. Unlike the first test, the lines are entered with
        // negative quantities and amounts.
        String out = HostRunner.runScript("seed redinfo/seed.json\nseed redinfo/two-rows.json\ncontext org=100 user=1\ntask FailAutoIssueTask\n"
                + "list sim_red_invoice_tree select=205\nitem fulldashed\nopen sim_red_info_dialog\nclick btn_ok\nopen sim_red_info_edit\n"
                + "set applyreason 开票有误\ncustom customcontrolap btn_submit [{\"goodsname\":\"*电子元件*电阻\",\"goodscode\":\"1090510010000000000\","
                + "\"num\":-5,\"unitprice\":20,\"amount\":-100,\"tax\":-13,\"taxrate\":0.13},{\"goodsname\":\"*电子元件*电容\","
                + "\"goodscode\":\"1090510010000000000\",\"num\":-2,\"unitprice\":25,\"amount\":-50,\"tax\":-6.5,\"taxrate\":0.13}]\n"
                + "list sim_red_info\nrow select billlistap 4\nitem btn_openinvoice\nopen sim_red_info_openinvoice\nshow\nitem btn_openinvoice\n"
                + "dump sim_red_info status,invoiceno\ndump sim_vatinvoice invoiceno,issuetype,invoicestatus,invoiceamount,totaltax,remainredamount\n");
        // The transcript shows the original number and the org that the dialog carried into the
        // sheet form.
        assertTrue(out.contains("originalinvoiceno=00000002, org=100"), out);
        assertTrue(out.contains("\"num\":-5,\"goodsname\":\"*电子元件*电阻\"") && out.contains("\"num\":-2,\"goodsname\":\"*电子元件*电容\""), out);
        assertTrue(out.contains("\"status\":\"4\",\"invoiceno\":\"00000003\"}"), out);
        // Worked numbers: lines of −100 and −50 make a red invoice of −150 with tax −13 + −6.5 =
        // −19.5, so the blue invoice of 300.0 keeps a remainredamount of 150.0.
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"issuetype\":\"0\",\"invoicestatus\":\"2\",\"invoiceamount\":300.0,\"totaltax\":39.0,\"remainredamount\":150.0}"), out);
        assertTrue(out.contains("\"invoiceno\":\"00000003\",\"issuetype\":1,\"invoicestatus\":\"0\",\"invoiceamount\":-150,\"totaltax\":-19.5}"), out);
    }
}
