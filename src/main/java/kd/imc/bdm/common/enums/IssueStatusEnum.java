/*
 * Maps invoice issue states to stored codes and localized display names. Static lookups work in
 * both directions and return an empty string when nothing matches.
 */
package kd.imc.bdm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 发票的开具状态
 */
public enum IssueStatusEnum {

    ok("0", "开票成功", "IssueStatusEnum_0"),

    underway("1", "开票中", "IssueStatusEnum_1"),

    failed("2", "开票失败", "IssueStatusEnum_2"),

    none("3", "未开票", "IssueStatusEnum_3"),

    submit("4", "已提交", "IssueStatusEnum_4");

    private final String code;
    private final String name;
    private final String resKey;

    IssueStatusEnum(String code, String name, String resKey) {
        this.code = code;
        this.name = name;
        this.resKey = resKey;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按名称取开具状态代码，未知名称为空串
     */
    public static String getCode(String name) {
        // Matches on the localized name from getName(), not on the raw Chinese field, so the input
        // must be the text that the resource lookup produces. A null name never matches and yields
        // the empty string.
        for (IssueStatusEnum status : values()) {
            if (status.getName().equals(name)) {
                return status.code;
            }
        }
        return "";
    }

    private String getName() {
        return ResManager.loadKDString(name, resKey, "imc-bdm-common", new Object[0]);
    }

    /**
     * 开具状态的名称，未知状态为空串
     */
    public static String getName(String code) {
        for (IssueStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status.getName();
            }
        }
        return "";
    }
}
