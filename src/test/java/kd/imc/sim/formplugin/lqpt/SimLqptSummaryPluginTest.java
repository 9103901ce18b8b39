/*
 * Exercises the monthly summary of lqpt invoices: the summary task, the list's confirm, cancel and
 * query items, and the new-summary form. Most tests start from the SEED prefix and read results
 * with the DUMP command. The last test instead issues invoices through FailAutoIssueTask and
 * queries the current month.
 */
package kd.imc.sim.formplugin.lqpt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class SimLqptSummaryPluginTest {

    /**
     * Seeds the lqpt data and sets org 100 and user 1 as the context.
     */
    private static final String SEED = "seed lqpt/seed.json\ncontext org=100 user=1\n";
    /**
     * Dumps each summary's enterprise, month, status and blue and red counts, amounts and taxes.
     */
    private static final String DUMP = "dump sim_lqpt_summary epinfo,summarymonth,summarystatus,bluenum,blueamount,bluetax,rednum,redamount,redtax\n";

    @Test
    void taskSumsLastMonthsLqptInvoicesButKeepsConfirmedSummaries() {
        String out = HostRunner.runScript(SEED + "task sim_lqpt_summary_task\n" + DUMP);
        // Confirmed summary 501 keeps status 1 and its single blue invoice, and is listed first of
        // the two rows.
        assertTrue(out.contains("sim_lqpt_summary: 2 rows\n  {\"id\":501,\"epinfo\":301,\"summarymonth\":\"2024-05-01 00:00:00\",\"summarystatus\":\"1\",\"bluenum\":1}\n"), out);
        // Enterprise 300's summary stays unconfirmed with its totals rebuilt: the blue tax 195.00
        // is 13% of 1500.00, and the red tax -26.00 is 13% of -200.00.
        assertTrue(out.contains("\"epinfo\":300,\"summarymonth\":\"2024-05-01 00:00:00\",\"summarystatus\":\"0\",\"bluenum\":2,"
                + "\"blueamount\":1500.00,\"bluetax\":195.00,\"rednum\":1,\"redamount\":-200.00,\"redtax\":-26.00}"), out);
    }

    @Test
    void listConfirmsAndCancelsTheSelectedSummaries() {
        // The first row is confirmed under the default org filter; the filter then moves to org
        // 101, where the first row is cancelled.
        String out = HostRunner.runScript(SEED + "open sim_lqpt_summary_list\nset summarymonthfilter 2024-05-01\n"
                + "row select billlistap 0\nitem summary_confirm\nset orgfilter 101\nrow select billlistap 0\nitem summary_cancel\n"
                + "dump sim_lqpt_summary summarystatus\n");
        assertTrue(out.contains("success: 取消确认成功。\n"), out);
        // Summary 500 ends confirmed and 501 falls back to status 0.
        assertTrue(out.contains("{\"id\":500,\"summarystatus\":\"1\"}\n  {\"id\":501,\"summarystatus\":\"0\"}"), out);
    }

    @Test
    void listQueriesTheAuthoritysSummaryAndNewSummaryTakesTheEnterprise() {
        // Confirm is first pressed with no row selected. The first row's org link is then opened
        // and queried under each org filter, and finally a new summary is opened and org 101 is
        // picked.
        String out = HostRunner.runScript(SEED + "open sim_lqpt_summary_list\nset summarymonthfilter 2024-05-01\n"
                + "item summary_confirm\nlink org_name 0\nitem summary_query\n" + DUMP + "set orgfilter 101\nitem summary_query\n"
                + "item new\nopen sim_lqpt_summary\nf7 org @bos_org\nset org 101\nshow\n");
        // With no selection, confirm only shows a tip; the org link opens summary 500 for editing.
        assertTrue(out.contains("tip: 请选择要执行的数据。\n> link org_name 0\nshown form sim_lqpt_summary status=EDIT pk=500"), out);
        // After the query, enterprise 300's summary shows status 1 with zero blue invoices.
        assertTrue(out.contains("\"epinfo\":300,\"summarymonth\":\"2024-05-01 00:00:00\",\"summarystatus\":\"1\",\"bluenum\":0,"), out);
        // Querying under org 101 raises this business exception.
        assertTrue(out.contains("error: KDBizException: 销方税号、月份和平台编号不能为空"), out);
        assertTrue(out.contains("f7 org bos_org rows [100, 101]"), out);
        // Picking org 101 on the new form fills the enterprise as 301 and the role as 2; the org
        // picker offered orgs 100 and 101.
        assertTrue(out.contains("  epinfo = bdm_enterprise_baseinfo#301\n  enterpriserole = 2\n"), out);
    }

    @Test
    void listQuerySkipsAnEnterpriseWithoutItsInfoAndSavesTheOthers() {
        // Enterprise info 311 is deleted before querying orgs 100 and 101 together.
        String out = HostRunner.runScript(SEED + "op bdm_enterprise_info delete 311\nopen sim_lqpt_summary_list\n"
                + "set summarymonthfilter 2024-05-01\nf7 orgfilter @bos_org:100,101\nitem summary_query\n" + DUMP);
        // Enterprise 300's summary is still saved although the other enterprise lacks its info.
        assertTrue(out.contains("\"epinfo\":300,\"summarymonth\":\"2024-05-01 00:00:00\",\"summarystatus\":\"1\",\"bluenum\":0,"), out);
    }

    @Test
    void lqptSellersInvoicesIssueOnLqptAndCountInTheMonthSummary() {
        // The month filter is the first day of the current month, taken at run time.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=100 user=1\ntask FailAutoIssueTask\n"
                + "open sim_lqpt_summary_list\nset summarymonthfilter " + LocalDate.now().withDayOfMonth(1) + "\nitem summary_query\n" + DUMP);
        // The two invoices issued by FailAutoIssueTask count as two blue invoices, 800.0 net and
        // 69.0 tax.
        assertTrue(out.contains("\"summarystatus\":\"1\",\"bluenum\":2,\"blueamount\":800.0,\"bluetax\":69.0,\"rednum\":0,"), out);
    }
}
