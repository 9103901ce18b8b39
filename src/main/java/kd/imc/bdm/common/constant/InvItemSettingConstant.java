/*
 * Constants for the invoice item setting. BusTypeEnum's value is the setting's check field that
 * turns on item mapping for one business; original bill import is the only business defined.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票项设置(bdm_inv_item_setting)
 */
public final class InvItemSettingConstant {

    private InvItemSettingConstant() {
    }

    /**
     * 启用开票项映射的业务：值为设置上的勾选字段
     */
    public enum BusTypeEnum {
        ORIGINAL_BILL_IMPORT("originalbillimport");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
