/*
 * Drives the red-info list through a scripted host session and checks the edit-org flow by
 * matching fragments of the transcript that HostRunner returns.
 */
package kd.imc.sim.formplugin.redinfo;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoListPluginTest {

    /** The list's edit-org item (none selected refused) opens the org list; the chosen org goes to the selected sheets. */
    @Test
    void editsTheOrgOfTheSelectedSheets() {
        // The script first fires btn_editorg with nothing selected. It then selects 300 and 302
        // and answers the org dialog with org 101, and the dump prints every sheet's org name.
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\nlist sim_red_info\nitem btn_editorg\n"
                + "list sim_red_info select=300,302\nitem btn_editorg\ncallback EDIT_ORG_CALLBACK [101]\ndump sim_red_info org.name\n");
        assertTrue(out.contains("error: KDBizException: 请选择红字信息表\n"), out);
        assertTrue(out.contains("shown form bos_org status=ADDNEW callback=EDIT_ORG_CALLBACK\n> callback EDIT_ORG_CALLBACK [101]\nsuccess: 组织修改成功"), out);
        // The expected dump gives 301 the same name as the edited sheets and 303 a different one,
        // so this assertion also depends on the orgs the seed starts with.
        assertTrue(out.contains("{\"id\":300,\"org.name\":\"星河电子\"}\n  {\"id\":301,\"org.name\":\"星河电子\"}\n"
                + "  {\"id\":302,\"org.name\":\"星河电子\"}\n  {\"id\":303,\"org.name\":\"蓝海科技\"}"), out);
    }
}
