/*
 * Opens the invoicing preview by link key and checks paging, per-bill detail, expiry and password.
 * PV1 pages through its invoices and stops at the last one. PV2 has expired. PV3 asks for a
 * password and shows the preview once the callback returns true.
 */
package kd.imc.sim.formplugin.billpreview;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvoicingPreviewPluginTest {

    @Test
    void pagesThroughTheInvoicesOfEachBill() {
        String out = HostRunner.runScript("seed src/test/resources/originalbill/seed.json\nopen sim_invoicing_preview key=PV1\n"
                + "click btn_next\nclick btn_next\nrow select entryentity 1\nshow\n"
                + "open sim_invoicing_preview key=PV2\nopen sim_invoicing_preview key=PV3\ncallback sim_enter_password true\n"
                + "dump sim_invoice_preview_data originbillseq\n");
        assertTrue(out.contains("key=PV1\nopened sim_invoicing_preview status=ADDNEW with 1 plug-ins\nshown form sim_preview_ele"), out);
        // The second btn_next is refused because the last invoice is already shown.
        assertTrue(out.contains("> click btn_next\nshown form sim_preview_ele status=ADDNEW\n> click btn_next\ntip: 已经是最后一张"), out);
        // Selecting the second bill row switches to a different preview form.
        assertTrue(out.contains("entryentity: row 1 selected\nshown form sim_preview_sk"), out);
        assertTrue(out.contains("1 {\"seq\":2,\"bill_amount\":90.00,\"bill_tax\":11.70,\"bill_total\":101.70,\"bill_number\":\"KP-003\"}"), out);
        assertTrue(out.contains("error tip: 链接已过期"), out);
        assertTrue(out.contains("shown form sim_enter_password status=ADDNEW params={password=1234} callback=sim_enter_password\n"
                + "> callback sim_enter_password true\nshown form sim_preview_sk"), out);
        // Three preview data rows remain, and none of them mentions PV2.
        assertTrue(out.contains("sim_invoice_preview_data: 3 rows") && !out.contains("\"PV2\""), out);
    }
}
