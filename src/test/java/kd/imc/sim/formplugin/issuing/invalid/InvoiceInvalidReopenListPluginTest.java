/*
 * Tests reissuing voided invoices and voiding valid ones from the lists. Both tests start with the
 * REISSUE script, so the second test runs on data where 00000101 and its neighbour have already
 * been reissued. The checks cover the refusal tips, the preview totals, the success messages and
 * the dumped statuses.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceInvalidReopenListPluginTest {

    /**
     * Rows 0 and 2 include a blank-voided invoice and are refused. Rows 0 and 1 open the preview
     * of two invoices, and clicking issue submits the reissue.
     */
    private static final String REISSUE = "seed invalid/seed.json\ncontext org=100 user=1\nlist sim_invoice_invalid\n"
            + "row select billlistap 0,2\nitem reissue\nrow select billlistap 0,1\nitem reissue\nopen sim_invalid_preview_list\nshow\n"
            + "click issueinvoice\n";

    @Test
    void reissuesVoidedInvoicesOnceButNotBlankVoidedOnes() {
        // Row 0 is then reissued a second time to hit the once-only rule.
        String out = HostRunner.runScript(REISSUE + "row select billlistap 0\nitem reissue\nopen sim_invalid_preview_list\n"
                + "click issueinvoice\ndump sim_vatinvoice invoiceno,invoicestatus,issuestatus,reissuestatus,buyertype,totalamount\n");
        assertTrue(out.contains("> item reissue\ntip: 空白作废的发票不能重开"), out);
        // The preview sums the two invoices: totals 113 + 226 = 339, and tax 13 + 26 = 39.
        assertTrue(out.contains("labelap = 总计：开票份数 2 份，价税合计 339.00 元，税额 39.00 元。"), out);
        assertTrue(out.contains("success: 提交重开成功，请刷新查看重开状态\nclosed sim_invalid_preview_list, back to sim_invoice_invalid"), out);
        assertTrue(out.contains("error tip: 发票00000101已重开为发票00000001，不能再次重开"), out);
        // The original 00000101 stays voided, with reissue status "2".
        assertTrue(out.contains("\"invoiceno\":\"00000101\",\"invoicestatus\":\"6\",\"issuestatus\":\"0\",\"reissuestatus\":\"2\""), out);
        assertTrue(out.contains("\"invoiceno\":\"00000001\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\",\"buyertype\":\"5\",\"totalamount\":113.0}"), out);
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\",\"buyertype\":\"5\",\"totalamount\":226.0}"), out);
    }

    @Test
    void voidsThisMonthsInvoicesFromTheListThroughTheDeviceButNotOlderOnes() {
        // Row 3 of the valid list is from an earlier month and is refused. Rows 5 and 6 are
        // voided, row 0 with a listed reason and row 1 with "other" plus its own text. The two
        // foreachData calls complete the voiding.
        String out = HostRunner.runScript(REISSUE + "list sim_invoice_valid_list\nrow select billlistap 3\nitem inv_abolish\n"
                + "open sim_inv_prev_abolish\nclick doabolish\nlist sim_invoice_valid_list\nrow select billlistap 5,6\nitem inv_abolish\n"
                + "open sim_inv_prev_abolish\nset reason 开票有误 0\nset reason 其他 1\nset otherreason 重复开票 1\nclick doabolish\n"
                + "custom epnamequery foreachData 1\ncustom epnamequery foreachData\ndump sim_vatinvoice invoiceno,invoicestatus,abolishreason\n");
        assertTrue(out.contains("error: KDBizException: 只有当月的发票才允许作废，请重新选择"), out);
        assertTrue(out.contains("success: 作废成功2张发票\nclosed sim_inv_prev_abolish, back to sim_invoice_valid_list"), out);
        // 00000104 was not voided and keeps status "0".
        assertTrue(out.contains("\"invoiceno\":\"00000104\",\"invoicestatus\":\"0\"}"), out);
        assertTrue(out.contains("\"invoiceno\":\"00000001\",\"invoicestatus\":\"6\",\"abolishreason\":\"开票有误\"}"), out);
        // The row whose reason was "other" stores the typed text as its reason.
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"invoicestatus\":\"6\",\"abolishreason\":\"重复开票\"}"), out);
    }
}
