/*
 * Names the risk-control record entity and lists the controlled actions, each with a code, a
 * display name and the form button that triggers it.
 */
package kd.imc.sim.common.constant;

/**
 * 防重放（风控）记录：实体 sim_risk_control_record
 */
public final class RiskControlRecordConstant {

    public static final String ENTITY = "sim_risk_control_record";

    private RiskControlRecordConstant() {
    }

    /**
     * 受控的执行动作
     */
    public enum ExecuteActionEnum {

        /**
         * Issue is keyed to btn_red, so pressing btn_red resolves to issue, not to reversal.
         */
        EXECUTE_ACTION_ISSUE("1", "开票", "btn_red"),
        /**
         * Reversal has an empty button key, so only an empty key resolves to it; a null key
         * matches nothing and falls back to issue.
         */
        EXECUTE_ACTION_REVERSAL("2", "红冲", ""),
        EXECUTE_ACTION_UPLOAD("3", "提交", "btn_submit"),
        EXECUTE_ACTION_CONFIRM("4", "确认", "btn_confirm");

        private final String code;
        private final String name;
        private final String buttonKey;

        ExecuteActionEnum(String code, String name, String buttonKey) {
            this.code = code;
            this.name = name;
            this.buttonKey = buttonKey;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        /**
         * 按按钮标识取执行动作，未登记的按钮按开票处理
         */
        public static ExecuteActionEnum getExecuteActionEnumByButtonKey(String buttonKey) {
            for (ExecuteActionEnum value : values()) {
                // The first match in declaration order wins, so two actions must not share a
                // button key.
                if (value.buttonKey.equals(buttonKey)) {
                    return value;
                }
            }
            return EXECUTE_ACTION_ISSUE;
        }
    }
}
