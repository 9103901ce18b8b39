/*
 * Invoice kinds keyed by type code. Each kind also carries its name, its face title, and its codes
 * on the tax device, on the invoice cloud and under rimLqptCode. The static helpers find a kind by
 * a linear scan over values(); on no match, some return the empty string and others return null.
 */
package kd.imc.bdm.common.constant;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票种类
 * <p>
 * 种类代码：004专票、007普票、025卷票、026电子普票、028电子专票、005机动车销售统一发票（税控），
 * 数电票以xdp结尾：08xdp数电专票、10xdp数电普票、03xdp数电机动车发票。
 * 另有税控设备（航信）的发票种类代码、发票云的发票类型代码（26数电普票、27数电专票）、乐企的发票类型代码。
 */
public enum InvoiceType {

    /**
     * Constructor arguments in order: typeCode, description, invoiceDescription, typeCodeHx,
     * baseCode, rimLqptCode. New constants must follow the same order.
     */
    PAPER_SPECIAL_INVOICE("004", "增值税专用发票", "增值税专用发票", "0", "4", "004"),

    PAPER_NOMAL_INVOICE("007", "增值税普通发票", "增值税普通发票", "2", "3", "007"),

    PAPER_VOLUME_INVOICE("025", "增值税普通发票（卷票）", "增值税普通发票（卷票）", "41", "5", "025"),

    ELECTRICAL_NORMAL_INVOICE("026", "增值税电子普通发票", "增值税电子普通发票", "51", "1", "026"),

    ELECTRICAL_SPECIAL_INVOICE("028", "增值税电子专用发票", "增值税电子专用发票", "61", "8", "028"),

    /**
     * Shares baseCode "12" and the face title with ALL_E_VEHICLE_NORMAL, so neither value maps
     * back to a single kind.
     */
    PAPER_VEHICLE_INVOICE("005", "机动车销售统一发票", "机动车销售统一发票", "12", "12", "005"),

    /**
     * For the xdp kinds, typeCodeHx repeats typeCode.
     */
    ALL_E_SPECIAL("08xdp", "数电票（增值税专用发票）", "电子发票（增值税专用发票）", "08xdp", "27", "01"),

    ALL_E_NORMAL("10xdp", "数电票（普通发票）", "电子发票（普通发票）", "10xdp", "26", "02"),

    ALL_E_VEHICLE_NORMAL("03xdp", "数电纸质发票（机动车销售统一发票）", "机动车销售统一发票", "03xdp", "12", "03");

    private final String typeCode;
    /** 种类名称（导入模板、列表、统计中的写法） */
    private final String description;
    /** 发票票面的标题 */
    private final String invoiceDescription;
    /** 税控设备（航信）的发票种类代码 */
    private final String typeCodeHx;
    /** 发票云的发票类型代码 */
    private final String baseCode;
    /** 乐企的发票类型代码 */
    private final String rimLqptCode;

    InvoiceType(String typeCode, String description, String invoiceDescription, String typeCodeHx, String baseCode,
            String rimLqptCode) {
        this.typeCode = typeCode;
        this.description = description;
        this.invoiceDescription = invoiceDescription;
        this.typeCodeHx = typeCodeHx;
        this.baseCode = baseCode;
        this.rimLqptCode = rimLqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getDescription() {
        return description;
    }

    public String getTypeCodeHx() {
        return typeCodeHx;
    }

    /**
     * Calls equals on each constant's code, so a null code matches nothing. A null or unknown code
     * returns null, which the public helpers turn into the empty string or pass on as null.
     */
    private static InvoiceType of(String typeCode) {
        for (InvoiceType type : values()) {
            if (type.typeCode.equals(typeCode)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 种类名称，未知种类为空串
     */
    public static String getDescription(String typeCode) {
        InvoiceType type = of(typeCode);
        return type == null ? "" : type.description;
    }

    /**
     * 导出时的种类名称
     */
    public static String getInvoiceDesc(String typeCode) {
        return getDescription(typeCode);
    }

    /**
     * 发票票面的标题，未知种类为空串
     */
    public static String getInvoiceDescription(String typeCode) {
        InvoiceType type = of(typeCode);
        return type == null ? "" : type.invoiceDescription;
    }

    /**
     * 按种类名称（或票面标题）取种类代码，未匹配时为空串
     */
    public static String getCodeByDesc(String description) {
        // Null, empty or all-space input returns the empty string without scanning.
        if (StringUtils.isBlank(description)) {
            return "";
        }
        // Trims the input, so " 增值税专用发票 " still matches; the comparison itself is exact.
        String desc = description.trim();
        for (InvoiceType type : values()) {
            // The first match in declaration order wins. "机动车销售统一发票" is both the name of
            // PAPER_VEHICLE_INVOICE and the face title of ALL_E_VEHICLE_NORMAL, and it gives "005"
            // because that kind is declared first.
            if (type.description.equals(desc) || type.invoiceDescription.equals(desc)) {
                return type.typeCode;
            }
        }
        return "";
    }

    /**
     * 税控设备（航信）的发票种类代码，未知种类为空串
     */
    public static String getTypeCodeHx(String typeCode) {
        InvoiceType type = of(typeCode);
        return type == null ? "" : type.typeCodeHx;
    }

    /**
     * 发票云的发票类型代码，未知种类为null
     */
    public static String getBaseCodeByInvoiceTypeCode(String typeCode) {
        InvoiceType type = of(typeCode);
        // Unlike the name and title helpers, this returns null for an unknown code, so callers
        // must check for null.
        return type == null ? null : type.baseCode;
    }

    /**
     * 乐企的发票类型代码，未知种类为null
     */
    public static String getRimLqptCodeByTypeCode(String typeCode) {
        InvoiceType type = of(typeCode);
        return type == null ? null : type.rimLqptCode;
    }

    /**
     * 是否税控发票（非数电票）
     */
    public static boolean checkIsTaxInvoice(String typeCode) {
        InvoiceType type = of(typeCode);
        // True only for known kinds whose code does not end in "xdp". For example, "004" is true,
        // "08xdp" is false, and an unknown "999" is false.
        return type != null && !type.typeCode.endsWith("xdp");
    }
}
