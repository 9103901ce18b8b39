/*
 * Merges a positive and a negative bill in the split workbench and assigns the negative amount to
 * positive rows as specified discounts before issuing one merged invoice. The specified-discount
 * form refuses amounts larger than what remains to assign. It also refuses to close while any
 * negative row still has an unassigned amount. The dumps show the merged invoice and the bills'
 * unpushed quantities.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class OriginalSplitWorkbenchPluginTest {

    @Test
    void mergesPositiveAndNegativeBillsWithSpecifiedDiscountRows() {
        // The pair 900,902 is refused as not mergeable; 900,901 goes ahead after the
        // repeat-invoicing warning.
        String out = HostRunner.runScript("seed src/test/resources/workbench/seed.json\ncontext org=100 user=1\n"
                + "open sim_split_process pks=900,901\ncustom customcontrolap process/processnextstep {\"billIds\":[900,902]}\n"
                + "custom customcontrolap process/processnextstep {\"billIds\":[900,901]}\nconfirm process/processnextstep yes\n"
                + "custom customcontrolap process/specifiedDiscount\nopen sim_split_specified_discount\nshow\n"
                + "row select positiveentry 1\nset positive_specifi 20.00 1\ndo ok\nset positive_specifi -60.00 1\ndo ok\n"
                + "click btnok\nrow select positiveentry 0\nset positive_specifi -36.50 0\ndo ok\nshow\n"
                + "click btnok\ncustom customcontrolap process/nextstep\ncustom customcontrolap preview/save_data\nconfirm data_save yes\n"
                + "callback sim_data_save_tip \"issue\"\ncustom customcontrolap preview/confirm_issues\n"
                + "dump sim_vatinvoice billno,mergelable,invoiceamount,totaltax,issuestatus\n"
                + "dump sim_original_bill billno,confirmstate,sim_original_bill_item.unpushnum\n");
        assertTrue(out.contains("tip: 所选单据不满足单据合并条件，请重新选择"), out);
        assertTrue(out.contains("继续执行可能重复开票，是否继续？ [process/processnextstep]"), out);
        // The negative row starts with all of −56.50 unassigned, of which −6.50 is tax.
        assertTrue(out.contains("\"negativeid\":\"") && out.contains("\"negative_billno\":\"KP-002\",\"negative_goodsname\":\"矿泉水\",\"negative_taxrate\":\"0.13\","
                + "\"negative_taxamount\":-56.50,\"negative_tax\":-6.50,\"negative_unspecified\":-56.50}"), out);
        // A positive 20.00 is stored as −20.00.
        assertTrue(out.contains("positive_specifi[1] = -20.00\n> do ok\nok: done\nsuccess: 指定成功，本次已指定-20.00"), out);
        // −60.00 is more than the 36.50 still left after −20.00, so it is refused.
        assertTrue(out.contains("tip: 本次指定金额不能大于选中负数行待指定含税金额"), out);
        // With 36.50 still unassigned, btnok is refused.
        assertTrue(out.contains("> click btnok\ntip: 第1行待指定负数行的待指定含税金额不为0"), out);
        // Row 0 then takes −36.50, so −20.00 − 36.50 uses up the whole −56.50.
        assertTrue(out.contains("\"negative_specified_tax\":-6.50,\"negative_specified\":-56.50,"), out);
        assertTrue(out.contains("success: 已提交开票1张，开具成功1张"), out);
        // 150.00 at 13 % gives 19.50 tax.
        assertTrue(out.contains("\"billno\":\"KP-001_M2\",\"mergelable\":\"1\",\"invoiceamount\":150.00,\"totaltax\":19.50,\"issuestatus\":\"0\"}"), out);
        // The whole quantity of KP-002's item has been pushed.
        assertTrue(out.contains("\"billno\":\"KP-002\",\"confirmstate\":\"2\",\"sim_original_bill_item.unpushnum\":0}"), out);
    }
}
