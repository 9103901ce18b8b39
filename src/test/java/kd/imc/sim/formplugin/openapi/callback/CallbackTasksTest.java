/*
 * Runs the failed-callback retry task and then the mobile-wallet push task over seeded logs, and
 * checks each log row's status, retry count and message.
 */
package kd.imc.sim.formplugin.openapi.callback;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

class CallbackTasksTest {

    @Test
    void failedCallbacksOfTheLastDaysAreRetriedAndQrInvoicesPushedToTheMobileWallet() {
        String out = HostRunner.runScript("seed callback/callback-seed.json\n"
                + "task CallbackTask\n"
                + "task CallbackMcloudTask\n"
                + "dump invsm_callback_log callback_status,retry_times\n"
                + "dump invsm_qr_callback_log callback_code,retry_times,callback_msg\n");
        // Rows 1 and 3 were retried once and end at status 0; row 2 is at status 1 after three
        // retries.
        assertTrue(out.contains("{\"id\":1,\"callback_status\":\"0\",\"retry_times\":1}"), out);
        assertTrue(out.contains("{\"id\":2,\"callback_status\":\"1\",\"retry_times\":3}"), out);
        assertTrue(out.contains("{\"id\":3,\"callback_status\":\"0\",\"retry_times\":1}"), out);
        // Rows 4 and 5 keep status 1 with no retries.
        assertTrue(out.contains("{\"id\":4,\"callback_status\":\"1\",\"retry_times\":0}"), out);
        assertTrue(out.contains("{\"id\":5,\"callback_status\":\"1\",\"retry_times\":0}"), out);
        // Three QR log rows remain; row 21 was placed in the wallet on the first try, and row 22
        // failed with code 1001.
        assertTrue(out.contains("invsm_qr_callback_log: 3 rows"), out);
        assertTrue(out.contains("{\"id\":21,\"callback_code\":\"0000\",\"retry_times\":1,\"callback_msg\":\"已放入13800000001的卡包（第1次）\"}"), out);
        assertTrue(out.contains("{\"id\":22,\"callback_code\":\"1001\",\"retry_times\":1,"), out);
        assertTrue(out.contains("{\"id\":24,\"callback_code\":\"0000\",\"retry_times\":1}"), out);
    }
}
