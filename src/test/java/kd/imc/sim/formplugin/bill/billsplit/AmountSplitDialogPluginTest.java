/*
 * Checks splitting bills into invoices by tax-inclusive amount. It covers the automatic split
 * dialog, the custom split dialog with its limit check, the split rule settings form and the
 * all-electronic workbench. SPLIT is the start of a changeSplitRule call whose JSON each caller
 * closes itself.
 */
package kd.imc.sim.formplugin.bill.billsplit;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class AmountSplitDialogPluginTest {

    /**
     * Callers append ",\"auto\":true}" to get the automatic dialog, or a bare "}" to get the
     * custom one.
     */
    private static final String SPLIT = "custom customcontrolap process/changeSplitRule {\"ruleCode\":\"imc_split_by_amount\"";

    @Test
    void splitsABillByTaxInclusiveAmounts() {
        // Bill 900 goes through both dialogs. Bill 902 is opened afterwards to show that a device
        // with no synced limit stops the automatic split.
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\ncontext org=100 user=1\n"
                + "open sim_bill_process pks=900\ncustom customcontrolap bill/mergebill {\"pks\":[900]}\n" + SPLIT + ",\"auto\":true}\n"
                + "open sim_split_amount_auto\nshow\nclick confirm\n" + SPLIT + "}\nopen sim_bill_split_by_amount\n"
                + "row select entryentity 0\nset jshj 100.00 0\nitem addrow\nrow select entryentity 0\nset jshj 300.00 0\nset jshj 80.00 0\n"
                + "show\nclick confirm\nopen sim_bill_process pks=902\ncustom customcontrolap bill/mergebill {\"pks\":[902]}\n"
                + SPLIT + ",\"auto\":true}\nopen sim_split_amount_auto\n");
        // With a per-invoice tax-inclusive limit of 150.00, the 226.00 total splits into 150.00
        // and 76.00. Each untaxed figure fits 13%: 150.00 / 1.13 = 132.74 with tax 17.26, and
        // 76.00 / 1.13 = 67.26 with tax 8.74.
        assertTrue(out.contains("    0 {\"seq\":1,\"rowname\":\"发票1\",\"jshj\":150.00,\"bshje\":132.74,\"taxamount\":17.26}\n"
                + "    1 {\"seq\":2,\"rowname\":\"发票2\",\"jshj\":76.00,\"bshje\":67.26,\"taxamount\":8.74}\n"
                + "  limitamount: text=1000.00\n  limithsamount: text=150.00"), out);
        assertTrue(out.contains("> click confirm\nsuccess: 本单据已切换成自定义金额拆分，请在右侧查看单据对应发票\nclosed sim_split_amount_auto"), out);
        // Entering 300.00 on a custom row goes over the 150.00 limit and is refused with this tip,
        // so 80.00 is entered instead.
        assertTrue(out.contains("tip: 自定义发票1:价税合计超额"), out);
        // The custom rows hold 80.00, 100.00 and a third row of 46.00, which again add up to
        // 226.00. Each untaxed amount is the 13% share, for example 46.00 / 1.13 = 40.71.
        assertTrue(out.contains("    0 {\"seq\":1,\"rowname\":\"自定义发票1:\",\"jshj\":80.00,\"bshje\":70.80}\n"
                + "    1 {\"seq\":2,\"rowname\":\"自定义发票2:\",\"jshj\":100.00,\"bshje\":88.49}\n"
                + "    2 {\"seq\":3,\"rowname\":\"自定义发票3:\",\"jshj\":46.00,\"bshje\":40.71}"), out);
        assertTrue(out.contains("closed sim_bill_split_by_amount, back to sim_bill_process"), out);
        // Bill 902's device has no synced limit, so opening the automatic dialog ends with this
        // error tip.
        assertTrue(out.contains("error tip: 开票设备未同步限额，请先配置设备限额"), out);
    }

    @Test
    void savesTheTaxInclusiveSplitRule() {
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\nopen bdm_split_hs_rule id=40\nshow\n"
                + "set radiogroupfield 2\nset splitrule 3\nset splitpricefixednum 2.00\nitem save\n"
                + "dump bdm_split_hs_config splitrule,splitpricefixednum\n");
        // The rule form opens on option 1 with the price panel hidden, before option 2 is chosen.
        assertTrue(out.contains("  radiogroupfield = 1\n  hidden: flexpanelprice"), out);
        assertTrue(out.contains("success: 设置含税拆分规则成功"), out);
        // Saving writes rule 3 and the fixed price digit count into config row 40.
        assertTrue(out.contains("{\"id\":40,\"splitrule\":\"3\",\"splitpricefixednum\":2.00}"), out);
    }

    /** On the all-electronic workbench the split invoices are kept under their bill: 271.20 in two invoices, plus one bill of 113.00. */
    @Test
    void allElectronicWorkbenchIssuesEachSplitInvoice() {
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\nseed src/test/resources/workbench/split-seed.json\n"
                + "context org=100 user=1\nopen sim_alle_bill_process pks=912,910\nitem nextstep\n"
                + "custom customcontrolap process/positive/changeSplitRule {\"ruleCode\":\"imc_split_by_amount\",\"auto\":true}\n"
                + "open sim_split_amount_auto\nclick confirm\ncustom customcontrolap process/positive/nextStep\nitem issue_positive\n");
        // Bills 912 and 910 together give three invoices: 271.20 split into two, plus 113.00 kept
        // whole.
        assertTrue(out.contains("\"invoiceCount\":3,\"invoiceType\":\"10xdp\""), out);
        assertTrue(out.contains("success: 已提交开票3张，开具成功3张"), out);
    }
}
