/*
 * Bill status codes "A" to "D" with localized names. isEditStatus picks out the statuses under
 * which a bill may still be edited.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 单据状态
 */
public enum BillStatusEnum {

    TEMP_SAVE("A", "暂存", "BillStatusEnum_0"),

    IN_AUDIT("B", "审批中", "BillStatusEnum_1"),

    AUDIT_SUCCESS("C", "审批通过", "BillStatusEnum_2"),

    NO_APPROVAL_REQUIRED("D", "无需审批", "BillStatusEnum_3");

    private final String code;
    private final String name;
    private final String resKey;

    BillStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Looked up in the imc-bdm-common bundle under resKey on each call, with the Chinese name
        // passed as the default.
        return ResManager.loadKDString(name, resKey, "imc-bdm-common", new Object[0]);
    }

    /**
     * 暂存、无需审批的单据可编辑
     */
    public static boolean isEditStatus(Object billStatus) {
        // The constant's code calls equals, so a null or non-String status gives false instead of
        // throwing; "A" and "D" give true, "B" and "C" false.
        return TEMP_SAVE.code.equals(billStatus) || NO_APPROVAL_REQUIRED.code.equals(billStatus);
    }
}
