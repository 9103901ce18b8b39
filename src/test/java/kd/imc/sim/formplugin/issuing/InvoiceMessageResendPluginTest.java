/*
 * Tests the two resend dialogs: a single-invoice one that needs a phone or a mail address, and a
 * multi-invoice one that mails to one mailbox. Each test runs one HostRunner script and checks the
 * tips, return values and dumps it prints. The last test uses the outside seed and runs
 * FailAutoIssueTask first, so the device invoices 911 and 912 exist before they are mailed
 * together.
 */
package kd.imc.sim.formplugin.issuing;

import static kd.imc.sim.formplugin.issuing.CreateInvoicePluginTest.SEED;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.HostRunner;

public class InvoiceMessageResendPluginTest {

    @Test
    void resendsByMailWhileSmsIsRefusedForWantOfLicence() throws Exception {
        // The first click has neither phone nor mail, and the phone-only click meets the zero SMS
        // balance. Reopening the dialog clears the phone, so a mail address without a domain is
        // refused. Two addresses joined by a semicolon pass, and the dialog then returns 0.
        String out = HostRunner.runScript(SEED + "open sim_invoice_msg_resend pks=901\nclick butresend\nset buyerphone 13800000000\nclick butresend\n"
                + "open sim_invoice_msg_resend pks=901\nset buyeremail jia@example\nclick butresend\n"
                + "set buyeremail jia@example.com;yi@example.com\nclick butresend\nshow\n");
        assertTrue(out.contains("tip: 请填写手机号和邮箱号至少一项"), out);
        assertTrue(out.contains("error tip: 当前短信余量为0，无法推送短信，请购买短信许可服务后再进行短信推送"), out);
        assertTrue(out.contains("error: KDBizException: 邮箱格式不正确"), out);
        assertTrue(out.contains("returned: 0"), out);
    }

    @Test
    void resendsTheChosenInvoicesToOneMailbox() throws Exception {
        // The tip names 00000901 as having no invoice file address, so it cannot be resent. A
        // malformed mail is refused; a valid one with sendway 1 returns an empty sendResult.
        String out = HostRunner.runScript(SEED + "open sim_msg_resend pks=[901,902]\nclick phonebutresend\nset buyeremail bad-mail\n"
                + "click emailbutresend\nset buyeremail caiwu@example.com\nset sendway 1\nclick emailbutresend\nshow\n"
                + "dump sim_vatinvoice id,buyeremail,pushstatus\n");
        assertTrue(out.contains("tip: 发票：00000901、的发票文件地址不存在，不支持重发,请重新选择"), out);
        assertTrue(out.contains("tip: 邮箱格式不正确"), out);
        assertTrue(out.contains("returned: {\"sendResult\":[]}"), out);
        // Both chosen invoices get the entered address written back, and their push status is left
        // at "0".
        assertTrue(out.contains("{\"id\":902,\"buyeremail\":\"caiwu@example.com\",\"pushstatus\":\"0\"}\n"
                + "  {\"id\":901,\"buyeremail\":\"caiwu@example.com\",\"pushstatus\":\"0\"}"), out);
    }

    @Test
    void mailsTheDeviceInvoicesFilesInOneMail() {
        // The invoices are chosen on the list and the resend item is used before the dialog opens;
        // the stub mailbox must then hold exactly one mail with a single zip attachment.
        String out = HostRunner.runScript("seed outside/seed.json\ncontext org=102 user=1\ntask FailAutoIssueTask\nlist sim_vatinvoice select=911,912\n"
                + "item btn_re_send\nopen sim_msg_resend\nset buyeremail caiwu@example.com\nset sendway '2'\nclick emailbutresend\ndump stub_mail\n");
        assertTrue(out.contains("success: 重发成功，请在3个月内下载发票文件"), out);
        assertTrue(out.contains("stub_mail: 1 rows\n  {\"id\":1,\"receivers\":\"[\\\"caiwu@example.com\\\"]\",\"title\":\"东莞税控有限公司的发票\","
                + "\"attachments\":\"发票压缩包.zip\"}"), out);
    }
}
