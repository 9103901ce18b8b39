package kd.imc.sim.formplugin.bill.originalbill;

import static kd.imc.sim.formplugin.bill.matchbill.NegativeBillMatchListPluginTest.runExample;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class InvoiceOriginalBillPluginTest {

    @Test
    void listIssuesRedLettersAndWithdrawsBills() throws Exception {
        String out = runExample("original-bill-list.txt");
        assertTrue(out.contains("shown form sim_ori_preview status=ADDNEW params={pks=[1, 2]}"), out);
        assertTrue(out.contains("shown form sim_split_process status=ADDNEW params={pageSource=pratiques, pks=[1, 2], step=process}"), out);
        assertTrue(out.contains("error: KDBizException: 非应收或者EAS来源的单据不能关闭"), out);
        assertTrue(out.contains("tip: 单据编号(OB-004)的单据审批状态为审批中,不允许一键开票"), out);
        // the device dialog (OperationSelectDevicePlugin) and the invoice selection (OriginalSelectInvoicePlugin) on the way
        assertTrue(out.contains("error: KDBizException: 请选择开票设备"), out);
        assertTrue(out.contains("confirm YesNo: 所选数据中有2条在5分钟内已执行过开票，继续执行可能重复开票，是否继续？ [issuepush]"), out);
        // issued through the tax-invoice stand-in, one invoice per bill, numbers in sequence
        assertTrue(out.contains("success: 已提交开票2张，开具成功2张"), out);
        assertTrue(out.contains("{\"id\":1,\"billno\":\"OB-001\",\"confirmstate\":\"2\",\"comprehensivestatus\":\"22\"}"), out);
        assertTrue(out.matches("(?s).*\"billno\":\"OB-002\",\"invoicecode\":\"\\d{12}\",\"invoiceno\":\"00000002\",\"issuestatus\":\"0\".*"), out);
        assertTrue(out.contains("entryentity: 2 rows selected [0, 1]"), out);
        assertTrue(out.matches("(?s).*shown form sim_bill_process_reverse .*operateKey=bill_red, invoiceIds=\\[\\d+, \\d+\\].*"), out);
        assertTrue(out.contains("shown form sim_origin_bill_invoices status=ADDNEW params={orginalBillPrimaryKey=[1]}"), out);
        assertTrue(out.contains("error: KDBizException: 单据编号：OB-001非关闭状态不能手工冲销下推的应收单"), out);
        assertTrue(out.matches("(?s).*params=\\{ParentForm=sim_original_bill, keys=\\[\\d+\\], billId=1\\} callback=msg_inv_abolish.*"), out);
        assertTrue(out.contains("success: 作废成功1张发票"), out);
        assertTrue(out.contains("tip: 只有“未申请”的开票申请单才能回撤，单据编号：OB-001"), out);
        assertTrue(out.contains("success: 回撤成功1条\n> dump sim_original_bill billno\nsim_original_bill: 3 rows"), out);
    }
}
