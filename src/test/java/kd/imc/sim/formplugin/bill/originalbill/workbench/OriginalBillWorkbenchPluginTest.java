/*
 * Runs the invoicing workbench over two seeded bills: initialise, merge, move to preview, save the
 * preview invoices and issue them. OPEN and ISSUE are script prefixes shared with the print tip
 * and statistics tests, so changing them changes those tests too. The single test then repeats
 * steps to check the repeat-invoicing prompts.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBillWorkbenchPluginTest {

    /**
     * Ends with bill/init, because the later steps assume an initialised workbench.
     */
    static final String OPEN = "seed src/test/resources/workbench/seed.json\ncontext org=100 user=1\nopen sim_bill_process pks=900,902\n"
            + "custom customcontrolap bill/init\n";
    /** 合并（各自一张）、进入预览、保存、开票 */
    static final String ISSUE = OPEN + "custom customcontrolap bill/mergebill {\"pks\":[900,902],\"mergeBill\":true}\n"
            + "custom customcontrolap process/nextstep\nconfirm bill_process_check_remark yes\ncustom customcontrolap preview/save_data\n"
            + "confirm data_save yes\ncallback sim_data_save_tip \"issue\"\ncustom customcontrolap preview/confirm_issues\n";

    @Test
    void mergesPreviewsSavesAndIssuesBills() {
        // Saving before any preview is refused. The ISSUE steps then run without their OPEN
        // prefix, because OPEN has already run.
        String out = HostRunner.runScript(OPEN + "custom customcontrolap preview/save_data\n"
                + ISSUE.substring(OPEN.length()) + "custom customcontrolap process/nextstep\n"
                + "custom customcontrolap bill/mergebill {\"pks\":[900]}\nconfirm bill/mergebill no\n"
                + "dump sim_vatinvoice billno,invoicetype,invoiceno,issuestatus,totalamount\ndump sim_bill_inv_relation sbillid,pushtype\n"
                + "dump sim_original_bill billno,confirmstate\n");
        assertTrue(out.contains("tip: 没有可保存的预览发票，请先进入预览"), out);
        assertTrue(out.contains("confirm YesNo: 单据KP-003含建筑服务类商品，开票备注未填写，是否继续？ [bill_process_check_remark]"), out);
        // 200 at 13 % gives 226.00 for type 007, and 100 at 9 % gives 109.00 for type 004.
        assertTrue(out.contains("shown form sim_bill_preview_statistics status=ADDNEW params={statistics=[{\"invoiceAmount\":200.00,\"invoiceCount\":1,"
                + "\"invoiceType\":\"007\",\"totalAmount\":226.00,\"totalTax\":26.00},{\"invoiceAmount\":100.00,\"invoiceCount\":1,"), out);
        assertTrue(out.contains("success: 已提交开票2张，开具成功2张"), out);
        // Going to the next step again finds invoices already generated and asks before
        // continuing.
        assertTrue(out.contains("confirm YesNo: 所选单据已生成过发票，是否继续处理？ [isWorkBenchExsit]"), out);
        // This prompt is answered no, so no second invoice is made.
        assertTrue(out.contains("继续执行可能重复开票，是否继续？ [bill/mergebill]"), out);
        assertTrue(out.contains("\"billno\":\"KP-001\",\"invoicetype\":\"007\",\"invoiceno\":\"00000001\",\"issuestatus\":\"0\",\"totalamount\":226.00}"), out);
        assertTrue(out.contains("\"billno\":\"KP-003\",\"invoicetype\":\"004\",\"invoiceno\":\"00000001\",\"issuestatus\":\"0\",\"totalamount\":109.00}"), out);
        // One relation row for each issued invoice.
        assertTrue(out.contains("sim_bill_inv_relation: 2 rows\n  {\"id\":"), out);
        // KP-002 was not among the opened pks, so its confirmstate stays 0.
        assertTrue(out.contains("\"billno\":\"KP-001\",\"confirmstate\":\"2\"}") && out.contains("\"billno\":\"KP-002\",\"confirmstate\":\"0\"}"), out);
    }
}
