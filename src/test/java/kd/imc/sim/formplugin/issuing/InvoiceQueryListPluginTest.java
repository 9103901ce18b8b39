package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoiceQueryListPluginTest {

    @Test
    void changesTheOrganisationOfSyncedInvoicesOnly() throws Exception {
        String out = HostRunner.runScript(SEED + "list sim_vatinvoice select=903,901\nitem editorg\n"
                + "list sim_vatinvoice select=903,904\nitem editorg\ncallback editorg 101\ndump sim_vatinvoice id,orgid\n"
                + "context org=100 user=2\nlist sim_vatinvoice select=903\nitem editorg\n");
        assertTrue(out.contains("tip: 只能对数据来源为\"数据同步\",\"进项下载\"进行修改"), out);
        assertTrue(out.contains("shown form sim_edit_org status=ADDNEW params={orgid=100} callback=editorg\n> callback editorg 101\nsuccess: 组织修改成功"), out);
        assertTrue(out.contains("{\"id\":903,\"orgid\":101}\n  {\"id\":904,\"orgid\":101}"), out);
        assertTrue(out.contains("error: KDBizException: 您没有当前组织的“修改组织”权限"), out);
    }

    @Test
    void scanListOpensTheIssuingPageForOneTitleAndDeletes() throws Exception {
        String out = HostRunner.runScript(SEED + "list sim_scan_invoice\nitem btn_openinvoice\nlist sim_scan_invoice select=70\n"
                + "item btn_openinvoice\nitem btn_delete\nconfirm btn_delete yes\ndump sim_scan_invoice\n");
        assertTrue(out.contains("tip: 请选择一条数据进行开票。"), out);
        assertTrue(out.contains("shown form sim_create_invoice status=ADDNEW params={scan_pk=70}"), out);
        assertTrue(out.contains("success: 操作成功！\n> dump sim_scan_invoice\nsim_scan_invoice: 0 rows"), out);
    }
}
