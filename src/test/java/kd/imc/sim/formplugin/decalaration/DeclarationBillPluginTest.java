/*
 * Collects customs declarations over a date range and checks the computed invoicing amounts, the
 * editing rules and the collection records list. COLLECT is also the prefix of the conversion
 * test, so that test shares its seed file and date range.
 */
package kd.imc.sim.formplugin.decalaration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class DeclarationBillPluginTest {

    /**
     * The range set here must stay under 31 days, or the collection is refused.
     */
    static final String COLLECT = "seed declaration/seed.json\ncontext org=100 user=1\nlist sim_declaration_bill\n"
            + "item collectbill\nopen sim_collect_declar_bill\nset starttime 2024-05-01\nset endtime 2024-05-22\nclick btnok\n";

    @Test
    void collectsNewUpdatesUnpushedSkipsPushedAndRecords() {
        String out = HostRunner.runScript(COLLECT
                + "dump sim_declaration_bill billno,dealexchangerate,dealtotalamount,feeamount,insurlocalamount,issuetotalamount,issuerule.name\n"
                + "open sim_collect_record_page\nshow\n");
        // Three declarations are collected and one fails.
        assertTrue(out.contains("success: 本次采集成功：3条报关单，采集失败：1条单据\nclosed sim_collect_declar_bill"), out);
        // Record 900 keeps its bill number after collection.
        assertTrue(out.contains("{\"id\":900,\"billno\":\"I20240508A5G000001\"}"), out);
        // CIF: 开票总价 = 2475.00 USD × 7.2 − 运费 100 USD × 7.2 − 保费 0.3 %
        assertTrue(out.contains("\"billno\":\"I20240515A5G000001\",\"dealexchangerate\":7.2,\"dealtotalamount\":17820.00,"
                + "\"feeamount\":720.00,\"insurlocalamount\":53.46,\"issuetotalamount\":17046.54,\"issuerule.name\":\"按成交数量\"}"), out);
        assertTrue(out.contains("\"billno\":\"I20240501A5G000001\",\"dealexchangerate\":7.1"), out);
        assertTrue(out.matches("(?s).*billlistap: rows \\[\\d+]\n.*"), out);
    }

    @Test
    void refusesRangeOverAMonth() {
        // Moving the end to 07-01 takes the range past the limit.
        String out = HostRunner.runScript(COLLECT.replace("05-22", "07-01"));
        assertTrue(out.contains("error: KDBizException: 申报日期范围需要小于31天"), out);
    }

    @Test
    void editsIssueAmountsAndRefusesNegativePrice() {
        String out = HostRunner.runScript(COLLECT + "open sim_declaration_bill pk=901\nset issueprice -3.00 0\n"
                + "row select items 1\nset issueamount 8000.00 1\nshow\nset transmodename FOB\nshow\n");
        // The negative price is refused and the previous price comes back.
        assertTrue(out.contains("issueprice[0] = 86.0936666666667\ntip: 金额、单价、汇率和费率不能为负数"), out);
        // 8000.00 / 20 = 400 per unit, and 8000 / 7.2 = 1111.11 in dollars.
        assertTrue(out.contains("\"issueamount\":8000.00,\"issuenum\":20,\"issueprice\":400,\"issuedolaramount\":1111.11"), out);
        // FOB: 不扣运保费
        assertTrue(out.contains("issuetotalamount = 17820.00\n"), out);
    }

    @Test
    void collectRecordsAreSearchedByDateCollectorAndOrg() {
        String out = HostRunner.runScript("seed declaration/seed.json\nseed declaration/records-seed.json\ncontext org=100 user=1\n"
                + "open sim_collect_record_page\nsearch filtercontainerap collectdate=2024-05-10\nshow\nsearch filtercontainerap collector.name=李采集\nshow\n"
                + "search filtercontainerap mainorg=101 collectdate=2024-05-10\nshow\n");
        // The date search finds records 51 and 53, the collector search finds 52, and org 101 plus
        // the date narrows the result to 53.
        assertTrue(out.contains("search filtercontainerap collectdate=2024-05-10\n> show\nform sim_collect_record_page status=ADDNEW pk=0\n  billlistap: rows [51, 53]"), out);
        assertTrue(out.contains("billlistap: rows [52]\n"), out);
        assertTrue(out.contains("billlistap: rows [53]\n"), out);
    }
}
