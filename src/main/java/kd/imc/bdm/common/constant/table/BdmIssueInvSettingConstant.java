/*
 * Values of the field-too-long option in the issue invoice setting. getValue returns the stored
 * string, "1" to truncate a field that is over its limit or "2" to prompt instead.
 */
package kd.imc.bdm.common.constant.table;

/**
 * 开票设置(bdm_issue_inv_setting)
 */
public final class BdmIssueInvSettingConstant {

    private BdmIssueInvSettingConstant() {
    }

    /**
     * 字段超长时的处理方式（fieldtolong）
     */
    public enum FieldToLongValueEnum {

        /** 超过限制时截取 */
        TO_LONG_SPLIT("1"),

        /** 超过限制时提示 */
        TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
