/*
 * Immutable wrapper that returns the MatchRedConfirmBillDTO it was built with.
 */
package kd.imc.sim.common.dto.matchconfirm;

/**
 * 按红冲规则匹配红字确认单的结果
 */
public class MatchRedConfirmResponse {

    private final MatchRedConfirmBillDTO dto;

    public MatchRedConfirmResponse(MatchRedConfirmBillDTO dto) {
        this.dto = dto;
    }

    public MatchRedConfirmBillDTO getDto() {
        return dto;
    }
}
