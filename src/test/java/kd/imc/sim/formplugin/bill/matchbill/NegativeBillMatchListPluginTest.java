package kd.imc.sim.formplugin.bill.matchbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class NegativeBillMatchListPluginTest {

    @Test
    void matchesEachBillToFreeBlueInvoicesThroughTheDialogAndTask() {
        String out = HostRunner.runScript("seed examples/negative-bill-seed.json\ncontext org=100 user=1\n"
                + "list sim_original_bill_negativ select=1,3\ndo match\n"
                + "list sim_original_bill_negativ select=1,2\ndo match\nopen sim_match_bill_process\n"
                + "set matchrule null\nclick btnok\nset matchrule @bdm_match_ori_inv_setting:1\nclick btnok\n"
                + "dump sim_match_bill billno,matchstatus,matchamount,sim_original_bill_item.goodsname,sim_original_bill_item.subentryentity.oriinvoiceno\n"
                + "dump sim_original_bill matchstatus\ndo red\nconfirm red yes\n");
        assertTrue(out.contains("tip: 当前操作数据来源于多个不同核算组织"), out);
        assertTrue(out.contains("error tip: 匹配配置不能为空"), out);
        assertTrue(out.contains("success: 共匹配2条，全部匹配1条，部分匹配1条，零匹配0条"), out);
        // FS-001 takes invoice 901 (the latest); 901 is then occupied, so FS-002 gets only 902's 200 of 250
        assertTrue(out.contains("\"billno\":\"FS-001\",\"matchstatus\":\"1\",\"matchamount\":-100.00,\"sim_original_bill_item.goodsname\":\"签字笔\","
                + "\"sim_original_bill_item.subentryentity.oriinvoiceno\":\"00000901\""), out);
        assertTrue(out.contains("\"billno\":\"FS-002\",\"matchstatus\":\"2\",\"matchamount\":-200.00"), out);
        assertTrue(out.contains("{\"id\":3,\"matchstatus\":\"0\"}"), out);
        assertTrue(out.contains("confirm YesNoCancel: 当前所选单据包含税控普票，是否提交？ [red]\n> confirm red yes\nsuccess: 提交红冲成功。"), out);
    }
}
