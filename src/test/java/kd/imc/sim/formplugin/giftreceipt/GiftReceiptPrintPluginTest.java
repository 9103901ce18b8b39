/*
 * Prints a gift receipt twice through the host, first with a seeded mobile cloud configuration and
 * then after a seed without it. The first print must render the totals and a signed QR link. The
 * second must fail with a business exception.
 */
package kd.imc.sim.formplugin.giftreceipt;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;
import kd.imc.bdm.common.util.MD5;

class GiftReceiptPrintPluginTest {

    @Test
    void printsTotalsAndTheQrLinkFromImacThenFailsWithoutMovingCloudUrl() {
        String out = HostRunner.runScript("seed giftreceipt/print-seed.json\n"
                + "print sim_gift_receipt_print sim_gift_receipt 1\n"
                + "seed giftreceipt/print-noconfig-seed.json\n"
                + "print sim_gift_receipt_print sim_gift_receipt 1\n");
        // The expected sign is the MD5 hex of the qrKey followed directly by the bill number, with
        // no separator, matching the qrKey and billNo query parameters asserted below.
        String md5 = MD5.md5Hex("imc_sim_accountGR-001");
        // The port is matched with \d+ because only the host address is fixed. Here 280.50 is both
        // the printed total and the amount in the link.
        assertTrue(out.matches("(?s).*row: totalamount=280.50 discountamount=-20.00 qrcode=http://127\\.0\\.0\\.1:\\d+/imac/wechat/giftReceipt"
                + "\\?qrKey=imc_sim_account&billNo=GR-001&amount=280.50&sign=" + md5 + "\n.*"), out);
        assertTrue(out.contains("error: KDBizException: 未配置移动云地址"), out);
    }
}
