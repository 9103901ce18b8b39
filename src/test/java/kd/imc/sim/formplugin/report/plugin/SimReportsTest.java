/*
 * Runs the issued-invoice reports over a seeded May 2024 and checks their rows as the host prints
 * them: monthly use per business type, per-org and per-buyer totals with a grand-total row, and
 * sums by tax rate. Further tests cover an org filter, the drill-through from a buyer row, refused
 * date ranges, and the golden-tax report, which compares cloud records with the issuing
 * component's month summary.
 */
package kd.imc.sim.formplugin.report.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class SimReportsTest {

    /**
     * Every test starts from this same seed and context, org 100 and user 7.
     */
    private static final String SEED = "seed report/report-seed.json\ncontext org=100 user=7\n";
    /**
     * Report arguments covering the whole of May 2024, appended to each report line.
     */
    private static final String MAY = " startdate=2024-05-01 enddate=2024-05-31";

    @Test
    void reportsSumTheMonthsIssuedInvoicesPerOrgBizTypeBuyerAndRate() {
        // The buyer report is given two orgs, so rows for both org names appear, each with its own
        // total row.
        String out = HostRunner.runScript(SEED
                + "report sim_report_biztype" + MAY + "\n"
                + "report sim_report_buyer" + MAY + " org=@bdm_org:100,@bdm_org:200\n"
                + "report sim_report_invstatistics" + MAY + "\n");
        assertTrue(out.contains("bizname=房地产 monthlimit=50000.00 taxno=91440300MA5H000001 useamount=3130.00 usemonth=2024-05"), out);
        assertTrue(out.contains("bizname=成品油 monthlimit=8000.00 taxno=91440300MA5H000001 useamount=530.00 usemonth=2024-05"), out);
        assertTrue(out.contains("2 rows\n> report sim_report_buyer"), out);
        assertTrue(out.contains("orgname=华南公司 buyername=甲客户 buyertaxno=91440300AAAA000001 invoicetype=004 invoiceamount=800.00 totalamount=904.00 totaltax=104.00 invoicenum=2"), out);
        // Worked numbers: the first org's total row sums three invoices, 1400.00 net plus 134.00
        // tax, giving 1534.00. The first buyer's two invoices account for 800.00 net and 104.00
        // tax of that.
        assertTrue(out.contains("orgname=华南公司 buyername= buyertaxno= invoicetype=总计 invoiceamount=1400.00 totalamount=1534.00 totaltax=134.00 invoicenum=3"), out);
        assertTrue(out.contains("orgname=华北公司 buyername= buyertaxno= invoicetype=总计 invoiceamount=2000.00"), out);
        // The rate columns split the 1600.00 positive total into 1000.00 at 13%, 500.00 at 6% and
        // 100.00 at zero rate. zeropercent1 carries the whole zero-rate amount while zeropercent0
        // stays 0, and the actual-sales line is 200.00 lower at 1400.00.
        assertTrue(out.contains("statistics_items=销项正数金额 total=1600.00 thirteenpercent=1000.00 ninepercent=0 sixpercent=500.00 fivepercent=0 threepercent=0 zeropercent=100.00 otherpercent=0 zeropercent0=0 zeropercent1=100.00"), out);
        assertTrue(out.contains("statistics_items=实际销售金额 total=1400.00 thirteenpercent=800.00"), out);
        assertTrue(out.contains("statistics_items=已开发票份数 total=3 "), out);
    }

    @Test
    void statisticsOfTheChosenOrgOnly() {
        String out = HostRunner.runScript(SEED + "report sim_report_invstatistics" + MAY + " org=@bdm_org:200\n");
        assertTrue(out.contains("salername=北京华北贸易有限公司 salertaxno=91110000MA0B000002 statistics_items=销项正数金额 total=2000.00"), out);
        // Org 200's statistics must not mention the other org's seller at all.
        assertTrue(!out.contains("深圳华南科技有限公司"), out);
    }

    @Test
    void aBuyerRowLinksToItsInvoices() {
        String out = HostRunner.runScript(SEED + "report sim_report_buyer" + MAY + " org=@bdm_org:100\nlink buyername 0\nlist sim_vatinvoice\nshow\n");
        // Linking row 0's buyer name opens the invoice list filtered to invoices 901 and 903 only.
        assertTrue(out.contains("billlistap: rows [901, 903]\n"), out);
    }

    @Test
    void refusedQueries() {
        // Five refused queries, in order: start after end, a span over a year, an end date left
        // empty while the start is set, a count month in the future, and an empty issuing device.
        // Each prints a tip followed by "query refused".
        String out = HostRunner.runScript(SEED
                + "report sim_report_buyer startdate=2024-06-01 enddate=2024-05-31\n"
                + "report sim_report_biztype startdate=2023-01-01 enddate=2024-05-31\n"
                + "report sim_report_biztype startdate=2024-05-01 enddate=null\n"
                + "report sim_report_goldentax countdate=2999-01-01\n"
                + "report sim_report_goldentax issuedevice=\n");
        assertTrue(out.contains("tip: 开始日期需小于结束日期\nquery refused"), out);
        assertTrue(out.contains("tip: 查询时间段不能超过一年\nquery refused"), out);
        assertTrue(out.contains("tip: 查询时间段需同时选择或则同时不选\nquery refused"), out);
        assertTrue(out.contains("tip: 统计的月份不能为空，且不能大于当前时间\nquery refused"), out);
        assertTrue(out.contains("tip: 开票设备不能为空\nquery refused"), out);
    }

    @Test
    void goldenTaxReportSetsTheDevicesInvoicesInTheCloudAgainstTheComponentsMonthSummary() {
        // G1, G2 are issued through the component now; the red invoice of this month is only in the cloud
        String out = HostRunner.runScript(SEED + "task FailAutoIssueTask\nreport sim_report_goldentax\n");
        // Counts: two positive invoices appear in both sources, and one red invoice exists only in
        // the cloud, so datadiffer is cloud minus component.
        assertTrue(out.contains("countname=正数发票份数 sourcecloud=2 sourcegolden=2 datadiffer=0"), out);
        assertTrue(out.contains("countname=负数发票份数 sourcecloud=1 sourcegolden=0 datadiffer=1"), out);
        assertTrue(out.contains("countname=销项正数金额 sourcecloud=1500.00 sourcegolden=1500.00 datadiffer=0.00"), out);
        // Worked numbers: the cloud's 1300.00 is the 1500.00 positive amount less 200.00, so the
        // difference is 1300 − 1500 = −200.00. The tax-inclusive totals give 1434 − 1660 =
        // −226.00.
        assertTrue(out.contains("countname=实际销售金额 sourcecloud=1300.00 sourcegolden=1500.00 datadiffer=-200.00"), out);
        assertTrue(out.contains("countname=价税合计统计 sourcecloud=1434.00 sourcegolden=1660.00 datadiffer=-226.00\n16 rows"), out);
    }
}
