/*
 * Tests the sync dialog, which brings invoices back from the tax platform, a device, or RPA by
 * setting synctype and confirming. Each script first makes an invoice exist on the platform,
 * deletes its record with an op command, and then syncs so that the record must come back. The
 * checks cover the tips for bad input, the sync result messages and the restored fields.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoiceSyncPluginTest {

    @Test
    void bringsBackAnInvoiceTheTaxPlatformHoldsByCodeAndNumber() throws Exception {
        // 905 reaches the tax cloud when first shown, then is deleted here and synchronised back from the device
        String out = HostRunner.runScript(SEED + "open sim_invoice_show id=905\nop sim_vatinvoice delete 905\nopen sim_invoice_sync\nclick confirm_sync\n"
                + "set synctype 2\nclick confirm_sync\nset invoicetype 2\nset invoicecode 044031900444\nset invoiceno 0905A\nclick confirm_sync\n"
                + "set invoiceno 00000905\nclick confirm_sync\ndump sim_vatinvoice invoicecode,invoiceno,invoicetype,jqbh,invoiceamount\n");
        // The first confirm, with the default sync type, has no RPA account configured. With
        // synctype 2 and no code or number, nothing is found. Number 0905A is then refused for
        // containing a letter, and 00000905 succeeds.
        assertTrue(out.contains("tip: 未配置RPA账号信息"), out);
        assertTrue(out.contains("message: 未查询到同步的发票数据"), out);
        assertTrue(out.contains("tip: 发票号码只能由数字组成[0-9]"), out);
        assertTrue(out.contains("success: 发票同步成功"), out);
        // The restored record carries the device number and type 007 from the platform.
        assertTrue(out.contains("\"invoicecode\":\"044031900444\",\"invoiceno\":\"00000905\",\"invoicetype\":\"007\",\"jqbh\":\"0499000000001\","
                + "\"invoiceamount\":10.0}"), out);
    }

    @Test
    void namesTheDeviceAndSyncsALyServerByDate() throws Exception {
        // devices.json adds the devices. User 2 issues an invoice on device 0499000000010, and its
        // saved record, with id 2000000000000000018, is deleted. Syncing from hosted device
        // 0499000000005 is refused, and syncing from 0499000000010 brings one invoice back.
        String out = HostRunner.runScript(SEED + "seed src/test/resources/issuing/devices.json\ncontext org=100 user=2\nopen sim_create_invoice\nset invoicetype 007\n"
                + "set jqbh 0499000000010\nset buyername 深圳乙公司\ncustom customcontrolap openinvoice [{\"goodsname\":\"墨水\",\"taxrate\":0.13,"
                + "\"num\":5,\"unitprice\":8.00,\"amount\":40.00,\"tax\":5.20}]\nop sim_vatinvoice delete 2000000000000000018\nopen sim_invoice_sync\n"
                + "set synctype 2\nset equipmentno 0499000000005\nclick confirm_sync\nset equipmentno 0499000000010\nset invoicetype 2\nclick confirm_sync\n");
        // Choosing device 0499000000010 first reports that the current device switched server.
        assertTrue(out.contains("success: 当前设备切换为领优服务器"), out);
        assertTrue(out.contains("tip: 设备类型[托管（主机模式）设备],设备编号[0499000000005]暂不支持发票同步"), out);
        assertTrue(out.contains("message: 同步成功1条发票"), out);
    }

    @Test
    void rpaSyncRestoresAnAllElectronicInvoiceWithItsLines() {
        // The outside seed and FailAutoIssueTask create 913. It is deleted, then synced back with
        // synctype 1.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=1\ntask FailAutoIssueTask\nop sim_vatinvoice delete 913\n"
                + "open sim_invoice_sync\nset synctype 1\nclick confirm_sync\ndump sim_vatinvoice invoiceamount,items.goodsname,items.amount,items.discountamount\n");
        // The line keeps its discount: amount 300 less discount 20 gives the invoice amount of
        // 280.
        assertTrue(out.contains("\"invoiceamount\":280.0,\"items.goodsname\":\"*钢材*螺纹钢\",\"items.amount\":300.0,\"items.discountamount\":20.0}"), out);
    }
}
