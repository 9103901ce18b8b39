/*
 * Fills the deduction entries of bill 903. It checks the limit on each entry, the bill's total
 * deduction and tax, the remark, and the address taken from the chosen special industry item.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoiceOriginalAllEDeductionPluginTest {

    @Test
    void deductionEntriesSetTheBillDeductionAndTax() {
        String out = HostRunner.runScript("seed src/test/resources/originalbill/seed.json\ncontext org=100 user=1\n"
                + "open sim_original_bill pk=903\nrow add deductions\nset evidencetype 01 0\nset etaxinvoiceno 24442000000000000001 0\n"
                + "set deductionamount 600.00 0\nset deductionamount 400.00 0\nrow add deductions\nset evidencetype 08 1\n"
                + "set evidenceamount 50.00 1\nset deductionamount 30.00 1\nset specialtype E03\n"
                + "f7 specialindustrynumber @bdm_special_industry:970\nshow\n");
        // A deduction of 600.00 is above the 500.00 evidence amount, so it is reset to 0.0 with
        // this tip, and 400.00 is then kept.
        assertTrue(out.contains("deductionamount[0] = 0.0\ntip: 本次扣除金额不能大于凭证金额"), out);
        assertTrue(out.contains("0 {\"evidenceamount\":500.00,\"deductionamount\":400.00,\"orievidenceamount\":500.00,\"seq\":1,\"evidencetype\":\"01\","
                + "\"etaxinvoiceno\":\"24442000000000000001\",\"invoicedate\":\"2024-04-01 00:00:00\"}"), out);
        // 差额开票：税额按(价税合计-扣除额)计算，备注带扣除额
        assertTrue(out.contains("deduction = 430.00\n") && out.contains("invoiceremark = 差额征税：430。\n"), out);
        // The two entries give 400.00 + 30.00 = 430.00. The total is 1024.34 + 35.66 = 1060.00,
        // and 1060.00 - 430.00 = 630.00, whose 6% tax is 35.66.
        assertTrue(out.contains("\"amount\":1024.34,") && out.contains("\"tax\":35.66,"), out);
        // The address fields come from special industry item 970, chosen after specialtype E03 is
        // set.
        assertTrue(out.contains("detailaddress = 科技路8号\n") && out.contains("buildingname = 科技园二期\n")
                && out.contains("simpleaddress = bdm_admindivision#980\n"), out);
    }
}
