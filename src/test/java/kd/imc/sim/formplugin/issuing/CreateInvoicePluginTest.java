package kd.imc.sim.formplugin.issuing;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class CreateInvoicePluginTest {

    static final String SEED = "seed src/test/resources/issuing/seed.json\ncontext org=100 user=1\n";

    @Test
    void showsAnIssuedInvoiceReadOnly() throws Exception {
        String out = HostRunner.runScript(SEED + "open sim_vatinvoice_show id=901\nshow\n");
        assertTrue(out.contains("form sim_vatinvoice_show status=VIEW"), out);
        assertTrue(out.contains("invoicetitle: text=增值税电子普通发票"), out);
        assertTrue(out.contains("items: 2 rows"), out);
        assertTrue(out.contains("hidden: cancelflex"), out);
    }
}
