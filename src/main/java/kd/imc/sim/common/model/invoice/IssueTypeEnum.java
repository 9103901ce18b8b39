package kd.imc.sim.common.model.invoice;

/**
 * 开票类型（发票 issuetype）：蓝票 0，红票 1
 */
public enum IssueTypeEnum {

    blue("0"),
    red("1");

    private final String value;

    IssueTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
