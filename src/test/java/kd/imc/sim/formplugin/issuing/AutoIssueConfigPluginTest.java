/*
 * Checks the auto-issue configuration form. Each row needs a reissue reason, and an organisation
 * may appear on only one row when saving. A user limited to one organisation sees and may pick
 * only that one.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class AutoIssueConfigPluginTest {

    @Test
    void savesOneReasonPerOrganisationAndShowsThoseTheUserMaySee() throws Exception {
        // Saves three times: first with row 2's reason empty, then with both rows on organisation
        // 100, and finally with row 2 moved to 101. It then reopens the form as user 2.
        String out = HostRunner.runScript(SEED + "open sim_auto_issue_config\nrow add entryentity\nset useorg @bos_org:100 0\n"
                + "set reason 开票信息有误 0\nrow add entryentity\nset useorg @bos_org:100 1\nitem save\nset reason 购方要求 1\nitem save\n"
                + "set useorg @bos_org:101 1\nitem save\ndump sim_auto_issue_config useorg.name,reason\n"
                + "context org=100 user=2\nopen sim_auto_issue_config\nshow\nrow add entryentity\nf7 useorg @bos_org 1\n");
        assertTrue(out.contains("error tip: 保存失败：第2行可重开原因必填"), out);
        assertTrue(out.contains("error tip: 保存失败：第1行和第2行组织重复"), out);
        // The first row, organisation 100, is followed by a second saved row.
        assertTrue(out.contains("\"useorg.name\":\"华南总部\",\"reason\":\"开票信息有误\"}\n  {\"id\":"), out);
        assertTrue(out.contains("\"useorg.name\":\"深圳门店\",\"reason\":\"购方要求\"}"), out);
        // user 2 may only see and choose organisation 100
        assertTrue(out.contains("orgpks = 100,\n  entryentity: 1 rows\n    0 {\"seq\":1,\"useorg\":\"bos_org#100\",\"reason\":\"开票信息有误\"}"), out);
        // The F7 picker on a new row offers only organisation 100 to that user.
        assertTrue(out.contains("f7 useorg bos_org rows [100]\n"), out);
    }
}
