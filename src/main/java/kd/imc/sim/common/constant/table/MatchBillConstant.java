/*
 * Lists the match status codes 0 to 3, with their Chinese descriptions, for matching negative
 * bills.
 */
package kd.imc.sim.common.constant.table;

/**
 * 负数单据匹配（sim_original_bill 的 matchstatus / itemmatchstatus）
 */
public final class MatchBillConstant {

    private MatchBillConstant() {
    }

    public enum MatchStatusEnum {

        UN_PROCESS("0", "未处理"),
        MATCH_SUCCESS("1", "匹配成功"),
        MATCH_PART_SUCCESS("2", "部分匹配成功"),
        MATCH_FAIL("3", "匹配失败");

        private final String code;
        private final String desc;

        MatchStatusEnum(String code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public String getCode() {
            return code;
        }

        /**
         * A linear lookup by code; an unknown code returns an empty string, and a null code
         * matches nothing and also returns an empty string.
         */
        public static String getDescByCode(String code) {
            for (MatchStatusEnum value : values()) {
                if (value.code.equals(code)) {
                    return value.desc;
                }
            }
            return "";
        }
    }
}
