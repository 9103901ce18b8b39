/*
 * Constants for the log of invoices pushed from QR-code invoicing. BusTypeEnum lists the push
 * destinations, and only the mobile cloud card wallet, stored as "1", is defined.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 扫码开票的发票推送记录(invsm_qr_callback_log)：vat_invoice_ids 发票、bus_type 推送去向、callback_code 推送结果（0000成功）、
 * callback_msg、retry_times 推送次数、createdate
 */
public final class InvsmQrCallbackLogConstant {

    private InvsmQrCallbackLogConstant() {
    }

    /**
     * 推送去向(bus_type)
     */
    public enum BusTypeEnum {

        /** 移动云卡包 */
        M_CLOUDE("1");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
