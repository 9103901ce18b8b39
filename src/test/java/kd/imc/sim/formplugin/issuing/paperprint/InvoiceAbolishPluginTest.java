/*
 * Voids invoices issued on a component device and syncs them back from the device. Each script
 * uses the outside seed and either runs FailAutoIssueTask or issues an invoice on the page. The
 * invoice is voided from the valid list through the preview dialog, and two foreachData calls
 * complete the voiding. Where a record is deleted, the sync must restore it with its status and
 * lines.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceAbolishPluginTest {

    @Test
    void componentDeviceVoidsAndSyncsTheInvoicesIssuedOnIt() {
        // Row 2 of the valid list is voided, then 912 is deleted. Device 661500000009 is synced
        // first, then RPA with synctype 1.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=1\ntask FailAutoIssueTask\n"
                + "list sim_invoice_valid_list\nrow select billlistap 2\nitem inv_abolish\nopen sim_inv_prev_abolish\nset reason 开票有误 0\n"
                + "click doabolish\ncustom epnamequery foreachData 1\ncustom epnamequery foreachData\nop sim_vatinvoice delete 912\n"
                + "open sim_invoice_sync\nset synctype 2\nset equipmentno 661500000009\nclick confirm_sync\nset synctype 1\nclick confirm_sync\n"
                + "dump sim_vatinvoice invoicecode,invoiceno,invoicestatus,items.goodsname\n");
        assertTrue(out.contains("success: 作废成功1张发票"), out);
        // The device sync brings back two invoices.
        assertTrue(out.contains("message: 同步成功2条发票"), out);
        // 911 keeps its voided status "6" after the sync.
        assertTrue(out.contains("{\"id\":911,\"invoicecode\":\"044031900211\",\"invoiceno\":\"00000101\",\"invoicestatus\":\"6\""), out);
        // 912 returns as valid, with its goods line.
        assertTrue(out.contains("\"invoicecode\":\"044031900211\",\"invoiceno\":\"00000102\",\"invoicestatus\":\"0\",\"items.goodsname\":\"*钢材*角钢\"}"), out);
    }

    @Test
    void voidsAnInvoiceIssuedOnThePageAndTheSyncFindsIt() {
        // The invoice is issued on roll row 1 of the roll dialog, then voided from list row 5. Its
        // record, with id 2000000000000000019, is deleted, and a device sync must find it again.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=1\nopen sim_create_invoice\nset invoicetype 007\n"
                + "custom customcontrolap openinvoice [{\"goodsname\":\"*钢材*扁钢\",\"taxrate\":0.13,\"num\":1,\"unitprice\":200.00,"
                + "\"amount\":200.00,\"tax\":26.00}]\nopen sim_invoice_volumn_info\nrow select volumnlist 1\nclick btnok\n"
                + "list sim_invoice_valid_list\nrow select billlistap 5\nitem inv_abolish\nopen sim_inv_prev_abolish\nset reason 开票有误 0\n"
                + "click doabolish\ncustom epnamequery foreachData 1\ncustom epnamequery foreachData\n"
                + "op sim_vatinvoice delete 2000000000000000019\nopen sim_invoice_sync\nset synctype 2\nset equipmentno 661500000009\n"
                + "click confirm_sync\ndump sim_vatinvoice invoicecode,invoiceno,invoicestatus,items.goodsname\n");
        assertTrue(out.contains("success: 作废成功1张发票"), out);
        assertTrue(out.contains("message: 同步成功1条发票"), out);
        // The restored invoice has the chosen roll's code, keeps its voided status, and keeps its
        // item.
        assertTrue(out.contains("\"invoicecode\":\"044031900212\",\"invoiceno\":\"00000501\",\"invoicestatus\":\"6\",\"items.goodsname\":\"*钢材*扁钢\"}"), out);
    }

    @Test
    void eachInvoiceIsVoidedWithTheReasonEnteredOnItsRow() {
        // Rows 2 and 3 are chosen, but a reason is entered only on row 0 before row 1 is selected;
        // both invoices are still voided.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=1\ntask FailAutoIssueTask\n"
                + "list sim_invoice_valid_list\nrow select billlistap 2,3\nitem inv_abolish\nopen sim_inv_prev_abolish\n"
                + "set reason 开票有误 0\nrow select entryentity 1\nclick doabolish\ncustom epnamequery foreachData 1\n"
                + "custom epnamequery foreachData\ndump sim_vatinvoice invoiceno,invoicestatus,abolishreason\n");
        assertTrue(out.contains("success: 作废成功2张发票"), out);
        // 911 carries the reason entered on its own row.
        assertTrue(out.contains("{\"id\":911,\"invoiceno\":\"00000101\",\"invoicestatus\":\"6\",\"abolishreason\":\"开票有误\"}"), out);
    }
}
