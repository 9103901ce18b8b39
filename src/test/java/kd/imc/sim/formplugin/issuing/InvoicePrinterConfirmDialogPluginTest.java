/*
 * Tests the print-confirm dialog, which checks the device and the printer before returning a print
 * request, and the roll dialog, which picks the next number of the chosen roll. Each test runs one
 * HostRunner script and looks for its tips and the returned object in the printed output.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoicePrinterConfirmDialogPluginTest {

    /**
     * Ends at "jqbh=" so each use appends the device number to test.
     */
    private static final String OPEN = "open sim_invoice_print_confirm invoicecode=044031900111 invoiceno=00000901 invoicetype=007 jqbh=";

    @Test
    void offersTheComponentsPrintersAndReturnsThePrintRequest() throws Exception {
        // An unknown device gives a tip at open. On the real device a null printer is refused, and
        // the device's own printer is accepted.
        String out = HostRunner.runScript(SEED + OPEN + "NOSUCH\n" + OPEN + "0499000000001\nset printerselect null\nclick btnok\n"
                + "set printerselect imc_sim_tenant0499000000001-printer\nclick btnok\nshow\n");
        assertTrue(out.contains("tip: 开票设备NOSUCH不存在"), out);
        assertTrue(out.contains("tip: 打印机不能为空"), out);
        // Type 007 is sent with kpzl "2"; the request also carries the code, the number, the
        // device and the chosen printer.
        assertTrue(out.contains("returned: PrintInvoiceDTO{\"fpdm\":\"044031900111\",\"fphm\":\"00000901\",\"jqbh\":\"0499000000001\",\"kpzl\":\"2\","
                + "\"print_type\":\"0\",\"printer_name\":\"imc_sim_tenant0499000000001-printer\",\"ylbz\":\"0\"}"), out);
    }

    @Test
    void choosesTheNextNumberOfTheChosenRoll() throws Exception {
        // The first roll starts at 00000001 with 39 of 50 left, so 11 are used and its next number
        // is 12, matching the current number passed in. The second starts at 00000051 with 49 of
        // 50 left, so its next is 51 + 1 = 52.
        String out = HostRunner.runScript("open sim_invoice_volumn_info info={\"invoice_code\":\"007000000001\",\"invoice_num\":\"00000012\"} "
                + "volumn=[{\"invoice_code\":\"007000000001\",\"invoice_num\":\"00000001\",\"amount\":\"50\",\"remainder\":\"39\"},"
                + "{\"invoice_code\":\"007000000002\",\"invoice_num\":\"00000051\",\"amount\":\"50\",\"remainder\":\"49\"}]\nshow\n"
                + "row select volumnlist 1\nclick btnok\nshow\n");
        // the roll holding the current number is the one selected; the other one's next number follows its used ones
        assertTrue(out.contains("volumnlist: 2 rows selected [0]"), out);
        assertTrue(out.contains("\"invoice_num\":\"00000051\",\"current_invoiceno\":\"52\"}"), out);
        // Picking row 1 returns the second roll's code with its next number padded to eight
        // digits.
        assertTrue(out.contains("returned: {\"invoice_code\":\"007000000002\",\"invoice_num\":\"00000052\"}"), out);
    }
}
