/*
 * Drives the waiting invoice list through the host: batch issuing, relating all-electronic
 * results, rolling back or deleting, paper batches and the credit quota. Most tests start from the
 * same seed and some add extra seeds. ISSUE runs one batch issue that later tests reuse as a
 * starting state before they act further.
 */
package kd.imc.sim.formplugin.invoicebatch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceBatchPluginTest {

    /**
     * The first selection, 11 and 14, is refused with a tip. The second needs the risk control
     * prompt answered yes before the batch dialog opens, and its issue button submits 11, 12 and
     * 15.
     */
    private static final String ISSUE = "seed invoicebatch/seed.json\n"
            + "list sim_invoice_wait select=11,14\nitem barinvoice\n"
            + "list sim_invoice_wait select=11,12,15\nitem barinvoice\nconfirm risk_control_check_barinvoice yes\n"
            + "open sim_batch_list\nshow\nclick issueinvoice\n";

    @Test
    void issuesSelectedWaitInvoicesThroughTheBatchDialog() {
        String out = HostRunner.runScript(ISSUE + "dump sim_vatinvoice invoiceno,issuestatus\n");
        assertTrue(out.contains("tip: 单据编号：B-004 需审核通过才可开票"), out);
        // The dialog reports 3 invoices totalling 678.00.
        assertTrue(out.contains("countfw = 3"), out);
        assertTrue(out.contains("totalamounttext = 678.00"), out);
        assertTrue(out.contains("remaincreditquota = 9,999,400.00"), out);
        assertTrue(out.contains("success: 批量开票提交成功，请稍候刷新列表查看开票状态"), out);
        // Invoice 12 comes back issued with a number.
        assertTrue(out.contains("{\"id\":12,\"invoiceno\":\"26000000000000000002\",\"issuestatus\":\"0\"}"), out);
    }

    @Test
    void relatesAllElectronicResultsOrIssuesAgain() {
        // First, 13 is issued again from the relate dialog after confirming the mismatch. Then,
        // after the answer-lost seed, 15 is related to the first row the dialog lists.
        String out = HostRunner.runScript(ISSUE
                + "list sim_invoice_wait select=13\nitem barinvoice\nopen sim_alle_relate\nconfirm barinvoice yes\n"
                + "seed invoicebatch/answer-lost.json\n"
                + "list sim_invoice_wait select=15\nitem barinvoice\nopen sim_alle_relate\nshow\n"
                + "row select entryentity 0\nclick btnok\nconfirm btnok yes\n"
                + "dump sim_vatinvoice invoiceno,issuestatus\n");
        assertTrue(out.contains("confirm YesNo: 是否已核实本页面发票与待开发票不符，需要继续开票？ [barinvoice]"), out);
        assertTrue(out.contains("success: 提交开票成功"), out);
        assertTrue(out.contains("0 {\"seq\":1,\"invoiceno\":\"26000000000000000003\""), out);
        assertTrue(out.contains("success: 关联成功"), out);
        // 13 gets a fresh number, 004.
        assertTrue(out.contains("{\"id\":13,\"invoiceno\":\"26000000000000000004\",\"issuestatus\":\"0\"}"), out);
        // 15 takes the number of the row it was related to, 003.
        assertTrue(out.contains("{\"id\":15,\"invoiceno\":\"26000000000000000003\",\"issuestatus\":\"0\"}"), out);
    }

    @Test
    void rollsBackPushedWaitInvoicesAndDeletesOthers() {
        // Rolling back 11 and 16 together is refused because ORD-001 was not pushed from an
        // application bill. Rolling back 16 alone succeeds, and 14 is deleted.
        String out = HostRunner.runScript("seed invoicebatch/seed.json\n"
                + "list sim_invoice_wait select=11,16\nitem btn_revoke_ori\n"
                + "list sim_invoice_wait select=16\nitem btn_revoke_ori\nconfirm rollback yes\n"
                + "list sim_invoice_wait select=14\nitem barremove\nconfirm barremove yes\n"
                + "dump sim_original_bill confirmstate,comprehensivestatus\ndump sim_vatinvoice billno\n");
        assertTrue(out.contains("tip: 流水号(ORD-001)：仅从开票申请单推送过来，才允许回退！"), out);
        assertTrue(out.contains("success: 回退成功1条"), out);
        assertTrue(out.contains("success: 删除成功1条"), out);
        // The rolled-back original bill returns to confirm state "0" and overall status "01".
        assertTrue(out.contains("{\"id\":50,\"confirmstate\":\"0\",\"comprehensivestatus\":\"01\"}"), out);
        assertTrue(out.contains("sim_vatinvoice: 4 rows"), out);
    }

    @Test
    void paperBatchDialogListsTheDevices() {
        // Mixing 11 with 17 is refused before any dialog opens. The paper pair 17 and 18 then
        // opens the dialog, which lists the devices.
        String out = HostRunner.runScript("seed invoicebatch/seed.json\nseed invoicebatch/extra.json\n"
                + "list sim_invoice_wait select=11,17\nitem barinvoice\nlist sim_invoice_wait select=17,18\nitem barinvoice\n"
                + "confirm risk_control_check_barinvoice yes\nopen sim_batch_list\nshow\nclick issueinvoice\ndump sim_vatinvoice invoicecode,invoiceno\n");
        assertTrue(out.contains("error: KDBizException: 数电发票与税控发票不能一起开票，请重新选择"), out);
        assertTrue(out.contains("combo jqbh: [499000000033=税控盘, 499000000044=停用税控盘]"), out);
        assertTrue(out.contains("textvolumninfo = 发票代码: 002863685454 起始号码: 00000001"), out);
        // Both paper invoices use the roll shown in the dialog and take consecutive numbers in
        // selection order.
        assertTrue(out.contains("{\"id\":17,\"invoicecode\":\"002863685454\",\"invoiceno\":\"00000001\"}\n  {\"id\":18,\"invoicecode\":\"002863685454\",\"invoiceno\":\"00000002\"}"), out);
    }

    @Test
    void creditQuotaIsThePlatformsFigure() {
        // Runs ISSUE first so that its batch has already spent quota before invoice 19 is opened.
        String out = HostRunner.runScript(ISSUE + "seed invoicebatch/extra.json\nlist sim_invoice_wait select=19\nitem barinvoice\n"
                + "open sim_batch_list\nshow\n");
        // The quota shown is the figure left after the first batch. The remaining quota falls by a
        // further 1,350.00.
        assertTrue(out.contains("creditquota = 9,999,400.00\n  remaincreditquota = 9,998,050.00"), out);
    }
}
