/*
 * Carries one split request: the bill to split, a rule code choosing how to split, a map from bill
 * number to prefix, and parameters for amount-based or count-based rules. The fields are
 * independent and unchecked, so which ones matter depends on the rule the caller picks.
 */
package kd.imc.bdm.common.dto.split;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据拆分请求：待拆分单据、拆分规则及其参数（按金额、按份数）
 */
public class SplitRequestDTO {

    private DynamicObject bill;
    private String ruleCode;
    /** 单据编号 -> 拆分后发票的流水号前缀 */
    private Map<String, String> billNoMap;
    /** 按金额拆分时每张发票的金额 */
    private List<BigDecimal> amounts;
    /** 按份数拆分的份数 */
    private Integer num;
    /** 是否固定份数 */
    private Boolean fixedNumber;

    public DynamicObject getBill() {
        return bill;
    }

    public void setBill(DynamicObject bill) {
        this.bill = bill;
    }

    public String getRuleCode() {
        return ruleCode;
    }

    public void setRuleCode(String ruleCode) {
        this.ruleCode = ruleCode;
    }

    public Map<String, String> getBillNoMap() {
        return billNoMap;
    }

    public void setBillNoMap(Map<String, String> billNoMap) {
        this.billNoMap = billNoMap;
    }

    public List<BigDecimal> getAmounts() {
        return amounts;
    }

    public void setAmounts(List<BigDecimal> amounts) {
        this.amounts = amounts;
    }

    public Integer getNum() {
        return num;
    }

    /**
     * num and fixedNumber are wrapper types, so an unset count or flag reads as null rather than 0
     * or false. Unbox them only after a null check.
     */
    public void setNum(Integer num) {
        this.num = num;
    }

    public Boolean getFixedNumber() {
        return fixedNumber;
    }

    public void setFixedNumber(Boolean fixedNumber) {
        this.fixedNumber = fixedNumber;
    }
}
