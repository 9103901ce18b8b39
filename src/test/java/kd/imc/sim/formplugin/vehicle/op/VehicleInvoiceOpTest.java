/*
 * Runs the vehicle invoice operations openinvoice and batchissue on seeded invoices and checks
 * which rows are refused and which complete.
 */
package kd.imc.sim.formplugin.vehicle.op;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class VehicleInvoiceOpTest {

    @Test
    void openInvoiceChecksTaxButNotImportedIssuedOnes() {
        // The first call mixes valid invoices 1 and 2 with invoice 3. The second runs invoice 4
        // alone, and the third lists 4 before 3.
        String out = HostRunner.runScript("seed vehicle/seed.json\n"
                + "op sim_vatinvoice_vehicles openinvoice 1,2,3\n"
                + "op sim_vatinvoice_vehicles openinvoice 4\n"
                + "op sim_vatinvoice_vehicles openinvoice 4,3\n"
                + "dump sim_vatinvoice_vehicles invoiceno\n");
        // Invoice 3's tax is off by 0.01 from the computed 13000.00. The operation still reports 1
        // and 2 as done.
        assertTrue(out.contains("error 3: 税额错误，实际税额13000.00,传入税额13001.00"), out);
        assertTrue(out.contains("failed, done for [1, 2]"), out);
        assertTrue(out.contains("success, done for [4]"), out);
        // an imported, issued invoice listed first does not spare the others the check
        assertTrue(out.contains("> op sim_vatinvoice_vehicles openinvoice 4,3\nerror 3: 税额错误"), out);
        // Invoice 4 keeps its number 00000090.
        assertTrue(out.contains("{\"id\":4,\"invoiceno\":\"00000090\"}"), out);
    }

    @Test
    void batchIssueNeedsIssuableRowsOfOneOrg() {
        String out = HostRunner.runScript("seed vehicle/seed.json\n"
                + "op sim_vatinvoice_vehicles batchissue 1,2,4\n"
                + "op sim_vatinvoice_vehicles batchissue 1,5\n");
        // Invoice 4, already issued, is refused while 1 and 2 complete.
        assertTrue(out.contains("error 4: 单据编号 V-004 开票成功"), out);
        assertTrue(out.contains("failed, done for [1, 2]"), out);
        // Rows 1 and 5 belong to different accounting organisations, so the message asking for a
        // single organisation is shown.
        assertTrue(out.contains("当前操作数据来源于多个不同核算组织，请选择同一核算组织的数据操作"), out);
    }
}
