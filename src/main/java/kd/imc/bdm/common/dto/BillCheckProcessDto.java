/*
 * Carries whether a bill check runs before issuing. The value is a boxed Boolean that may be null,
 * and unboxing a null value throws.
 */
package kd.imc.bdm.common.dto;

/**
 * 开票申请单校验过程的参数
 */
public class BillCheckProcessDto {

    /** 是否开票前的校验（预览、开票为true，保存为false） */
    private final Boolean issueCheck;

    public BillCheckProcessDto(Boolean issueCheck) {
        this.issueCheck = issueCheck;
    }

    public Boolean getIssueCheck() {
        return issueCheck;
    }
}
