/*
 * Drives the all-electronic workbench over one positive and one negative bill. The positive bill
 * is issued, and the negative one is matched, gets a red confirmation applied, refused and issued,
 * and a revoke is then tried. Each custom event goes to the workbench's custom control and each
 * confirm answers the dialog that event raised, so the steps must run in script order. The dumps
 * show invoices, confirmation bills and bill states at the end.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBillAllEWorkbenchPluginTest {

    @Test
    void issuesPositiveBillsThenRedLettersTheNegativeOne() {
        // The negative tab's next step runs before matching so its refusal is checked; the
        // red-reason callback then completes the auto match.
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\ncontext org=100 user=1\n"
                + "open sim_alle_bill_process pks=910,911\nitem nextstep\ncustom customcontrolap process/positive/nextStep\nitem issue_positive\n"
                + "custom customcontrolap common/changeTab {\"tab\":\"negative\"}\nitem nextstep_negative_1\n"
                + "custom customcontrolap process/negative/autoMatch\n"
                + "callback chooseRedReason {\"pks\":[911],\"orgid\":100,\"manuallySize\":0,\"allSize\":1,\"matchrule\":1,\"redreason\":\"01\"}\n"
                + "item prestep_negative_1\nitem nextstep_negative_1\n"
                + "custom customcontrolap preview/negative/uploadRedConfirm\nconfirm confirm_apply yes\n"
                + "custom customcontrolap preview/negative/uploadRedConfirm\nconfirm confirm_apply yes\n"
                + "custom customcontrolap preview/negative/refuse\nconfirm refuse yes\n"
                + "custom customcontrolap preview/negative/issue\nconfirm issue_negative yes\n"
                + "custom customcontrolap preview/negative/revoke\nconfirm revoke yes\n"
                + "dump sim_vatinvoice billno,invoiceno,totalamount,infocode,invoicestatus\n"
                + "dump sim_red_confirm_bill confirmstatus,totalamount,redinvoiceid\ndump sim_original_bill billno,confirmstate,matchstatus\n");
        // Preview statistics for the positive bill: one invoice of 100.00.
        assertTrue(out.contains("params={statistics=[{\"invoiceAmount\":100.00,\"invoiceCount\":1,\"invoiceType\":\"10xdp\""), out);
        assertTrue(out.contains("> item issue_positive\nsuccess: 已提交开票1张，开具成功1张"), out);
        // Refused because no negative-bill matching has run yet.
        assertTrue(out.contains("> item nextstep_negative_1\ntip: 请先完成负数单据匹配"), out);
        assertTrue(out.contains("shown form sim_choose_red_reason status=ADDNEW params={pks=[911], manuallySize=0, allSize=1, orgid=100}"), out);
        // Once matched, stepping back is refused until the match is cancelled.
        assertTrue(out.contains("tip: 已进行负数单据匹配，无法返回上一步，请先取消匹配"), out);
        // The first upload of the red confirmation succeeds.
        assertTrue(out.contains("success: 红字确认单申请完成"), out);
        // A later step meets a confirmation that is no longer pending and is refused.
        assertTrue(out.contains("tip: 2") && out.contains("：红字确认单不是待确认状态"), out);
        assertTrue(out.contains("> confirm issue_negative yes\nsuccess: 已提交开票1张，开具成功1张"), out);
        // Revoking is refused once the red invoice has been issued.
        assertTrue(out.contains("：红字确认单已开具红字发票或已作废，不能撤销"), out);
        // The blue invoice ends with status 2 after being red-lettered.
        assertTrue(out.contains("\"billno\":\"QD-001\",\"invoiceno\":\"") && out.contains("\"totalamount\":113.00,\"invoicestatus\":\"2\"}"), out);
        assertTrue(out.contains("\"billno\":\"QD-002\",\"invoiceno\":\"") && out.contains("\"totalamount\":-45.20,\"infocode\":\""), out);
        // Only one confirmation bill exists, so the repeated upload did not add another.
        assertTrue(out.contains("sim_red_confirm_bill: 1 rows\n") && out.contains("\"confirmstatus\":\"01\",\"totalamount\":-45.20,\"redinvoiceid\":"), out);
        // Both the negative bill's confirmstate and its matchstatus change.
        assertTrue(out.contains("\"billno\":\"QD-002\",\"confirmstate\":\"2\",\"matchstatus\":\"1\"}"), out);
    }

    @Test
    void saveAndExitKeepsThePreviewInvoicesWithoutIssuing() {
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\ncontext org=100 user=1\n"
                + "open sim_alle_bill_process pks=910,911\nitem nextstep\ncustom customcontrolap process/positive/nextStep\n"
                + "item close_positive_2\nconfirm close_positive_2 yes\ndump sim_vatinvoice billno,invoiceno,issuestatus\n");
        // Save and exit stores one preview invoice with issuestatus 3 and issues nothing.
        assertTrue(out.contains("sim_vatinvoice: 1 rows\n") && out.contains(",\"billno\":\"QD-001\",\"issuestatus\":\"3\"}"), out);
    }

    @Test
    void specifiesTheBlueInvoiceOfANegativeBillAndModifiesItsMatchBill() {
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\ncontext org=100 user=1\n"
                + "open sim_alle_bill_process pks=910,911\nitem nextstep\ncustom customcontrolap process/positive/nextStep\nitem issue_positive\n"
                + "custom customcontrolap process/negative/invSpecify\nopen sim_invoice_specify\nrow select entryentity 0\nset matchtype 0 0\n"
                + "set blueinvoiceno 26000000000000000001 0\nset redreason 01 0\nclick btn_ok\nset amount -100.00 0\nset tax -13.00 0\n"
                + "click btn_ok\ncustom customcontrolap process/negative/queryNegativeBill\nshow\n"
                + "custom customcontrolap process/negative/modifyMatchBill {\"id\":911}\nopen sim_match_bill\nclose\nshow\n");
        // The first ok is refused because the entered amount does not match the blue invoice; the
        // second ok follows setting −100.00 amount and −13.00 tax.
        assertTrue(out.contains("error tip: 第[1]行，指定蓝票金额与填写金额不匹配"), out);
        assertTrue(out.contains("{negativeBillList=[{id=911, billno=QD-002, invoicetype=10xdp, buyername=购方甲公司, totalamount=-45.20, "
                + "matchstatus=1, matchbillid=911}]}"), out);
        // Closing the match bill form returns to the workbench, which then receives the auto-match
        // return event.
        assertTrue(out.contains("> close\nclosed sim_match_bill, back to sim_alle_bill_process\n"), out);
        assertTrue(out.contains("eventkey=process/negative/autoMatch/return"), out);
    }
}
