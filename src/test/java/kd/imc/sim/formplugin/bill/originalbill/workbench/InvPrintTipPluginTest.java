/*
 * Checks the print tip shown after issuing paper invoices of two types. The user picks which type
 * prints first, the progress form prints it, and the tip then comes back for the other type. ISSUE
 * from the workbench test issues the invoices, and the custom event opens the detail that raises
 * the tip.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class InvPrintTipPluginTest {

    @Test
    void printsIssuedPaperInvoicesTypeByType() {
        // The tip and progress forms are each opened twice, once per invoice type; only after the
        // second progress do both invoices have printflag 1.
        String out = HostRunner.runScript(OriginalBillWorkbenchPluginTest.ISSUE + "custom customcontrolap issue/showDetail\n"
                + "open sim_inv_print_tip\nshow\nclick btnok\nopen sim_inv_print_progress\nopen sim_inv_print_tip\nclick btnok\n"
                + "open sim_inv_print_progress\ndump sim_vatinvoice invoicetype,printflag\n");
        assertTrue(out.contains("tips_des = 本批次开票包含纸质专票和纸质普票，请选择先打印的发票类型"), out);
        assertTrue(out.contains("normal_inv_no: text=开始号码:00000001 (本次共打印普票1张)"), out);
        assertTrue(out.contains("combo printerselect: [imc_sim_tenantJQ01-printer=imc_sim_tenantJQ01-printer]"), out);
        assertTrue(out.contains("shown form sim_inv_print_progress status=ADDNEW params={invType=007, printType=0}"), out);
        // The reopened tip carries the device number and the remaining type's list, with 007 now
        // null because it has already printed.
        assertTrue(out.contains("shown form sim_inv_print_tip status=ADDNEW params={jqbh=JQ01, 004={\"list\":[[{\"invoiceType\":\"004\""), out);
        assertTrue(out.contains("007=null} callback=sim_inv_print_tipCALLBACK\nclosed sim_inv_print_progress, back to sim_inv_print_tip\n"
                + "closed sim_inv_print_tip, back to sim_bill_process"), out);
        assertTrue(out.contains("shown form sim_inv_print_ok"), out);
        assertTrue(out.contains("\"invoicetype\":\"007\",\"printflag\":\"1\"}") && out.contains("\"invoicetype\":\"004\",\"printflag\":\"1\"}"), out);
    }

    @Test
    void cancelledTipTellsTheWorkbench() {
        String out = HostRunner.runScript(OriginalBillWorkbenchPluginTest.ISSUE + "custom customcontrolap issue/showDetail\n"
                + "open sim_inv_print_tip\nclick btncancel\nshow\n");
        assertTrue(out.contains("closed sim_inv_print_tip, back to sim_bill_process"), out);
        // Cancelling sends success=false back to the workbench under the same event key.
        assertTrue(out.contains("eventkey=issue/showDetail, success=false"), out);
    }
}
