/*
 * Builds email and SMS delivery requests for invoices and posts them as JSON to a message service.
 * Every send goes through the private post, which appends a path to the configured base URL and
 * binds the reply onto MsgResponse. A missing URL, exceptions or an empty reply come back as a
 * FAIL response. Only sendEmailZip turns a failure into a KDBizException. For a single invoice,
 * the mail setting is found by matchMailSettingByInvoice and reloaded. When its send option is
 * custom mail, its account, password and SMTP host go into a sender block; otherwise no sender is
 * sent.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.constant.table.MailSettingConstant;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票交付：通过发票云消息服务发送邮件、短信。服务地址取开票参数配置 bdm_message_config.message_url。
 * <p>
 * 邮箱设置bdm_mail：org适用组织、isdefault默认、sendinvoiceoption发送方式（自定义邮箱时用mailaccount、mailpassword、smtphost发送）。
 */
public final class SendMsgEmailService {

    private static final Log LOGGER = LogFactory.getLog(SendMsgEmailService.class);

    private static final String EMAIL_PATH = "/kapi/app/imc/message/email";
    private static final String SMS_PATH = "/kapi/app/imc/message/sms";
    /**
     * pushStatus values returned by sendMultiMsgJson.
     */
    private static final String PUSH_SUCCESS = "0";
    private static final String PUSH_FAIL = "1";
    /**
     * Used as both timeout arguments of every post.
     */
    private static final int TIMEOUT = 10000;

    private SendMsgEmailService() {
    }

    /**
     * 发票适用的邮箱设置：发票组织的设置，没有时取默认设置
     *
     * @return 邮箱设置的主键，没有时为null
     */
    public static String matchMailSettingByInvoice(DynamicObject invoice) {
        // An organization id of 0 never matches a setting's org, so such an invoice can only get a
        // default setting.
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("orgid"));
        // Every mail setting is loaded without a filter and scanned in memory.
        DynamicObject[] settings = BusinessDataServiceHelper.load("bdm_mail", "org,isdefault", new QFilter[0]);
        DynamicObject matched = null;
        for (DynamicObject setting : settings) {
            // An organization match wins at once and ends the scan, even after a default was
            // picked. A default is kept only while nothing is matched, so the first default wins.
            // [default A, org-match B] gives B, and [default A, default C] with no org match gives
            // A.
            if (orgId != 0L && DynamicObjectUtil.getDynamicObjectLongValue(setting.get("org")) == orgId) {
                matched = setting;
                break;
            }
            if (matched == null && setting.getBoolean("isdefault")) {
                matched = setting;
            }
        }
        // The key is returned as text; mailSettingOf parses it back to a long.
        return matched == null ? null : String.valueOf(matched.getPkValue());
    }

    /**
     * 发送一张发票的邮件：邮箱设置为自定义邮箱时用企业邮箱发送，否则用发票云邮箱
     */
    public static MsgResponse emailMultiDefaultOrBySelf(DynamicObject invoice, String email) {
        String title = String.format(ResManager.loadKDString("【发票云】您收到一张电子发票：%s", "SendMsgEmailService_0",
                "imc-bdm-common", new Object[0]), invoice.getString("invoiceno"));
        String content = invoiceContent(invoice);
        Map<String, String> attachments = invoiceFiles(invoice);
        DynamicObject setting = mailSettingOf(invoice);
        // Only the CUSTOM_MAIL option sends through the setting's own mailbox. No setting, or any
        // other option, posts without a sender block.
        if (setting != null && MailSettingConstant.SendInvoiceOption.CUSTOM_MAIL.getValue()
                .equals(setting.getString("sendinvoiceoption"))) {
            return sendAttachementEmailBySelf(email, title, content, attachments, setting);
        }
        return sendEmail(email, title, content, attachments, null);
    }

    /**
     * 重发交付：有邮箱时发邮件，有手机时发短信
     *
     * @return pushStatus（0成功、1失败）、emailErrorMsg、phoneErrorMsg
     */
    public static JSONObject sendMultiMsgJson(DynamicObject invoice, String phone, String email) {
        // An ordered JSONObject keeps the keys in insertion order, with the error messages first
        // and pushStatus last.
        JSONObject result = new JSONObject(true);
        // With both email and phone blank, nothing is sent and pushStatus is still the success
        // value.
        boolean success = true;
        if (StringUtils.isNotBlank(email)) {
            MsgResponse response = emailMultiDefaultOrBySelf(invoice, email);
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                success = false;
                result.put("emailErrorMsg", response.getErrorMsg());
            }
        }
        if (StringUtils.isNotBlank(phone)) {
            Map<String, Object> request = new LinkedHashMap<>();
            // Phone numbers are split with the same separators as email receivers.
            request.put("phones", splitReceivers(phone));
            request.put("salertaxno", invoice.getString("salertaxno"));
            request.put("content", String.format(ResManager.loadKDString("您收到一张%1$s开具的发票，发票号码%2$s，价税合计%3$s元，下载地址：%4$s",
                    "SendMsgEmailService_1", "imc-bdm-common", new Object[0]), invoice.getString("salername"),
                    invoice.getString("invoiceno"), amount(invoice.getBigDecimal("totalamount")), invoice.getString("pdffileurl")));
            MsgResponse response = post(SMS_PATH, request);
            if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
                success = false;
                result.put("phoneErrorMsg", response.getErrorMsg());
            }
        }
        // One failed channel is enough to mark the whole push as failed, while the other channel's
        // result is still recorded.
        result.put("pushStatus", success ? PUSH_SUCCESS : PUSH_FAIL);
        return result;
    }

    /**
     * 多张发票打包后发一封邮件（发票云邮箱）：正文列出各发票并给出压缩包地址，可附上压缩包
     *
     * @param emails 收件人，分号隔开
     */
    public static void sendEmailZip(String emails, String zipFileUrl, List<DynamicObject> invoices, boolean sendAttachement) {
        StringBuilder content = new StringBuilder(ResManager.loadKDString("您申请的发票数据已送达：", "SendMsgEmailService_2",
                "imc-bdm-common", new Object[0]));
        for (DynamicObject invoice : invoices) {
            // One line per invoice: its number and the amount with 2 decimals.
            content.append('\n').append(invoice.getString("invoiceno")).append(' ')
                    .append(amount(invoice.getBigDecimal("totalamount")));
        }
        content.append('\n').append(String.format(ResManager.loadKDString("发票压缩包下载地址：%s", "SendMsgEmailService_3",
                "imc-bdm-common", new Object[0]), zipFileUrl));
        Map<String, String> attachments = new LinkedHashMap<>();
        if (sendAttachement) {
            // The attachment map is keyed by URL, with the file name as value. Without
            // sendAttachement the map stays empty, and the link appears only in the body.
            attachments.put(zipFileUrl, "发票压缩包.zip");
        }
        String title = ResManager.loadKDString("【发票云】您申请的发票数据已送达", "SendMsgEmailService_4", "imc-bdm-common",
                new Object[0]);
        MsgResponse response = sendEmail(emails, title, content.toString(), attachments, null);
        // Unlike the other senders, this one throws on failure instead of returning the response.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(response.getErrorMsg());
        }
    }

    /**
     * 用企业自己的邮箱（邮箱设置）发送
     */
    public static MsgResponse sendEmailBySelf(String content, String emails, DynamicObject mailSetting, String title) {
        // An empty attachment map is passed, so the request still carries an attachments key.
        return sendEmail(emails, title, content, new LinkedHashMap<>(), mailSetting);
    }

    /**
     * 用企业自己的邮箱发送带附件的邮件
     *
     * @param attachments 附件地址 -> 附件名
     */
    public static MsgResponse sendAttachementEmailBySelf(String emails, String title, String content,
            Map<String, String> attachments, DynamicObject mailSetting) {
        return sendEmail(emails, title, content, attachments, mailSetting);
    }

    private static MsgResponse sendEmail(String emails, String title, String content, Map<String, String> attachments,
            DynamicObject mailSetting) {
        Map<String, Object> request = new LinkedHashMap<>();
        // A null or separator-only string gives an empty receiver list, which is still posted.
        request.put("receivers", splitReceivers(emails));
        request.put("title", title);
        request.put("content", content);
        request.put("attachments", attachments);
        // The sender block appears only when a mail setting is given; without it, the service's
        // own mailbox is used.
        if (mailSetting != null) {
            Map<String, Object> sender = new LinkedHashMap<>();
            sender.put("account", mailSetting.getString("mailaccount"));
            sender.put("password", mailSetting.getString("mailpassword"));
            sender.put("smtphost", mailSetting.getString("smtphost"));
            request.put("sender", sender);
        }
        return post(EMAIL_PATH, request);
    }

    private static MsgResponse post(String path, Map<String, Object> request) {
        String baseUrl = ImcConfigUtil.getValue("bdm_message_config", "message_url");
        if (StringUtils.isBlank(baseUrl)) {
            return MsgResponse.valueOfError(ResManager.loadKDString("未配置发票云消息服务地址", "SendMsgEmailService_5",
                    "imc-bdm-common", new Object[0]), ErrorType.FAIL.getCode());
        }
        // At most one trailing slash is removed before the path is appended.
        String url = (baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl) + path;
        try {
            String answer = HttpClientUtils.postjson(url, null, JSON.toJSONString(request), TIMEOUT, TIMEOUT);
            // Reply fields bind by the names errorCode, errorMsg and respData, and other fields
            // are ignored. An empty body parses to null and is forced into the catch path below.
            MsgResponse response = JSON.parseObject(answer, MsgResponse.class);
            if (response == null) {
                throw new IllegalStateException("empty response");
            }
            return response;
        } catch (Exception e) {
            LOGGER.error("SendMsgEmailService error: " + url, e);
            return MsgResponse.valueOfError(String.format(ResManager.loadKDString("调用发票云消息服务失败：%s",
                    "SendMsgEmailService_6", "imc-bdm-common", new Object[0]), e.getMessage()), ErrorType.FAIL.getCode());
        }
    }

    private static DynamicObject mailSettingOf(DynamicObject invoice) {
        String settingPk = matchMailSettingByInvoice(invoice);
        // The full setting is reloaded by key, because the scan loaded only org and isdefault.
        return settingPk == null ? null : BusinessDataServiceHelper.loadSingle(Long.parseLong(settingPk), "bdm_mail");
    }

    private static List<String> splitReceivers(String receivers) {
        List<String> list = new ArrayList<>();
        // Splits on ASCII and full-width semicolons and commas, then trims each part and drops
        // blanks. "a; b,，c" gives [a, b, c].
        for (String receiver : StringUtils.defaultString(receivers).split("[;；,，]")) {
            if (StringUtils.isNotBlank(receiver)) {
                list.add(receiver.trim());
            }
        }
        return list;
    }

    private static String invoiceContent(DynamicObject invoice) {
        // A null issue time shows as an empty date, and a null amount as 0.00.
        return String.format(ResManager.loadKDString("尊敬的客户：%1$s为您开具了电子发票，发票代码%2$s，发票号码%3$s，开票日期%4$s，价税合计%5$s元。",
                "SendMsgEmailService_7", "imc-bdm-common", new Object[0]), invoice.getString("salername"),
                invoice.getString("invoicecode"), invoice.getString("invoiceno"),
                DateUtils.format(invoice.getDate("issuetime")), amount(invoice.getBigDecimal("totalamount")));
    }

    /**
     * 发票的版式文件：地址 -> 文件名
     */
    private static Map<String, String> invoiceFiles(DynamicObject invoice) {
        Map<String, String> files = new LinkedHashMap<>();
        // Files are named by invoice code plus number. Blank URLs are left out by putFile.
        String name = invoice.getString("invoicecode") + invoice.getString("invoiceno");
        putFile(files, invoice.getString("pdffileurl"), name + ".pdf");
        putFile(files, invoice.getString("fileurl"), name + ".ofd");
        // Since the map is keyed by URL, two fields holding the same URL leave one entry, with the
        // later file name.
        putFile(files, invoice.getString("xmlfileurl"), name + ".zip");
        return files;
    }

    private static void putFile(Map<String, String> files, String url, String name) {
        if (StringUtils.isNotBlank(url)) {
            files.put(url, name);
        }
    }

    private static String amount(BigDecimal amount) {
        // Rounds half up to 2 decimals, so 12.345 gives "12.35". toPlainString keeps large amounts
        // out of exponent form.
        return amount == null ? "0.00" : amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
