package kd.imc.bdm.common.constant;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    AUDIT_SUCCESS("C");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
