/*
 * Issues invoices from the create invoice page in each way it can be opened: new, as a copy, as a
 * red invoice, from a waiting invoice, from a scan, as an electronic paper reissue and from a
 * chosen roll. Each test then dumps the invoices. SEED is shared with the other issuing tests
 * through a static import. ISSUE sends the page's openinvoice custom event with a JSON array of
 * items appended.
 */
package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class CreateInvoicePluginTest {

    /**
     * Seeds the issuing data and sets organisation 100 and user 1.
     */
    static final String SEED = "seed src/test/resources/issuing/seed.json\ncontext org=100 user=1\n";

    /**
     * The item array must follow on the same line; the script appends it and a line break.
     */
    private static final String ISSUE = "custom customcontrolap openinvoice ";

    @Test
    void showsAnIssuedInvoiceReadOnly() throws Exception {
        String out = HostRunner.runScript(SEED + "open sim_vatinvoice_show id=901\nshow\n");
        assertTrue(out.contains("form sim_vatinvoice_show status=VIEW"), out);
        assertTrue(out.contains("invoicetitle: text=增值税电子普通发票"), out);
        assertTrue(out.contains("items: 2 rows"), out);
        // A shown invoice hides the cancel panel.
        assertTrue(out.contains("hidden: cancelflex"), out);
    }

    @Test
    void issuesNewCopiedRedWaitingAndScannedInvoices() throws Exception {
        // The second item, 装修 at 9%, triggers the project address rule, so the first issue fails
        // on row 2 and succeeds once a remark is set. The two amounts give 100.00 + 200.00 =
        // 300.00.
        String items = "[{\"goodsname\":\"签字笔\",\"goodscode\":\"1060511\",\"taxrate\":0.13,\"num\":10,\"unitprice\":10.00,\"amount\":100.00,"
                + "\"tax\":13.00},{\"goodsname\":\"装修\",\"goodscode\":\"3050200\",\"taxrate\":0.09,\"num\":1,\"unitprice\":200.00,\"amount\":200.00,"
                + "\"tax\":18.00}]\n";
        // The copy of 901 is issued with only the first item: the regex cuts everything from the
        // 装修 item to the closing bracket.
        String out = HostRunner.runScript(SEED + "open sim_create_invoice\nset buyername 深圳乙公司\nitem openinvoice\n" + ISSUE + items
                + "set invoiceremark 深圳市南山区某项目\n" + ISSUE + items
                + "open sim_create_invoice copyissueid=901\n" + ISSUE + items.replaceAll(",\\{\"goodsname\":\"装修.*]", "]")
                // 905 reaches the tax platform when shown; red it in full, then again (refused)
                + "open sim_invoice_show id=905\nopen sim_create_invoice redInvoiceFid=905\n"
                + ISSUE + "[{\"goodsname\":\"签字笔\",\"taxrate\":0.13,\"num\":-1,\"unitprice\":10.00,\"amount\":-10.00,\"tax\":-1.30}]\n"
                + "open sim_invoice_print_confirm\nclick btnok\nopen sim_create_invoice redInvoiceFid=905\n"
                + "open sim_create_invoice redInvoiceFid=901\n"
                + ISSUE + "[{\"goodsname\":\"墨水\",\"taxrate\":0.13,\"num\":-5,\"unitprice\":8.00,\"amount\":-40.00,\"tax\":-5.20}]\n"
                + "open sim_create_invoice invoiceBatchShowFid=902\n"
                + ISSUE + "[{\"goodsname\":\"订书机\",\"taxrate\":0.13,\"num\":1,\"unitprice\":50.00,\"amount\":50.00,\"tax\":6.50}]\n"
                + "open sim_create_invoice scan_pk=70\n"
                + ISSUE + "[{\"goodsname\":\"签字笔\",\"taxrate\":0.13,\"num\":1,\"unitprice\":10.00,\"amount\":10.00,\"tax\":1.30}]\n"
                + "dump sim_vatinvoice invoiceno,issuetype,invoicestatus,issuestatus,result,buyername,buyertype,invoiceamount,remainredamount\n"
                + "dump sim_scan_invoice status\n");
        assertTrue(out.contains("error: KDBizException: 第2行为建筑服务或不动产租赁，请在备注中注明项目地址"), out);
        // The new invoice is the first numbered, 00000001, with buyer type "0" and the 300.00
        // total.
        assertTrue(out.contains("\"invoiceno\":\"00000001\",\"issuetype\":\"0\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\",\"result\":\"\","
                + "\"buyername\":\"深圳乙公司\",\"buyertype\":\"0\",\"invoiceamount\":300.00"), out);
        // The copy keeps the buyer of 901 rather than the one set on the earlier page.
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"issuetype\":\"0\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\",\"result\":\"\","
                + "\"buyername\":\"深圳甲公司\""), out);
        // the paper red invoice is printed, 905 is red in full and cannot be red again
        assertTrue(out.contains("shown form sim_show_invoice_dialog status=ADDNEW params={invoiceno=00000001"), out);
        assertTrue(out.contains("{\"id\":905,\"invoiceno\":\"00000905\",\"issuetype\":\"0\",\"invoicestatus\":\"3\""), out);
        // The second red attempt on 905 is refused because it is already red in full.
        assertTrue(out.contains("error: KDBizException: 蓝票已作废或已全额红冲，不能红冲"), out);
        // Red-lettering 901 fails with a message pointing to the waiting invoices.
        assertTrue(out.contains("showErrorMsg=开票失败： 红字发票对应的蓝字发票不存在，您可以进入待开发票重新发起开票"), out);
        assertTrue(out.contains("{\"id\":902,\"invoiceno\":\"00000003\",\"issuetype\":\"0\",\"invoicestatus\":\"0\",\"issuestatus\":\"0\""), out);
        assertTrue(out.contains("\"buyername\":\"张三\",\"buyertype\":\"7\""), out);
        // Issuing from the scan sets the scanned invoice to status "1".
        assertTrue(out.contains("{\"id\":70,\"status\":\"1\"}"), out);
    }

    @Test
    void goesBackToBlueAfterARedInvoice() throws Exception {
        // The page is opened as a red invoice of 905. After the red issue, a new buyer and
        // positive items are issued again from the same page.
        String out = HostRunner.runScript(SEED + "open sim_invoice_show id=905\nopen sim_create_invoice redInvoiceFid=905\n"
                + ISSUE + "[{\"goodsname\":\"签字笔\",\"taxrate\":0.13,\"num\":-1,\"unitprice\":10.00,\"amount\":-10.00,\"tax\":-1.30}]\n"
                + "set buyername 深圳乙公司\n" + ISSUE + "[{\"goodsname\":\"墨水\",\"taxrate\":0.13,\"num\":5,\"unitprice\":8.00,\"amount\":40.00,"
                + "\"tax\":5.20}]\ndump sim_vatinvoice invoicetype,issuetype,invoiceamount\n");
        // Going back to blue must not open the invoice chooser dialog.
        assertFalse(out.contains("sim_choose_vatinvoice"), out);
        // The second issue is saved as a blue invoice of type 026 for 40.00.
        assertTrue(out.contains("\"invoicetype\":\"026\",\"issuetype\":\"0\",\"invoiceamount\":40.00}"), out);
    }

    @Test
    void voidsAnElePaperInvoiceThenReissuesItAndIssuesAWaitingOne() throws Exception {
        // Five items at 10.00 would not match this single item of 10 × 10.00 = 100.00; all three
        // issues here use the same array.
        String items = "[{\"goodsname\":\"签字笔\",\"taxrate\":0.13,\"num\":10,\"unitprice\":10.00,\"amount\":100.00,\"tax\":13.00}]\n";
        // user 2: the page remembers the last invoice type per user
        String out = HostRunner.runScript(SEED + "seed src/test/resources/issuing/elepaper.json\ncontext org=100 user=2\nopen sim_create_invoice\nset invoicetype 007\n"
                + "set buyername 深圳乙公司\n" + ISSUE + items + "list sim_invoice_valid_list select=2000000000000000019\nitem inv_abolish\n"
                + "open sim_inv_prev_abolish_alle\nclick doabolish\nset reason 开票有误 0\nclick doabolish\n"
                + "list sim_invoice_invalid select=2000000000000000019\nlink invoiceno\nopen sim_create_invoice_valid\n" + ISSUE + items
                + "list sim_invoice_wait select=902\nlink billno\nopen sim_create_invoice_inh\n" + ISSUE + items
                + "dump sim_vatinvoice invoiceno,iselepaper,invoicestatus,buyername\n");
        // The first abolish attempt, with no reason, is refused, and the second, with a reason on
        // row 0, goes through.
        assertTrue(out.contains("error: KDBizException: 数电纸票作废原因必填"), out);
        // The voided invoice keeps its number and moves to status "6".
        assertTrue(out.contains("\"invoiceno\":\"26000000000000000001\",\"iselepaper\":\"1\",\"invoicestatus\":\"6\""), out);
        // The reissue gets the next number and the buyer set on the first page.
        assertTrue(out.contains("\"invoiceno\":\"26000000000000000002\",\"iselepaper\":\"1\",\"invoicestatus\":\"0\",\"buyername\":\"深圳乙公司\""), out);
        // Issuing 902 from the waiting list keeps its own buyer.
        assertTrue(out.contains("{\"id\":902,\"invoiceno\":\"00000001\",\"invoicestatus\":\"0\",\"buyername\":\"深圳丙公司\"}"), out);
    }

    @Test
    void issuesFromTheRollChosenWhenTheDeviceHasSeveral() {
        // Organisation 102 under another seed, where the device holds several rolls. The roll
        // dialog opens after the issue, and its row 1 is chosen.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=2\ntask FailAutoIssueTask\nopen sim_create_invoice\n"
                + "set invoicetype 007\n" + ISSUE + "[{\"goodsname\":\"扁钢\",\"taxrate\":0.13,\"num\":1,\"unitprice\":200.00,\"amount\":200.00,"
                + "\"tax\":26.00}]\nopen sim_invoice_volumn_info\nrow select volumnlist 1\nclick btnok\ndump sim_vatinvoice invoicecode,invoiceno,invoiceamount\n");
        // The dialog reports a roll with one invoice left.
        assertTrue(out.contains("info={\"invoice_code\":\"044031900211\",\"invoice_num\":\"00000103\",\"remainder\":\"1\"}"), out);
        // The invoice is issued from the chosen roll, whose code and number differ from those the
        // dialog reported.
        assertTrue(out.contains("\"invoicecode\":\"044031900212\",\"invoiceno\":\"00000501\",\"invoiceamount\":200.00}"), out);
    }
}
