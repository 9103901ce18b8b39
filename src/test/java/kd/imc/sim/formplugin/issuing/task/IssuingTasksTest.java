/*
 * Runs the background issuing tasks through host scripts over seeded JSON data and checks the rows
 * they leave. Each test seeds its own file, runs one or more tasks in a fixed order and then dumps
 * selected fields. The assertions match substrings, or regular expressions where a value varies
 * between runs. Several tests run SyncTGInvoiceTask or FailAutoIssueTask before the task under
 * test, and one deletes an invoice between two tasks.
 */
package kd.imc.sim.formplugin.issuing.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class IssuingTasksTest {

    @Test
    void asyncIssuingIssuesUnderwayInvoicesOnTheirChannelAndDropsDoneOrStaleTasks() {
        // The async issuing task runs once, and both the invoices and the async task table are
        // dumped afterwards.
        String out = HostRunner.runScript("seed issuingtask/async-seed.json\n"
                + "task SyncTGInvoiceTask\n"
                + "dump sim_vatinvoice issuestatus,invoiceno,result\n"
                + "dump sim_async_issue_invoice orderno\n");
        // Only the digit count of each generated number is pinned down: invoice 11 gets 20 digits
        // and invoice 12 gets 8, and both end with issuestatus 0 and an empty result.
        assertTrue(Pattern.compile("\\{\"id\":11,\"issuestatus\":\"0\",\"invoiceno\":\"\\d{20}\",\"result\":\"\"}").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\{\"id\":12,\"issuestatus\":\"0\",\"invoiceno\":\"\\d{8}\",\"result\":\"\"}").matcher(out).find(), out);
        // Invoice 13 stays at issuestatus 2, with the first row's tax-error message as its result
        // and no invoice number.
        assertTrue(out.contains("{\"id\":13,\"issuestatus\":\"2\",\"result\":\"第1行税额误差超过0.06\"}"), out);
        // The async task table ends empty, so every seeded task was removed, the issued ones and
        // the others alike.
        assertTrue(out.contains("sim_async_issue_invoice: 0 rows"), out);
    }

    @Test
    void mailTimingZipsTheDueInvoicesPerBuyerMailAndLeavesAGroupWithMissingFilesUnsent() {
        // SyncTGInvoiceTask runs before the mail timing task; the timing rows and the invoices'
        // push and OFD states are then dumped.
        String out = HostRunner.runScript("seed issuingtask/mail-seed.json\n"
                + "task SyncTGInvoiceTask\n"
                + "task InvoiceMailTimingTask\n"
                + "dump sim_invoice_mail_timing pushstatus\n"
                + "dump sim_vatinvoice pushstatus,ofdstatus\n");
        // Timing rows 31 and 32 reach pushstatus 1, while 33 stays at 0.
        assertTrue(out.contains("{\"id\":31,\"pushstatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":32,\"pushstatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":33,\"pushstatus\":\"0\"}"), out);
        // Invoice 12 has its OFD file (ofdstatus 1) but still shows pushstatus 0.
        assertTrue(out.contains("{\"id\":12,\"pushstatus\":\"0\",\"ofdstatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":13,\"ofdstatus\":\"1\"}"), out);
    }

    @Test
    void pushZipsTheInvoiceFilesAndMailsThemRefusingABadAddressAndReportingAMissingFile() {
        // The first push run files pdf, ofd and xml for two invoices, zips both and mails two
        // addresses. The second run meets a malformed address. The third run asks only for pdf for
        // a third invoice.
        String out = HostRunner.runScript("seed issuingtask/push-seed.json\n"
                + "task SyncTGInvoiceTask\n"
                + "task PushInvoiceTask " + push("{'taskType':'1','taskParam':'pdf,ofd,xml','invoicePk':5000000001},"
                + "{'taskType':'1','taskParam':'pdf,ofd,xml','invoicePk':5000000002},{'taskType':'2','invoicePk':5000000001},"
                + "{'taskType':'2','invoicePk':5000000002},{'taskType':'3','email':'a@buyer.com;b@buyer.com'}")
                + "task PushInvoiceTask " + push("{'taskType':'2','invoicePk':5000000001},{'taskType':'3','email':'not-a-mail'}")
                + "task PushInvoiceTask " + push("{'taskType':'1','taskParam':'pdf','invoicePk':5000000003},"
                + "{'taskType':'2','invoicePk':5000000003},{'taskType':'3','email':'a@buyer.com'}")
                + "dump sim_vatinvoice pushstatus\n");
        assertTrue(out.contains("task data: {\"errMsg\":\"推送成功\",\"success\":true}"), out);
        assertTrue(out.contains("task data: {\"errMsg\":\"邮箱格式不正确：not-a-mail\",\"success\":false}"), out);
        // The missing pdf is reported by the invoice number that has no pdf address.
        assertTrue(out.contains("未查询到pdf地址的发票号码：24000000000000000099"), out);
        assertTrue(out.contains("{\"id\":5000000002,\"pushstatus\":\"0\"}"), out);
        assertTrue(out.contains("{\"id\":5000000003,\"pushstatus\":\"1\"}"), out);
    }

    /**
     * Builds one push-task argument: a JSON object whose request field holds the task array as a
     * string. Single quotes in tasks become escaped double quotes, so {'taskType':'3'} turns into
     * {\"taskType\":\"3\"} inside that string. The trailing newline ends the script command.
     */
    private static String push(String tasks) {
        return "{\"request\":\"[" + tasks.replace("'", "\\\"") + "]\"}\n";
    }

    @Test
    void historyImportFetchesInvoicesAndTheirStatusesByChannelAndImportsTheTaxBureausFile() {
        // Invoice 11 is deleted after FailAutoIssueTask and before the import, so the import runs
        // without it.
        String out = HostRunner.runScript("seed issuingtask/hisimport-seed.json\n"
                + "task FailAutoIssueTask\n"
                + "op sim_vatinvoice delete 11\n"
                + "task SimHisInvDataImportTask\n"
                + "dump sim_his_inv_data_import billno,executionstatus,totalnum,successnum,invoicetype,entryentity.detailtaskno\n"
                + "dump sim_vatinvoice orderno,invoicetype,valueaddedtaxuses,creditingstatus\n");
        // Execution status 4 goes with full success here; HIS004 ends at 3 with 2 of 4 fetched and
        // two invoice types joined by a comma; HIS005 ends at 5 with no counts.
        assertTrue(out.contains("\"billno\":\"HIS001\",\"executionstatus\":\"4\",\"totalnum\":1,\"successnum\":1}"), out);
        assertTrue(out.contains("\"billno\":\"HIS002\",\"executionstatus\":\"4\",\"totalnum\":1,\"successnum\":1,\"entryentity.detailtaskno\":\"FPZS"), out);
        assertTrue(out.contains("\"billno\":\"HIS003\",\"executionstatus\":\"4\",\"totalnum\":2,\"successnum\":2}"), out);
        assertTrue(out.contains("\"billno\":\"HIS004\",\"executionstatus\":\"3\",\"totalnum\":4,\"successnum\":2,\"invoicetype\":\"10xdp,007\"}"), out);
        assertTrue(out.contains("\"billno\":\"HIS005\",\"executionstatus\":\"5\"}"), out);
        // Imported invoices carry use 03 and crediting status 00; invoice 12 keeps order A2 and
        // type 007.
        assertTrue(out.contains("{\"id\":12,\"orderno\":\"A2\",\"invoicetype\":\"007\",\"valueaddedtaxuses\":\"03\",\"creditingstatus\":\"00\"}"), out);
        assertTrue(out.contains("\"invoicetype\":\"10xdp\",\"valueaddedtaxuses\":\"03\",\"creditingstatus\":\"00\"}"), out);
    }

    @Test
    void operaSyncBuildsBillCenterBillsOfTodayAndSkipsPushedBillsAndUnreachableSystems() {
        // Both sync tasks run, then the bill-center bills and the interface log are dumped.
        String out = HostRunner.runScript("seed issuingtask/opera-seed.json\n"
                + "task SyncOperaDataTask\n"
                + "task SyncGourmetDataTask\n"
                + "dump sim_isomerism_bill_data billno,org.id,sim_isomerism_item_data.unpushamount\n"
                + "dump sim_bill_interface_log successnum,failnum\n");
        // Exactly two bills are built: F001 keeps 600.00 unpushed under org 100, and F002, bill
        // 30, has nothing left to push.
        assertTrue(out.contains("sim_isomerism_bill_data: 2 rows"), out);
        assertTrue(out.contains("\"billno\":\"F001\",\"org.id\":100,\"sim_isomerism_item_data.unpushamount\":600.00}"), out);
        assertTrue(out.contains("{\"id\":30,\"billno\":\"F002\",\"sim_isomerism_item_data.unpushamount\":0.00}"), out);
        // The log counts one bill saved and one failure; the Gourmet task still logs that it
        // finished.
        assertTrue(out.contains("\"successnum\":1,\"failnum\":1}"), out);
        assertTrue(out.contains("task kd.imc.sim.formplugin.issuing.task.SyncGourmetDataTask finished"), out);
    }

    @Test
    void pushFailTaskResendsMailsKeepsRefusedSmsForRetryAndPurgesOldRecords() {
        // One run of the push-fail task, after which the records' status, retry count and reason
        // are dumped.
        String out = HostRunner.runScript("seed issuingtask/pushfail-seed.json\n"
                + "task SyncPushFailMsgEmailTask\n"
                + "dump bdm_push_fail_record pushstatus,retrytimes,failreason\n");
        // Record 1 was resent: pushstatus 1, one retry, no reason left.
        assertTrue(out.contains("{\"id\":1,\"pushstatus\":\"1\",\"retrytimes\":1,\"failreason\":\"\"}"), out);
        // Record 2, an SMS, stays at pushstatus 0 after one retry, with the quota shortfall (1
        // needed, 0 left) as its reason.
        assertTrue(out.contains("{\"id\":2,\"pushstatus\":\"0\",\"retrytimes\":1,\"failreason\":\"税号91440300TEST00001的短信余量不足：本次需发送1条，剩余0条\"}"), out);
        // Records 3 and 4 end at pushstatus 2, one after three retries with a bad address, the
        // other because its invoice is missing.
        assertTrue(out.contains("{\"id\":3,\"pushstatus\":\"2\",\"retrytimes\":3,\"failreason\":\"邮箱格式不正确：not-a-mail\"}"), out);
        assertTrue(out.contains("{\"id\":4,\"pushstatus\":\"2\",\"retrytimes\":1,\"failreason\":\"发票不存在\"}"), out);
        // Record 5 is gone from the dump, so the task deleted it.
        assertFalse(out.contains("\"id\":5,"), out);
    }

    @Test
    void statusQueriesAnswerFromTheAuthoritysStateOfTheInvoice() {
        // 911 is voided on the device, then the ERP's rows are seeded back as normal: both channels refuse it
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=1\ntask FailAutoIssueTask\n"
                + "list sim_invoice_valid_list\nrow select billlistap 2\nitem inv_abolish\nopen sim_inv_prev_abolish\nset reason 开票有误 0\n"
                + "click doabolish\ncustom epnamequery foreachData 1\ncustom epnamequery foreachData\nseed outside/erp-lag.json\n"
                + "task SimHisInvDataImportTask\ndump sim_his_inv_data_imp_st billno,invoiceno,executionstatus,failreason\n");
        // HIS-RPA and HIS-LQ both fail (status 5) on the voided invoice with the same message.
        assertTrue(out.contains("\"billno\":\"HIS-RPA\",\"invoiceno\":\"00000101\",\"executionstatus\":\"5\",\"failreason\":\"查询失败：发票00000101已作废\"}"), out);
        assertTrue(out.contains("\"billno\":\"HIS-LQ\",\"invoiceno\":\"00000101\",\"executionstatus\":\"5\",\"failreason\":\"查询失败：发票00000101已作废\"}"), out);
        // HIS-LQ's other invoice, 00000102, still succeeds, so one failed invoice does not fail
        // the whole import.
        assertTrue(out.contains("\"billno\":\"HIS-LQ\",\"invoiceno\":\"00000102\",\"executionstatus\":\"4\""), out);
    }
}
