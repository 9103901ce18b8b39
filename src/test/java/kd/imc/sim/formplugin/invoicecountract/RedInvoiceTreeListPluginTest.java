package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInvoiceTreeListPluginTest {

    static final String START = "seed redinfo/seed.json\ncontext org=100 user=1\ntask FailAutoIssueTask\n";

    /** Ordinary invoices are red-lettered in a batch once a reason is chosen (none chosen is refused); a mixed choice, or paper with other kinds, is refused. */
    @Test
    void redLettersOrdinaryInvoicesInBatch() {
        String out = HostRunner.runScript(START + "seed redinfo/paper-seed.json\nlist sim_red_invoice_tree select=204,205\nitem fulldashed\n"
                + "list sim_red_invoice_tree select=200,203\nitem fulldashed\n"
                + "list sim_red_invoice_tree select=203,204\nitem fulldashed\nconfirm fulldashed yes\nopen sim_red_reason\nitem confirm\n"
                + "set redreason 开票有误\nitem confirm\ndump sim_vatinvoice issuetype,invoicestatus,invoiceamount,redreason\n"
                + "open sim_split_amount_unittest\nitem btn_check\n");
        assertTrue(out.contains("tip: 只能红冲正数发票！\n"), out);
        assertTrue(out.contains("error: KDBizException: 请选择冲红原因\n"), out);
        assertTrue(out.contains("showSuccessMsg=批量红冲提交到待开成功，请到发票查询查看红冲成功的发票。"), out);
        assertTrue(out.contains("{\"id\":203,\"issuetype\":\"0\",\"invoicestatus\":\"3\",\"invoiceamount\":100.00}"), out);
        assertTrue(out.contains("\"issuetype\":\"1\",\"invoicestatus\":\"0\",\"invoiceamount\":-100.00,\"redreason\":\"开票有误\"}"), out);
        assertTrue(out.contains("opened sim_split_amount_unittest status=ADDNEW with 1 plug-ins\n> item btn_check\n"), out);
        // a buyer of type 9 skips only the partly-red check, not the paper one
        assertTrue(out.contains("selected [204, 205]\n> item fulldashed\ntip: 只能选择红冲数电纸票或者非数电纸票！"), out);
    }

    /** A special invoice is red-lettered through a red info sheet filled from it. */
    @Test
    void specialInvoiceGoesToARedInfoSheet() {
        String out = HostRunner.runScript(START + "list sim_red_invoice_tree select=202\nitem fulldashed\nopen sim_red_info_dialog\nclick btn_ok\n"
                + "open sim_red_info_edit\nset applyreason 开票有误\ncustom customcontrolap btn_save [{\"goodsname\":\"*电子元件*电阻\","
                + "\"goodscode\":\"1090510010000000000\",\"amount\":200,\"tax\":26,\"taxrate\":0.13}]\nconfirm sim_red_info_edit yes\n"
                + "dump sim_red_info originalinvoiceno,invoiceamount\n");
        assertTrue(out.contains("confirm YesNo: 操作成功,请前往红字信息表页面进行红冲操作！ [sim_red_info_edit]\n"), out);
        assertTrue(out.contains("shown form sim_red_info status=ADDNEW"), out);
        assertTrue(out.contains("\"originalinvoiceno\":\"00000001\",\"invoiceamount\":-200}"), out);
    }

    /** An all-electronic invoice opens the red confirm bill dialog with its number (set while the data is made: no change event clears it). */
    @Test
    void allElectronicInvoiceOpensTheRedConfirmDialogWithItsNumber() {
        String out = HostRunner.runScript("seed examples/red-confirm-seed.json\ntask FailAutoIssueTask\ncontext org=100 user=1\n"
                + "list sim_red_invoice_tree select=901\nitem fulldashed\nopen sim_red_confirm_bill_add\nclick btnok\nset redreason 01\nclick btnok\n");
        assertTrue(out.contains("> click btnok\nerror tip: 请选择红冲原因\n"), out);
        assertTrue(out.contains("shown form sim_red_confirm_bill status=ADDNEW pk=null params={redreason=01, id=901,"), out);
    }
}
