package kd.imc.sim.formplugin.invoicecountract;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoChoosePluginTest {

    /** The red-letter reason must be chosen before it is returned; the amount-split check form opens with its toolbar. */
    @Test
    void returnsTheChosenReason() {
        String out = HostRunner.runScript("open sim_red_reason\nitem confirm\nset redreason 开票有误\nitem confirm\nshow\n"
                + "open sim_split_amount_unittest\nitem btn_check\n");
        assertTrue(out.contains("error: KDBizException: 请选择冲红原因\n"), out);
        assertTrue(out.contains("  returned: 开票有误\n"), out);
        assertTrue(out.contains("opened sim_split_amount_unittest status=ADDNEW with 1 plug-ins\n> item btn_check\n"), out);
    }
}
