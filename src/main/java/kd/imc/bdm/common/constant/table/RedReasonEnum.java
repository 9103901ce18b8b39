/*
 * Red-flush reasons. Each has its bill code, its code on red confirmation bills and a Chinese
 * name, with lookups from the name and from the confirmation code to the bill code.
 */
package kd.imc.bdm.common.constant.table;

import org.apache.commons.lang3.StringUtils;

/**
 * 开票申请单、发票的冲红原因(redreason)；confirmCode为红字确认单上对应的冲红原因
 */
public enum RedReasonEnum {

    /**
     * Each confirmCode is the typeCode padded with a leading zero to two digits; for example, "1"
     * pairs with "01".
     */
    INVOICE_ERR("1", "01", "开票有误"),
    SALES_RETURN("2", "02", "销货退回"),
    SERVICE_CUT("3", "03", "服务中止"),
    SALES_DISCOUNTS("4", "04", "销售折让");

    private final String typeCode;
    private final String confirmCode;
    private final String description;

    RedReasonEnum(String typeCode, String confirmCode, String description) {
        this.typeCode = typeCode;
        this.confirmCode = confirmCode;
        this.description = description;
    }

    public String getTypeCode() {
        return typeCode;
    }

    /**
     * 按名称取冲红原因（导入时），未匹配时为null
     */
    public static String getTypeCodeByDescreption(String description) {
        for (RedReasonEnum reason : values()) {
            // Trimmed comparison, and null input returns null; for example, " 销货退回 " gives "2".
            if (reason.description.equals(StringUtils.trim(description))) {
                return reason.typeCode;
            }
        }
        return null;
    }

    /**
     * 红字确认单的冲红原因对应的冲红原因，未匹配时为null
     */
    public static String getTypeCodeByConfirmCode(String confirmCode) {
        for (RedReasonEnum reason : values()) {
            // Exact match with no trimming or padding: "03" gives "3", while "3" or " 03" gives
            // null.
            if (reason.confirmCode.equals(confirmCode)) {
                return reason.typeCode;
            }
        }
        return null;
    }
}
