/*
 * Runs scheduled invoice tasks against seeded data and checks their effects through table dumps
 * and task messages. The tasks reissue failed auto-issued invoices, sync an invoice back from a
 * device, and page a seller's all-electronic invoices for account checks. Others bring in invoices
 * received from a cloud service and sync invoice files with callbacks. Four of the six tests run
 * FailAutoIssueTask first, so the later tasks work on the invoices it issued.
 */
package kd.imc.sim.schedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class ScheduleTasksTest {

    @Test
    void failedAutoIssuesOfTheLastWeekAreIssuedAgain() {
        String out = HostRunner.runScript("seed schedule/failissue-seed.json\n"
                + "task FailAutoIssueTask\n"
                + "dump sim_vatinvoice issuestatus,invoiceno,result\n");
        // Invoice 11 gets a 20-digit number and invoice 12 an 8-digit one. Both end with
        // issuestatus "0" and an empty result.
        assertTrue(Pattern.compile("\\{\"id\":11,\"issuestatus\":\"0\",\"invoiceno\":\"\\d{20}\",\"result\":\"\"}").matcher(out).find(), out);
        assertTrue(Pattern.compile("\\{\"id\":12,\"issuestatus\":\"0\",\"invoiceno\":\"\\d{8}\",\"result\":\"\"}").matcher(out).find(), out);
        // Invoices 13 and 14 keep status "2" along with their failure messages: a row-1 tax
        // difference over 0.06, and a network timeout.
        assertTrue(out.contains("{\"id\":13,\"issuestatus\":\"2\",\"result\":\"第1行税额误差超过0.06\"}"), out);
        assertTrue(out.contains("{\"id\":14,\"issuestatus\":\"2\",\"result\":\"网络超时\"}"), out);
    }

    @Test
    void deviceSyncBringsBackAnInvoiceIssuedOnTheServerAndTheNoticeClickTellsTheResult() {
        // Start and end date are both today. invoiceType is left open so each task call appends
        // its own value.
        String request = "{\"taxNo\":\"91440300TEST00001\",\"orgId\":100,\"equipmentType\":\"9\",\"equipmentNo\":\"LY001\",\"startDate\":\""
                + LocalDate.now() + "\",\"endDate\":\"" + LocalDate.now() + "\",\"invoiceType\":";
        // Invoice 12 is deleted after issuing, and the device sync then runs twice. With type
        // "007" it brings one invoice back; with "-1" the task fails.
        String out = HostRunner.runScript("seed schedule/failissue-seed.json\n"
                + "task FailAutoIssueTask\n"
                + "op sim_vatinvoice delete 12\n"
                + "task SyncDevInvoiceTask {\"request\":" + request + "\"007\"}}\n"
                + "task SyncDevInvoiceTask {\"request\":" + request + "\"-1\"}}\n"
                + "dump sim_vatinvoice orderno,issuestatus,jqbh\n");
        assertTrue(out.contains("message: 同步成功1条发票"), out);
        // The restored row is order A2, with status "0" and the machine number LY001 from the
        // request.
        assertTrue(out.contains("\"orderno\":\"A2\",\"issuestatus\":\"0\",\"jqbh\":\"LY001\"}"), out);
        assertTrue(out.contains("message: 任务执行失败，提示为该盘类型需要指定发票种类进行同步"), out);
    }

    @Test
    void accountCheckQueryPagesTheSellersAllElectronicInvoicesOnly() {
        // Uses the same one-day window, with the seller tax number appended on each call.
        String request = "{\"startDate\":\"" + LocalDate.now() + "\",\"endDate\":\"" + LocalDate.now() + "\",\"sellerTaxNo\":";
        String out = HostRunner.runScript("seed schedule/failissue-seed.json\n"
                + "task FailAutoIssueTask\n"
                + "task AllEleInvoiceBodyQueryTask {\"request\":" + request + "\"91440300TEST00001\"}}\n"
                + "task AllEleInvoiceBodyQueryTask {\"request\":" + request + "\"91110000NOINVOICE\"}}\n"
                // the service's own answer of failure (here: its address, the settings' row, blanked)
                + "seed schedule/no-allele-url-seed.json\n"
                + "task AllEleInvoiceBodyQueryTask {\"request\":" + request + "\"91440300TEST00001\"}}\n");
        // The seller with invoices gets a successful answer whose list includes a type 26 invoice:
        // 100.00 plus 13.00 tax makes 113.00.
        assertTrue(Pattern.compile("task data: \\{\"errMsg\":\"查询成功\",\"responseLists\":\\[\\{\"invoiceAmount\":100.00,.*\"invoiceType\":26,"
                + "\"sellerTaxNo\":\"91440300TEST00001\",\"totalAmount\":113.00,\"totalTaxAmount\":13.00}],\"success\":true}").matcher(out).find(), out);
        // A tax number with no invoices still succeeds, with an empty list.
        assertTrue(out.contains("task data: {\"errMsg\":\"查询成功\",\"responseLists\":[],\"success\":true}"), out);
        // After the blanking seed, the task answers success false with the not-configured message.
        assertTrue(out.contains("task data: {\"errMsg\":\"未配置数电发票服务地址或接口\",\"success\":false}"), out);
    }

    @Test
    void awsSyncCreatesATaskPerConfiguredTaxNoAndBringsInTheCloudsInvoicesOfItsWindow() {
        // Four invoices are queued as received through repairInvoice before the task runs.
        String out = HostRunner.runScript("seed schedule/aws-seed.json\n"
                + "receive repairInvoice [{\"invoicecode\":\"044031900111\",\"invoiceno\":\"10000001\",\"invoicestatus\":\"0\"},"
                + "{\"invoicecode\":\"044031900111\",\"invoiceno\":\"10000002\",\"invoicestatus\":\"6\"},"
                + "{\"invoicecode\":\"044031900111\",\"invoiceno\":\"10000003\",\"invoicestatus\":\"0\"},"
                + "{\"invoicecode\":\"033001900211\",\"invoiceno\":\"20000002\",\"invoicestatus\":\"0\"}]\n"
                + "task SyncAwsInvoiceTask\n"
                + "dump sim_vatinvoice invoiceno,invoicestatus,orgid,items.goodsname\n"
                + "dump bdm_his_sync_log tax_no,status,success\n");
        // Only two of the four end up in sim_vatinvoice.
        assertTrue(out.contains("sim_vatinvoice: 2 rows"), out);
        assertTrue(out.contains("{\"id\":12,\"invoiceno\":\"10000002\",\"invoicestatus\":\"6\"}"), out);
        // Invoice 10000001 gets organisation 100 and its item goods name; invoice 10000002 keeps
        // status "6".
        assertTrue(out.contains("\"invoiceno\":\"10000001\",\"invoicestatus\":\"0\",\"orgid\":100,\"items.goodsname\":\"*谷物*稻谷\"}"), out);
        assertTrue(out.contains("bdm_his_sync_log: 2 rows"), out);
        // Two sync log rows are written. The one for this tax number has status "1" and counts 2
        // successes.
        assertTrue(out.contains("\"tax_no\":\"91440300MA5G0000XY\",\"status\":\"1\",\"success\":2}"), out);
    }

    @Test
    void anAwsSyncedInvoiceKeepsItsIssueTimeAsADateForDateRangedReports() {
        // The report range runs from three days ago to today, for organisation 100.
        String out = HostRunner.runScript("seed schedule/aws-seed.json\ncontext org=100 user=1\n"
                + "receive repairInvoice [{\"invoicecode\":\"044031900111\",\"invoiceno\":\"10000001\",\"invoicestatus\":\"0\"}]\ntask SyncAwsInvoiceTask\n"
                + "report sim_report_buyer startdate=" + LocalDate.now().minusDays(3) + " enddate=" + LocalDate.now() + " org=@bdm_org:100\n");
        // The synced invoice shows up with type 026 and amount 100.00, while buyertaxno prints as
        // null.
        assertTrue(out.contains("row: orgname=深圳收购站 buyername=深圳食品有限公司 buyertaxno=null invoicetype=026 invoiceamount=100.00"), out);
    }

    @Test
    void invoiceFileSyncKeepsTheIssuedFilesAndCallsBackOnlyInvoicesWithTheirPdf() {
        // Invoices are issued first, then the file task runs over the sim_vatinvoice_file rows.
        String out = HostRunner.runScript("seed schedule/file-seed.json\n"
                + "task FailAutoIssueTask\n"
                + "task SimVatInvoiceFileTask\n"
                + "dump sim_vatinvoice_file localfilestatus,remotefilestatus\n"
                + "dump invsm_callback_log invoiceid,callback_status\n");
        // Files 31 and 34 end with localfilestatus "1" and file 32 with remotefilestatus "1".
        // Files 35 and 36 stay at "0".
        assertTrue(out.contains("{\"id\":31,\"localfilestatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":32,\"remotefilestatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":34,\"localfilestatus\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":35,\"localfilestatus\":\"0\"}"), out);
        assertTrue(out.contains("{\"id\":36,\"localfilestatus\":\"0\"}"), out);
        // Only invoices 11 and 12 get a callback log row, both with status "0".
        assertTrue(out.contains("invsm_callback_log: 2 rows"), out);
        assertTrue(out.contains("\"invoiceid\":11,\"callback_status\":\"0\"}"), out);
        assertTrue(out.contains("\"invoiceid\":12,\"callback_status\":\"0\"}"), out);
    }
}
