/*
 * Lists two localized result messages and lets callers test whether a failure text equals either
 * of them.
 */
package kd.imc.bdm.common.message.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 数电（RPA）开票的结果不明确的返回：开票后查不到发票、开票成功但没有返回结果
 */
public enum RpaErrorType {

    RPA_91338_INV_NO_MATCH("91338", "开票后未查询到发票", "RpaErrorType_0"),

    RPA_91339_INV_SUCCESS_NO_RESULT("91339", "开票成功无返回结果", "RpaErrorType_1");

    private final String code;
    private final String message;
    private final String resKey;

    RpaErrorType(String code, String message, String resKey) {
        this.code = code;
        this.message = message;
        this.resKey = resKey;
    }

    public String getMessage() {
        // The text is resolved through ResManager on every call, so it depends on the current
        // language.
        return ResManager.loadKDString(message, resKey, "imc-bdm-common", new Object[0]);
    }

    /**
     * 开票失败的原因是否为这两种之一（发票可能已在税局开出，须先关联查询）
     */
    public static boolean issueFail(String result) {
        for (RpaErrorType type : values()) {
            // Matching uses the localized message, not the code, and needs exact equality. A
            // result with extra words or in another language does not match.
            if (type.getMessage().equals(result)) {
                return true;
            }
        }
        return false;
    }
}
