/*
 * Pushes original bills to receivables through the conversion. It checks that a closed bill is
 * refused, that the converted fields carry amounts, the discount and the tax rate, and that the
 * same core bill cannot be converted twice.
 */
package kd.imc.sim.formplugin.bill.botp.convert;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalBill2ArBillPluginTest {

    @Test
    void convertsBillsToReceivablesOnceAndNotClosedOnes() {
        String out = HostRunner.runScript("seed src/test/resources/originalbill/seed.json\n"
                + "convert sim_original_bill_ar_finarbill 901\nconvert sim_original_bill_ar_finarbill 900,902\n"
                + "convert sim_original_bill_ar_finarbill 902\n");
        // Bill 901 is closed, so its conversion fails on its own.
        assertTrue(out.contains("error: KDBizException: 单据KP-002已关闭，不能确认应收"), out);
        assertTrue(out.contains("converted 2 sim_original_bill -> ar_finarbill\nsuccess, done for ["), out);
        // KP-001's receivable of 219.00 is 200.00 untaxed plus 19.00 tax.
        assertTrue(out.contains("billno=KP-001 ") && out.contains("recamount=219.00 reclocalamt=219.00 ") && out.contains("tax=19.00 "), out);
        // 折扣并入被折扣行：应收 113.00 - 11.30，已开票 56.50
        assertTrue(out.contains("amount=90.00 billdate=2024-05-12 billno=KP-003 ") && out.contains("issueinvrecamt=56.50 ")
                && out.contains("recamount=101.70 "), out);
        // The 11.30 discount is taken off the line, so 90.00 untaxed at 13% gives 101.70.
        assertTrue(out.contains("e_acttaxunitprice=10.17000000 e_actunitprice=9.00000000 e_amount=90.00 e_corebillno=SO-03 "
                + "e_discountamount=11.30 e_discountlocalamt=11.30 e_discountmode=TOTAL "), out);
        assertTrue(out.contains("taxrateid=bd_taxrate:51"), out);
        // Converting 902 a second time fails because its core bill SO-03 already has receivable
        // KP-003.
        assertTrue(out.endsWith("error: KDBizException: 核心单据SO-03已生成应收单KP-003\n"), out);
    }
}
