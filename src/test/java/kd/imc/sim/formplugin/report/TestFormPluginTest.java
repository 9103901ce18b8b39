package kd.imc.sim.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class TestFormPluginTest {

    @Test
    void encryptsAuthorisationOnlyWithTheRightPass() {
        String out = HostRunner.runScript("open sim_test_form\n"
                + "set auth_type pro\nset tenantid t100\nset number kd-0001\nset pass license\n"
                + "item create\nshow\n"
                + "set pass wrong\nitem create\nshow\n");
        int second = out.indexOf("> set pass wrong");
        assertTrue(out.substring(0, second).matches("(?s).*\n  authtype = [A-Za-z0-9+/]{22}==\n  privatenumber = [A-Za-z0-9+/]{22}==\n.*"), out);
        assertTrue(out.substring(second).contains("\n  authtype = \n  privatenumber = \n"), out);
    }
}
