/*
 * Immutable verdict on whether one chosen red confirmation bill can be used, with either the
 * reason or the match result.
 */
package kd.imc.sim.common.dto.matchconfirm;

/**
 * 手工选择的红字确认单能否用于匹配单：不能用时的原因，能用时的匹配结果
 */
public class CheckRedConfirmDTO {

    private final boolean canUsed;
    private final String errorMsg;
    private final MatchRedConfirmBillDTO result;

    public CheckRedConfirmDTO(String errorMsg, MatchRedConfirmBillDTO result) {
        // Usability is derived, not passed in: any non-null message, even an empty one, marks the
        // bill as unusable.
        this.canUsed = errorMsg == null;
        this.errorMsg = errorMsg;
        this.result = result;
    }

    public boolean isCanUsed() {
        return canUsed;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public MatchRedConfirmBillDTO getResult() {
        return result;
    }
}
