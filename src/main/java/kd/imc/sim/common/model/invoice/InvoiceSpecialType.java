/*
 * Classifies special invoice types and converts between their codes and descriptions. The enum
 * pairs each code with a description, and the static checks compare input against those codes.
 * Codes starting with E count as fully digital types. That same test decides ties when converting
 * a description taken from an import template.
 */
package kd.imc.sim.common.model.invoice;

import org.apache.commons.lang3.StringUtils;

/**
 * 特殊票种（specialtype）：税控票种为两位数字，数电票种以E开头
 */
public final class InvoiceSpecialType {

    private InvoiceSpecialType() {
    }

    /**
     * 是否数电的特殊票种
     */
    public static boolean allEleSpecialType(String specialType) {
        // Only the leading character matters, e.g. "E14" is true and "08" false; blank or null
        // gives false.
        return StringUtils.isNotBlank(specialType) && specialType.startsWith("E");
    }

    /**
     * 只允许一行商品行的数电特殊票种：建筑服务、不动产销售、不动产经营租赁
     */
    public static boolean allEleSpecialOneRow(String specialType) {
        // The constant sits on the left of equals, so a null type simply yields false.
        return InvoiceSpecialTypeEnum.BUILDING.code.equals(specialType)
                || InvoiceSpecialTypeEnum.ESTATE_SALE.code.equals(specialType)
                || InvoiceSpecialTypeEnum.ESTATE_LEASE.code.equals(specialType);
    }

    public enum InvoiceSpecialTypeEnum {

        NORMAL("00", "普通发票"),
        AGRICULTURE_SALE("01", "农产品销售"),
        AGRICULTURE_PURCHASE("02", "农产品收购"),
        TOLL_DEDUCT("06", "抵扣通行费"),
        TOLL_OTHER("07", "其他通行费"),
        OIL("08", "成品油"),
        TOBACCO("11", "卷烟"),
        ALL_E_OIL("E01", "成品油"),
        BUILDING("E03", "建筑服务"),
        FREIGHT("E04", "货物运输服务"),
        ESTATE_SALE("E05", "不动产销售"),
        ESTATE_LEASE("E06", "不动产经营租赁服务"),
        VESSEL_VEHICLE_TAX("E07", "代收车船税"),
        TRAVELER("E09", "旅客运输服务"),
        FARM_PRODUCE_SALE("E12", "自产农产品销售"),
        VEHICLE("E14", "机动车"),
        ALL_E_TOBACCO("E18", "卷烟");

        private final String code;
        private final String description;

        InvoiceSpecialTypeEnum(String code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getCode() {
            return code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Linear scan over all constants; an unknown or null code gives an empty string, not null.
         */
        public static String getDescriptionByCode(String code) {
            for (InvoiceSpecialTypeEnum value : values()) {
                if (value.code.equals(code)) {
                    return value.description;
                }
            }
            return "";
        }

        /**
         * 导入模板中填写的特殊票种描述转编码：空为普通发票，数电票种优先；已是编码的原样返回，认不出的按普通发票
         */
        public static String getCodeByExcelDescription(String description) {
            if (StringUtils.isBlank(description)) {
                return NORMAL.code;
            }
            String desc = description.trim();
            InvoiceSpecialTypeEnum found = null;
            for (InvoiceSpecialTypeEnum value : values()) {
                // Input that already equals a valid code is returned as-is, before any description
                // match.
                if (value.code.equals(desc)) {
                    return desc;
                }
                // Some descriptions repeat, such as 成品油 for "08" and "E01". The first match is
                // kept unless a later one has an E code, so 成品油 resolves to "E01" and 卷烟 to "E18".
                if (value.description.equals(desc) && (found == null || allEleSpecialType(value.code))) {
                    found = value;
                }
            }
            // Unrecognised text falls back to the normal invoice code "00".
            return found == null ? NORMAL.code : found.code;
        }
    }
}
