/*
 * Exercises the red-information approval check dialog. Bill 302 is submitted first, and then the
 * dialog is opened with a seller and a buyer tax number. Each test checks which sheets are listed,
 * which are preselected and which are returned on OK.
 */
package kd.imc.sim.formplugin.approverissue.redprover;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class RedInfoCheckPluginTest {

    /** Only approved sheets of the bill's org and tax numbers are listed; the bill's own sheet is preselected, a sheet not approved is not. */
    @Test
    void choosesApprovedSheets() {
        // The same opening line is reused three times: once with the serial number of the bill's
        // own sheet, once with another sheet's serial number, and once with none.
        String open = "open sim_redinfo_approve_check applicant=0 orgPk=100 salertaxno=91440300MA5G00001X buyertaxno=91440300MA5G00002Y";
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\nop sim_red_info btn_submit 302\n"
                + open + " infoserialnos=[\"49900000000120240601000001\"]\nclick btnok\nshow\n"
                + open + " infoserialnos=[\"49900000000120240601000004\"]\nclick btnok\nshow\n"
                + open + "\nrow select billlistap 0,1\nclick btnok\nshow\n");
        // Both 302 and 303 are listed and only the given serial is preselected, yet OK returns no
        // rows.
        assertTrue(out.contains("  billlistap: rows [302, 303]\n  f7selectedlistap: items [49900000000120240601000001]\n  returned: rows []\n"), out);
        assertTrue(out.contains("  returned: rows [303]\n"), out);
        // Choosing rows 0 and 1 by hand puts both into the chosen list, and OK returns both.
        assertTrue(out.contains("  f7selectedlistap: items [302, 303]\n  returned: rows [302, 303]\n"), out);
    }

    @Test
    void searchesSheetsAndRemovesAChosenOne() {
        // A search on the tail of a serial number narrows the list to 303. The empty search that
        // follows brings both rows back, so they can be chosen before 302 is removed.
        String out = HostRunner.runScript("seed redinfo/seed.json\ncontext org=100 user=1\nop sim_red_info btn_submit 302\n"
                + "open sim_redinfo_approve_check applicant=0 orgPk=100 salertaxno=91440300MA5G00001X buyertaxno=91440300MA5G00002Y\n"
                + "search searchap infoserialno=000004\nshow\nsearch searchap\nrow select billlistap 0,1\nremove f7selectedlistap 302\nclick btnok\nshow\n");
        assertTrue(out.contains("  billlistap: rows [303]\n"), out);
        // After 302 is removed, only 303 stays chosen and is returned.
        assertTrue(out.contains("  f7selectedlistap: items [303]\n  returned: rows [303]\n"), out);
    }
}
