/*
 * Links one negative-bill line, by its id, to the red confirmation lines matched to it.
 */
package kd.imc.sim.common.dto.matchconfirm;

import java.util.ArrayList;
import java.util.List;

/**
 * 负数单据一行明细与其匹配到的红字确认单明细
 */
public class MatchRedConfirmBillItemDTO {

    private final Long matchOrMergeItemId;
    /**
     * Final and created empty, so results are appended through the getter instead of replacing the
     * list.
     */
    private final List<MatchRedConfirmResultDTO> matchResult = new ArrayList<>();

    public MatchRedConfirmBillItemDTO(Long matchOrMergeItemId) {
        this.matchOrMergeItemId = matchOrMergeItemId;
    }

    public Long getMatchOrMergeItemId() {
        return matchOrMergeItemId;
    }

    public List<MatchRedConfirmResultDTO> getMatchResult() {
        return matchResult;
    }
}
