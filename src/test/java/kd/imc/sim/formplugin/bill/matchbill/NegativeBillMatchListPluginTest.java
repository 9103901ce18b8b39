package kd.imc.sim.formplugin.bill.matchbill;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class NegativeBillMatchListPluginTest {

    /** An example script of examples/, run as it is. */
    public static String runExample(String name) throws Exception {
        String script = new String(Files.readAllBytes(Paths.get("examples", name)), StandardCharsets.UTF_8);
        return HostRunner.runScript(script.replace("seed ", "seed examples/"));
    }

    @Test
    void matchesEachBillToFreeBlueInvoicesThroughTheDialogAndTask() throws Exception {
        String out = runExample("negative-bill-match.txt");
        assertTrue(out.contains("tip: 当前操作数据来源于多个不同核算组织"), out);
        assertTrue(out.contains("error tip: 匹配配置不能为空"), out);
        assertTrue(out.contains("success: 共匹配2条，全部匹配1条，部分匹配1条，零匹配0条"), out);
        // FS-001 ("*文具*签字笔") takes invoice 901 (the latest); 901 is then occupied, so FS-002 gets only 902's 200 of 250
        assertTrue(out.contains("\"billno\":\"FS-001\",\"matchstatus\":\"1\",\"matchamount\":-100.00,\"matchinvoicenum\":1,"
                + "\"sim_original_bill_item.subentryentity.oriinvoiceno\":\"00000901\""), out);
        assertTrue(out.contains("\"billno\":\"FS-002\",\"matchstatus\":\"2\",\"matchamount\":-200.00"), out);
        assertTrue(out.contains("{\"id\":3,\"billno\":\"FS-003\",\"matchstatus\":\"0\"}"), out);
        assertTrue(out.contains("confirm YesNoCancel: 当前所选单据包含税控普票，是否提交？ [red]\n> confirm red no\nerror tip: operation not found: sim_match_bill.red"), out);
    }
}
