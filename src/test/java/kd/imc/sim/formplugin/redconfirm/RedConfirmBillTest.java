/*
 * Runs the red confirm bill example scripts from the examples folder and checks adding, the list
 * actions, saving, uploading, rolling back, downloading, the automatic tasks and the row checks.
 * run rewrites the seed files to the current year, and turns the output back into fixed year and
 * day strings, so the assertions can hold constant numbers. The check example runs once and its
 * output is shared by four tests. The sales-discount test calls the host directly with the
 * examples seed, without any rewriting.
 */
package kd.imc.sim.formplugin.redconfirm;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

/**
 * The red confirm bill examples. The platform stand-in numbers all-electronic invoices by the year ("yy" + sequence) and
 * red confirm bills by the day: the seed's blue invoice numbers are made this year's, and the output is read with
 * 26 and 20261210 for this year and today.
 */
class RedConfirmBillTest {

    /**
     * Output of the check example, null until the first call to check fills it; the tests below
     * read it only after calling check in the same assertion.
     */
    private static String checkOut;

    /**
     * Runs one example script with today's year and day. Both seed files are copied to temporary
     * files with their invoice numbers moved to the current year. The script's seed lines are
     * pointed at these copies, and the ops seed line into the examples folder. extraSeed goes
     * right after the main seed path: "" leaves the line as it is, while a value starting with a
     * newline adds a further seed command.
     */
    static String run(String example, String extraSeed) throws Exception {
        // Both formats come from one Date, so the year and the day always agree within a single
        // run.
        Date now = new Date();
        String yy = new SimpleDateFormat("yy").format(now);
        String day = new SimpleDateFormat("yyyyMMdd").format(now);
        Path seed = Files.createTempFile("red-confirm-seed", ".json");
        // Only quoted values that start with the fixed year prefix and six zeros are changed, so
        // other numbers in the seed stay as they are.
        Files.write(seed, read("red-confirm-seed.json").replace("\"26000000", "\"" + yy + "000000").getBytes(StandardCharsets.UTF_8));
        Path checkSeed = Files.createTempFile("red-confirm-check-seed", ".json");
        Files.write(checkSeed, read("red-confirm-check-seed.json").replace("\"26000000", "\"" + yy + "000000").getBytes(StandardCharsets.UTF_8));
        String script = read(example).replace("seed red-confirm-seed.json", "seed " + seed + extraSeed)
                .replace("seed red-confirm-check-seed.json", "seed " + checkSeed)
                .replace("seed red-confirm-ops", "seed examples/red-confirm-ops");
        // Maps back only quoted or "="-preceded values made of the current two-digit year and
        // sixteen zeros. Every occurrence of today's yyyyMMdd string is also replaced, wherever it
        // appears in the output.
        return HostRunner.runScript(script).replace("\"" + yy + "0000000000000000", "\"260000000000000000")
                .replace("=" + yy + "0000000000000000", "=260000000000000000").replace(day, "20261210");
    }

    /**
     * Reads examples/<name> from the working directory as UTF-8, so tests must run from the
     * project root.
     */
    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8);
    }

    @Test
    void addsABillFromABlueInvoiceAndUploadsIt() throws Exception {
        String out = run("red-confirm-add.txt", "");
        // Saving without a blue invoice number is refused first.
        assertTrue(out.contains("error tip: 对应蓝票号码不能为空"), out);
        // The "service ended" reason is refused for goods codes starting with 1 or 2. The message
        // gives the cumulative red amount already applied for, -200.00.
        assertTrue(out.contains("save: not done: 明细的税收分类编码以1、2开头，冲红原因不允许选择“服务终止”！ 单据编号为:，原蓝票号码26000000000000000001，"
                + "当前已申请红字确认总额为:-200.00"), out);
        // A positive quantity typed into row 1 is refused with the non-positive rule.
        assertTrue(out.contains("num[1] = -20.0\ntip: 红字确认单明细的数量、金额不能大于0"), out);
        // The saved bill is uploaded: -11.70 tax is 13% of -90.00, and the row's -5.20 is 13% of
        // -40.00.
        assertTrue(out.contains("\"redreason\":\"02\",\"uploadstatus\":\"1\",\"confirmstatus\":\"01\",\"invoiceamount\":-90.00,\"totaltax\":-11.70,"
                + "\"items.num\":-4.0,\"items.amount\":-40.00,\"items.tax\":-5.20}"), out);
        assertTrue(out.contains("\"applicant\":\"1\",\"originalinvoiceno\":\"26000000000000000002\",\"billkey\":\"rim_inv_electric\","
                + "\"invoiceamount\":-500.0"), out);
    }

    @Test
    void submitsConfirmsRefusesAndWritesOffFromTheList() throws Exception {
        String out = run("red-confirm-list.txt", "");
        // The list first enters two bills from the platform and refuses to confirm bill 2, which
        // is not awaiting confirmation.
        assertTrue(out.contains("success: 红字确认单录入成功:2条，失败:0条"), out);
        assertTrue(out.contains("tip: 红字确认单20261210000000000002：不是待确认的状态"), out);
        assertTrue(out.contains("shown form sim_show_invoice_dialog status=ADDNEW params={invoiceno=26000000000000000003}"), out);
        assertTrue(out.contains("success: 下载成功，成功2条"), out);
        // Bill 701 ends confirmed (04) and issued with its red invoice number; bill 702 ends at
        // 06.
        assertTrue(out.contains("{\"id\":701,\"number\":\"20261210000000000001\",\"confirmstatus\":\"04\",\"issuestatus\":\"0\",\"invoiceno\":\"26000000000000000003\""), out);
        assertTrue(out.contains("{\"id\":702,\"number\":\"20261210000000000002\",\"confirmstatus\":\"06\""), out);
        // The blue invoice is fully written off: status 3 with no red amount left of its 500.0.
        assertTrue(out.contains("\"invoicestatus\":\"3\",\"invoiceamount\":500.0,\"remainredamount\":0.0}"), out);
    }

    @Test
    void savesUploadsAndRollsBack() throws Exception {
        // Runs save, upload and rollback over several bills.
        String out = run("red-confirm-ops.txt", "");
        // Bill 706 fails on its delivery address, on the row sum against the header, and then on
        // upload because its blue invoice is missing; only 701 goes through.
        assertTrue(out.contains("error 706: 交付邮箱li@gz格式不正确\nerror 706: 明细金额之和与单据头不含税金额不一致\n"), out);
        assertTrue(out.contains("error 706: 流水号LS-706上传失败，蓝字发票不存在\nfailed, done for [701]"), out);
        assertTrue(out.contains("sim_red_confirm_bill: 5 rows\n  {\"id\":701,\"number\":\"20261210000000000001\",\"uploadstatus\":\"1\",\"confirmstatus\":\"03\""), out);
        assertTrue(out.contains("{\"id\":705,\"number\":\"N-705\",\"uploadstatus\":\"1\",\"confirmstatus\":\"04\"}"), out);
        // Rolling back clears the source bill's info code, resets its push status to -1 and
        // deletes every match relation.
        assertTrue(out.contains("\"sim_original_bill_item.subentryentity.infocode\":\"\",\"sim_original_bill_item.subentryentity.pushstatus\":\"-1\"}\n"
                + "> dump sim_match_inv_relation\nsim_match_inv_relation: 0 rows"), out);
    }

    @Test
    void handlesDownloadsAndRunsTheAutomaticTasks() throws Exception {
        // Seeds the task_date setting as today's day of the month. The "d" format has no leading
        // zero, for example 5 on the fifth. The seed is passed as extraSeed, so it loads right
        // after the main seed.
        Path today = Files.createTempFile("red-confirm-today", ".json");
        Files.write(today, ("{\"bdm_param_config\": [{\"id\": 41, \"config_type\": \"sim_his_inv_data_imp\", \"config_key\": \"task_date\", "
                + "\"config_value\": \"" + new SimpleDateFormat("d").format(new Date()) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        String out = run("red-confirm-tasks.txt", "\nseed " + today);
        // The download task enters three bills; the confirm step fails for one that is not
        // awaiting confirmation.
        assertTrue(out.contains("task data: {\"errMsg\":\"红字确认单录入成功:3条，失败:0条\""), out);
        assertTrue(out.contains("失败:1条,失败原因：红字确认单20261210000000000003：不是待确认的状态;"), out);
        // 702 came back by the update, then the seller confirmed the buyer's bills; 708 got its red invoice
        assertTrue(out.contains("{\"id\":701,\"org\":\"bos_org#200\",\"number\":\"20261210000000000001\",\"confirmstatus\":\"04\",\"issuestatus\":\"3\"}\n"
                + "  {\"id\":708,\"org\":\"bos_org#100\",\"number\":\"20261210000000000003\",\"confirmstatus\":\"01\",\"issuestatus\":\"0\","
                + "\"invoiceno\":\"26000000000000000003\"}\n  {\"id\":20000"), out);
        assertTrue(out.contains("\"org\":\"bos_org#200\",\"number\":\"20261210000000000002\",\"confirmstatus\":\"04\",\"issuestatus\":\"3\"}"), out);
        // After the red invoice of 100.0, 200.0 of the blue invoice's 300.0 remains to write off.
        assertTrue(out.contains("\"invoiceamount\":300.0,\"remainredamount\":200.0}"), out);
        // A query that finds no bill reports success false.
        assertTrue(out.contains("task data: {\"errMsg\":\"当前条件查询无红字确认单\",\"success\":false}"), out);
        // The tasks also create two history-import rows for the enterprise, with data type 1.
        assertTrue(out.contains("sim_his_inv_data_import: 2 rows\n  {\"id\":20000"), out);
        assertTrue(out.contains(",\"epinfo.number\":\"91440300MA5G000001\",\"datatype\":\"1\""), out);
    }

    /**
     * Runs the check example on the first call and returns the cached output afterwards, so the
     * four tests below share one run in any order.
     */
    private static String check() throws Exception {
        if (checkOut == null) {
            checkOut = run("red-confirm-check.txt", "");
        }
        return checkOut;
    }

    @Test
    void checksEachRowAgainstItsBlueRow() throws Exception {
        // Row 1's 150.00 net amount exceeds the blue row's 100.00, so the save is refused.
        assertTrue(check().contains("save: not done: 单据编号为:的红字确认单，原蓝票代码，原蓝票号码26000000000000000003，第1行明细的不含税金额150.00"
                + "超过原蓝票的不含税金额100.00"), checkOut);
    }

    @Test
    void setsTheEnterIdentity() throws Exception {
        // The account combo holds a single account, and the saved bill records entry identity 0.
        assertTrue(check().contains("combo account: [13900000002=13900000002]"), checkOut);
        assertTrue(checkOut.contains("\"confirmstatus\":\"01\",\"enteridentity\":\"0\",\"drawer\":\"张三\""), checkOut);
    }

    @Test
    void keepsGoodsCodesThroughLqpt() throws Exception {
        // A bill with entry identity 1 keeps its goods name and its full nineteen-digit tax code
        // through lqpt.
        assertTrue(check().contains("\"confirmstatus\":\"03\",\"enteridentity\":\"1\",\"items.goodsname\":\"*计算机配套产品*鼠标\","
                + "\"items.goodscode\":\"1090511030000000000\"}"), checkOut);
    }

    @Test
    void issuesDownloadedBillsAutomatically() throws Exception {
        assertTrue(check().contains("{\"id\":20000"), checkOut);
        // The downloaded bill, with source 2 and status D, is issued automatically and gets its
        // own red invoice number.
        assertTrue(checkOut.contains("\"org\":\"bos_org#100\",\"createorg\":\"bos_org#100\",\"status\":\"D\",\"source\":\"2\","
                + "\"number\":\"20261210000000000002\",\"confirmstatus\":\"04\",\"issuestatus\":\"0\",\"invoiceno\":\"26000000000000000004\""), checkOut);
    }

    /** A sales discount (04) empties the rows' quantities and prices; new amounts are then taken and saved. */
    @Test
    void salesDiscountTakesANewAmount() {
        // Uses the examples seed directly, so the blue invoice numbers keep their fixed year
        // prefix and the output is not rewritten.
        String out = HostRunner.runScript("seed examples/red-confirm-seed.json\ntask FailAutoIssueTask\ncontext org=100 user=1\n"
                + "list sim_red_confirm_bill\nitem btn_add\nopen sim_red_confirm_bill_add\nset applicant 2\nset originalinvoicetype 08xdp\n"
                + "click originalinvoiceno\ncallback originalinvoiceno [901]\nset redreason 04\nclick btnok\nopen sim_red_confirm_bill\n"
                + "set amount 30.00 0\nset amount -30.00 0\nrow select items 1\nset amount -50.00 1\ndo save\n"
                + "dump sim_red_confirm_bill invoiceamount,totaltax,totalamount\n");
        // A positive 30.00 is refused first; -30.00 is then accepted into row 0.
        assertTrue(out.contains("tip: 红字确认单明细的数量、金额不能大于0"), out);
        assertTrue(out.contains("> set amount -30.00 0\namount[0] = -30.00\n"), out);
        // The rows' -30.00 and -50.00 give -80.00 net; -10.40 tax is 13% of that, and the total is
        // -90.40.
        assertTrue(out.contains("save: done") && out.contains("\"invoiceamount\":-80.00,\"totaltax\":-10.40,\"totalamount\":-90.40}"), out);
    }
}
