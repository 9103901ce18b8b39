/*
 * Exercises the all-electronic account-check form. Seeded invoices are issued and one is deleted
 * from the platform, then the query compares the platform's invoices for the period with the tax
 * authority's. The checks cover the result rows, the summary label and what each row's link opens,
 * and a second test collects the refusal for each invalid or missing filter.
 */
package kd.imc.sim.formplugin.report.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class SimAllEleAccountCheckPluginTest {

    /**
     * Shared prefix for a session on org 300 with the invoice type already set, so each refusal
     * step only has to break one filter.
     */
    private static final String OPEN = "seed report/account-check-seed.json\ncontext org=300 user=7\n"
            + "open sim_alle_account_check\nset invoicetypeintvalue 10xdp\n";

    @Test
    void checkSetsTheMonthsInvoicesAgainstTheTaxAuthoritysAndLinksShowInvoiceOrFile() {
        // S1..S3 are issued on the all-electronic channel, then S2 is deleted from the platform; S3 was saved with a wrong total
        String out = HostRunner.runScript("seed report/account-check-seed.json\ncontext org=300 user=7\n"
                + "task FailAutoIssueTask\nop sim_vatinvoice delete 955\n"
                + "open sim_alle_account_check\nset invoicetypeintvalue 10xdp\nitem query\nshow\n"
                + "link invoiceno 0\nlink invoiceno 1\nlink invoiceno 3\n");
        // Expected invoice numbers start with the last two digits of the current year followed by
        // zeros, so the prefix is built at run time. For 2024 it is "24", then seventeen zeros,
        // then the row's final digit, 20 digits in all.
        String no = "\"invoiceno\":\"" + java.time.LocalDate.now().getYear() % 100 + "00000000000000000";
        assertTrue(out.contains("0 {\"seq\":1," + no + "1\",\"salername\":\"上海数电科技有限公司\",\"org\":\"bdm_org#300\",\"buyername\":\"张三（个人）\""), out);
        assertTrue(out.matches("(?s).*\"totalamount\":56\\.50,\"invoiceamount\":50\\.00,\"totaltax\":6\\.50,\"checkstatus\":\"1\",\"pdfurl\":\"http://127\\.0\\.0\\.1/file/s1\\.pdf\"}.*"), out);
        assertTrue(out.contains("1 {\"seq\":2," + no + "2\",\"salername\":\"上海数电科技有限公司\",\"buyername\":\"戊客户\""), out);
        // Row 1 is S2, which was removed from the platform, and it fails with reason 2. The 120.00
        // row fails with reason 0 and row 3 with reason 1, so the label reports one success and
        // three failures.
        assertTrue(out.contains("\"totalamount\":318.00,\"invoiceamount\":300.00,\"totaltax\":18.00,\"checkstatus\":\"0\",\"failreason\":\"2\"}"), out);
        assertTrue(out.contains("\"totalamount\":120.00,\"invoiceamount\":100.00,\"totaltax\":6.00,\"checkstatus\":\"0\",\"failreason\":\"0\",\"pdfurl\":\"\"}"), out);
        assertTrue(out.contains("3 {\"seq\":4,\"invoiceno\":\"26310000000000000091\""), out);
        assertTrue(out.contains("\"checkstatus\":\"0\",\"failreason\":\"1\",\"pdfurl\":\"\"}\n  labelap: text=对账成功：1张发票\t\t\t对账失败：3张发票"), out);
        // The link on row 0 opens the stored pdf URL, and the port is matched loosely. Row 1 (S2)
        // opens a file URL built from a seller tax number and a 20-digit number, and row 3 opens
        // invoice 951 in view mode.
        assertTrue(out.matches("(?s).*> link invoiceno 0\nopen url: http://127\\.0\\.0\\.1:\\d+/file/s1\\.pdf\n"
                + "> link invoiceno 1\nopen url: http://127\\.0\\.0\\.1:\\d+/taxinvoice/file/91310000MA1K000003/_\\d{20}\\.pdf\n.*"), out);
        assertTrue(out.contains("> link invoiceno 3\nshown form sim_vatinvoice status=VIEW pk=951\n"), out);
    }

    @Test
    void refusedChecks() {
        // Each query runs after one filter is broken: an empty invoice type, an empty org, an org
        // whose tax number has no all-electronic account, a start date more than 31 days back, and
        // finally an empty start date. report-seed.json is loaded partway through the script so
        // that org 100 exists for the third case.
        String out = HostRunner.runScript(OPEN
                + "set invoicetypeintvalue null\nitem query\nset invoicetypeintvalue 10xdp\n"
                + "set orgname null\nitem query\nseed report/report-seed.json\nset orgname @bdm_org:100\nitem query\n"
                + "set starttime 2000-01-01\nitem query\nset starttime null\nitem query\n");
        assertTrue(out.contains("error: KDBizException: 时间间隔最大为31天"), out);
        assertTrue(out.contains("error: KDBizException: 开始日期必填"), out);
        assertTrue(out.contains("error: KDBizException: 发票类型必填"), out);
        assertTrue(out.contains("error: KDBizException: 组织必填"), out);
        assertTrue(out.contains("税号:[91440300MA5H000001]未查询到账号信息，请前往基础资料-企业管理-数电配置进行相关配置"), out);
    }
}
