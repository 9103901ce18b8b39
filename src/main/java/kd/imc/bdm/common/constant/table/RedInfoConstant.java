/*
 * Constants for red-letter info sheets: the audit-passed status, and applicant types that can be
 * looked up by their Chinese name.
 */
package kd.imc.bdm.common.constant.table;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字信息表(sim_red_info)
 */
public final class RedInfoConstant {

    /** 信息表状态：审核通过 */
    private static final String INFO_STATUS_AUDIT_SUCCESS = "TZD0000";

    private RedInfoConstant() {
    }

    /**
     * 信息表是否已审核通过（可开具红字发票）
     */
    public static boolean isAuditSuccess(String infoStatus) {
        // Only the exact string "TZD0000" counts; null and every other status give false.
        return INFO_STATUS_AUDIT_SUCCESS.equals(infoStatus);
    }

    /**
     * 申请方
     */
    public enum ApplicantEnum {

        /** 销售方申请 */
        SALER("0", "销售方申请"),

        /** 购买方申请-已抵扣 */
        BUYERDEDUCTED("1", "购买方申请-已抵扣"),

        /** 购买方申请-未抵扣 */
        BUYERNOTDEDUCTED("2", "购买方申请-未抵扣");

        private final String code;
        /**
         * Not localized; compared verbatim with the trimmed input.
         */
        private final String describe;

        ApplicantEnum(String code, String describe) {
            this.code = code;
            this.describe = describe;
        }

        public String getCode() {
            return code;
        }

        /**
         * 按名称取申请方代码（导入时），未匹配时为null
         */
        public static String getCodeByDescribe(String describe) {
            for (ApplicantEnum applicant : values()) {
                // StringUtils.trim turns null into null, and equals(null) is false, so null input
                // returns null. Surrounding spaces are ignored, so " 销售方申请 " gives "0".
                if (applicant.describe.equals(StringUtils.trim(describe))) {
                    return applicant.code;
                }
            }
            // An unknown name returns null, not an empty string.
            return null;
        }
    }
}
