/*
 * Collects the per-line match results and one overall status code for a negative bill.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据与红字确认单的匹配结果：各明细的匹配及整单匹配状态（MatchBillConstant.MatchStatusEnum）
 */
public class MatchRedConfirmBillDTO {

    /**
     * Final and created empty, so it is never null; callers add lines through the returned
     * reference.
     */
    private final List<MatchRedConfirmBillItemDTO> items = new ArrayList<>();
    private String matchStatusCode;

    public List<MatchRedConfirmBillItemDTO> getItems() {
        return items;
    }

    public String getMatchStatusCode() {
        return matchStatusCode;
    }

    public void setMatchStatusCode(String matchStatusCode) {
        this.matchStatusCode = matchStatusCode;
    }
}
