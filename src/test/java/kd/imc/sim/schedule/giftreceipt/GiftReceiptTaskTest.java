/*
 * Seeds gift receipts and bill-center bills from a JSON resource whose ${today} and ${tomorrow}
 * placeholders are filled with real dates. It then runs the sim_gift_receipt_task task through a
 * HostRunner script and checks the dumped receipt states and bill push data. The script runs its
 * lines in order, so the dumps show the state after the task.
 */
package kd.imc.sim.schedule.giftreceipt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.HostRunner;

class GiftReceiptTaskTest {

    @Test
    void expiresOnlyTodaysValidReceiptsAndUnpushesTheirBillCenterBills(@TempDir File dir) throws Exception {
        String seed;
        try (InputStream in = getClass().getResourceAsStream("/giftreceipt/task-seed.json")) {
            // The dates are filled in at run time so the seed stays relative to the day the test
            // runs; LocalDate.toString gives ISO yyyy-MM-dd text.
            seed = IOUtils.toString(in, StandardCharsets.UTF_8).replace("${today}", LocalDate.now().toString())
                    .replace("${tomorrow}", LocalDate.now().plusDays(1).toString());
        }
        // The resolved seed is written into the JUnit temporary directory because the seed command
        // takes a file path, not JSON text.
        File file = new File(dir, "task-seed.json");
        Files.write(file.toPath(), seed.getBytes(StandardCharsets.UTF_8));
        String out = HostRunner.runScript("seed " + file.getAbsolutePath() + "\n"
                + "task sim_gift_receipt_task\n"
                + "dump sim_gift_receipt receiptstate\n"
                + "dump sim_isomerism_bill_data giftbillno,pushstatus,sim_isomerism_item_data.unpushamount\n");
        // Receipts 1 and 2 end in state 4, while 3 and 4 keep states 1 and 2.
        assertTrue(out.contains("{\"id\":1,\"receiptstate\":\"4\"}"), out);
        assertTrue(out.contains("{\"id\":2,\"receiptstate\":\"4\"}"), out);
        assertTrue(out.contains("{\"id\":3,\"receiptstate\":\"1\"}"), out);
        assertTrue(out.contains("{\"id\":4,\"receiptstate\":\"2\"}"), out);
        // Bill 10 loses its gift bill number, returns to push status 0 and again shows 200.00
        // unpushed, while bill 11 keeps GR-011, status 1 and 0.00.
        assertTrue(out.contains("{\"id\":10,\"giftbillno\":\"\",\"pushstatus\":\"0\",\"sim_isomerism_item_data.unpushamount\":200.00}"), out);
        assertTrue(out.contains("{\"id\":11,\"giftbillno\":\"GR-011\",\"pushstatus\":\"1\",\"sim_isomerism_item_data.unpushamount\":0.00}"), out);
    }
}
