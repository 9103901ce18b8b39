/*
 * Drives the original bill list and its dialogs through example scripts and short host scripts.
 * The flows are preview, split, close, one-click issue, red-letter, void, withdraw, receivable
 * write-off, trace-up and closing old AR bills. Each test searches the combined output for
 * messages, for shown forms with their parameters, and for dumped rows.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoiceOriginalBillPluginTest {

    @Test
    void listIssuesRedLettersAndWithdrawsBills() throws Exception {
        String out = runExample("original-bill-list.txt");
        // Preview opens with the keys of both chosen bills.
        assertTrue(out.contains("shown form sim_ori_preview status=ADDNEW params={pks=[1, 2]}"), out);
        assertTrue(out.contains("shown form sim_split_process status=ADDNEW params={pageSource=pratiques, pks=[1, 2], step=process}"), out);
        // Closing is refused for a bill that did not come from receivables or EAS.
        assertTrue(out.contains("error: KDBizException: 非应收或者EAS来源的单据不能关闭"), out);
        // A bill that is still in approval cannot be issued in one click.
        assertTrue(out.contains("tip: 单据编号(OB-004)的单据审批状态为审批中,不允许一键开票"), out);
        // the device dialog (OperationSelectDevicePlugin) and the invoice selection (OriginalSelectInvoicePlugin) on the way
        assertTrue(out.contains("error: KDBizException: 请选择开票设备"), out);
        // Bills that were issued within the last five minutes ask for a yes before they are issued
        // again.
        assertTrue(out.contains("confirm YesNo: 所选数据中有2条在5分钟内已执行过开票，继续执行可能重复开票，是否继续？ [issuepush]"), out);
        // issued through the tax-invoice stand-in, one invoice per bill, numbers in sequence
        assertTrue(out.contains("success: 已提交开票2张，开具成功2张"), out);
        // OB-001 ends up confirmed, with comprehensive status 22.
        assertTrue(out.contains("{\"id\":1,\"billno\":\"OB-001\",\"confirmstate\":\"2\",\"comprehensivestatus\":\"22\"}"), out);
        // The pattern accepts any twelve-digit invoice code but requires invoice number 00000002
        // and issue status 0.
        assertTrue(out.matches("(?s).*\"billno\":\"OB-002\",\"invoicecode\":\"\\d{12}\",\"invoiceno\":\"00000002\",\"issuestatus\":\"0\".*"), out);
        // Both invoice rows of the chosen bill are selected for red-letter.
        assertTrue(out.contains("entryentity: 2 rows selected [0, 1]"), out);
        // Red-letter opens the reverse form with two invoice ids, whatever their values are.
        assertTrue(out.matches("(?s).*shown form sim_bill_process_reverse .*operateKey=bill_red, invoiceIds=\\[\\d+, \\d+\\].*"), out);
        assertTrue(out.contains("shown form sim_origin_bill_invoices status=ADDNEW params={orginalBillPrimaryKey=[1]}"), out);
        // A bill that is not closed cannot have its pushed receivable written off by hand.
        assertTrue(out.contains("error: KDBizException: 单据编号：OB-001非关闭状态不能手工冲销下推的应收单"), out);
        // Void opens with one invoice key, bill 1 and the msg_inv_abolish callback.
        assertTrue(out.matches("(?s).*params=\\{ParentForm=sim_original_bill, keys=\\[\\d+\\], billId=1\\} callback=msg_inv_abolish.*"), out);
        // the void dialog (InvoiceAbolishPlugin) lists the bill's invoice and voids it on the host-mode device
        assertTrue(out.contains("allaccount: text=总计： 作废份数1份，合计税额39.00元，价税合计339.00元"), out);
        // the invoices carry their bill's status (D, C), so a reason other than 打印错误 passes; an e-invoice is refused
        assertTrue(out.contains("\"invoiceno\":\"00000001\",\"invoicestatus\":\"6\",\"abolishreason\":\"开票有误\"}"), out);
        // Invoice 00000002 is voided with the same reason as 00000001.
        assertTrue(out.contains("\"invoiceno\":\"00000002\",\"invoicestatus\":\"6\",\"abolishreason\":\"开票有误\"}"), out);
        // An electronic invoice cannot be voided.
        assertTrue(out.contains("error: KDBizException: 只能对纸质发票进行作废操作，请重新选择"), out);
        // Only bills not yet applied can be withdrawn, so OB-001 is refused.
        assertTrue(out.contains("tip: 只有“未申请”的开票申请单才能回撤，单据编号：OB-001"), out);
        // One bill is withdrawn, and the dump still shows all four bills.
        assertTrue(out.contains("success: 回撤成功1条\n> dump sim_original_bill billno\nsim_original_bill: 4 rows"), out);
    }

    @Test
    void issuedInvoicesKeepLevyTypeAndInvoiceRemark() throws Exception {
        String out = runExample("original-bill-levy.txt");
        assertTrue(out.contains("error: KDBizException: 请选择开票设备"), out);
        assertTrue(out.contains("success: 已提交开票2张，开具成功2张"), out);
        // LV-001 is issued under difference levy, taxedtype 2, with a deduction of 100.00. Its
        // remark starts with the deduction, followed by the bill's own text.
        assertTrue(out.contains("\"billno\":\"LV-001\",\"invoiceno\":\"00000001\",\"taxedtype\":\"2\",\"deduction\":100.00,"
                + "\"invoiceremark\":\"差额征税：100。旅游服务\""), out);
        // A bill that is not under difference levy keeps taxedtype 0 and only its own remark.
        assertTrue(out.contains("\"taxedtype\":\"0\",\"invoiceremark\":\"合同号HT-7\""), out);
    }

    @Test
    void writesOffTheReceivablesOfClosedBills() throws Exception {
        String out = runExample("original-bill-writeoff.txt");
        // Write-off needs at least one chosen bill whose receivable has been confirmed.
        assertTrue(out.contains("error: KDBizException: 所选单据没有已确认应收的单据"), out);
        assertTrue(out.contains("success: 冲销成功"), out);
        // AR-002 is marked written off.
        assertTrue(out.contains("{\"id\":2,\"billno\":\"AR-002\",\"confirmstate\":\"1\",\"writeoffstatus\":\"1\"}"), out);
        // Writing off AR-001 creates bill AR-001-CX in status C, carrying the negated amount
        // -339.00.
        assertTrue(out.contains("\"billno\":\"AR-001-CX\",\"billstatus\":\"C\",\"recamount\":-339.00,\"writeoffstatus\":\"1\""), out);
        // A second write-off of AR-002 fails because it is already written off.
        assertTrue(out.endsWith("error: KDBizException: 冲销财务应收单失败：应收单AR-002已冲销\n"), out);
    }

    /** Tracing up from the list opens the bills made from the same source bill. */
    @Test
    void tracesUpToTheBillsOfTheSameSourceBill() {
        // The second seed adds bills that share a source bill with bill 61.
        String out = HostRunner.runScript("seed examples/original-bill-list-seed.json\nseed originalbill/trackup-seed.json\n"
                + "context org=100 user=1\nlist sim_original_bill select=61\ndo trackupori\n");
        assertTrue(out.contains("trackupori: done\nshown form sim_original_bill "), out);
    }

    /** Opening the list marks AR bills of old as incomplete, which can be closed; a complete one cannot. */
    @Test
    void listMarksOldArBillsSoTheyCanBeClosed() {
        // Bill 53 cannot be closed, while bill 51 closes once the confirmation is answered yes.
        String out = HostRunner.runScript("seed examples/original-bill-list-seed.json\nseed originalbill/close-seed.json\n"
                + "context org=100 user=1\nlist sim_original_bill select=53\nitem closebill\nlist sim_original_bill select=51\n"
                + "item closebill\nconfirm closeBills yes\ndump sim_original_bill billcomplete,closestatus\n");
        // AR-3 was pushed from a receivable that has no lines, so it cannot be closed.
        assertTrue(out.contains("error: KDBizException: 单据:AR-3来源于应收单不含明细下推不支持关闭，请重新选择"), out);
        assertTrue(out.contains("success: 关闭成功\n"), out);
        // Bill 51 stays incomplete and becomes closed.
        assertTrue(out.contains("{\"id\":51,\"billcomplete\":\"0\",\"closestatus\":\"1\"}"), out);
    }
}
