/*
 * Immutable snapshot of one matching setting: its id, whether amount rather than quantity is the
 * basis, and the header and line field names that must agree.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;

/**
 * 红冲原蓝票匹配配置（bdm_match_ori_inv_setting）：金额或数量基准、须一致的表头字段与明细字段
 */
public class MinusBillMatchConfig {

    private final Long id;
    /**
     * A Boolean wrapper, so it can be null, and unboxing a null value in a condition throws
     * NullPointerException.
     */
    private final Boolean amountStandard;
    private final List<String> headField;
    /**
     * The lists are stored by reference, so changes made by the caller afterwards show through the
     * getters.
     */
    private final List<String> itemField;

    public MinusBillMatchConfig(Long id, Boolean amountStandard, List<String> headField, List<String> itemField) {
        this.id = id;
        this.amountStandard = amountStandard;
        this.headField = headField;
        this.itemField = itemField;
    }

    public Long getId() {
        return id;
    }

    public Boolean getAmountStandard() {
        return amountStandard;
    }

    public List<String> getHeadField() {
        return headField;
    }

    public List<String> getItemField() {
        return itemField;
    }
}
