/*
 * Option values for the mail setting: how invoices are sent, and which mail template is used. Each
 * enum defines only the value "1". That "1" means the company's own mailbox in one field and a
 * custom template style in the other, so the two enums cannot stand in for each other.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 邮箱设置(bdm_mail)
 */
public final class MailSettingConstant {

    private MailSettingConstant() {
    }

    /**
     * 发票发送方式(sendinvoiceoption)
     */
    public enum SendInvoiceOption {

        /** 用企业自己的邮箱发送 */
        CUSTOM_MAIL("1");

        private final String value;

        SendInvoiceOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * 邮件模板选项(mailtempoption)
     */
    public enum MailTempOption {

        /** 自定义样式 */
        CUSTOM_STYLE("1");

        private final String value;

        MailTempOption(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
