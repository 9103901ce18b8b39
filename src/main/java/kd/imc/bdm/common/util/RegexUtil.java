/*
 * Checks strings against fixed regular expressions for invoice numbers and codes, tax numbers and
 * e-mail addresses; every check returns false for null.
 */
package kd.imc.bdm.common.util;

import java.util.regex.Pattern;

/**
 * 发票号码、代码、税号、邮箱等的格式校验
 */
public final class RegexUtil {

    /**
     * One or more ASCII digits; an empty string is false.
     */
    private static final Pattern NUMBER = Pattern.compile("^\\d+$");
    /** 税控发票号码：8位数字 */
    private static final Pattern INVOICE_NO = Pattern.compile("^\\d{8}$");
    /** 数电票号码：20位数字 */
    private static final Pattern ALL_E_INVOICE_NO = Pattern.compile("^\\d{20}$");
    /** 发票代码：10位（专票）或12位（普票、电子票）数字 */
    private static final Pattern INVOICE_CODE = Pattern.compile("^(\\d{10}|\\d{12})$");
    /** 纸票发票代码：10位数字 */
    private static final Pattern PAPER_INVOICE_CODE = Pattern.compile("^\\d{10}$");
    /** 电子票发票代码：12位数字 */
    private static final Pattern ETC_INVOICE_CODE = Pattern.compile("^\\d{12}$");
    /** 纳税人识别号：15、17、18、20位数字或大写字母 */
    private static final Pattern NSRSBH = Pattern.compile("^([0-9A-Z]{15}|[0-9A-Z]{17,18}|[0-9A-Z]{20})$");
    /** 纳税人识别号（宽松，含身份证号等）：15到20位数字或字母 */
    private static final Pattern NSRSBH_LOOSE = Pattern.compile("^[0-9A-Za-z]{15,20}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");

    private RegexUtil() {
    }

    /**
     * matches requires the whole string to match, so the ^ and $ anchors add nothing beyond that.
     */
    private static boolean matches(Pattern pattern, String value) {
        return value != null && pattern.matcher(value).matches();
    }

    public static boolean isNumber(String value) {
        return matches(NUMBER, value);
    }

    public static boolean isInvoiceNo(String invoiceNo) {
        return matches(INVOICE_NO, invoiceNo);
    }

    public static boolean isAllElectricInvoiceNo(String invoiceNo) {
        return matches(ALL_E_INVOICE_NO, invoiceNo);
    }

    public static boolean isInvoiceCode(String invoiceCode) {
        return matches(INVOICE_CODE, invoiceCode);
    }

    public static boolean isPaperInvoiceCode(String invoiceCode) {
        return matches(PAPER_INVOICE_CODE, invoiceCode);
    }

    public static boolean isEtcInvoiceCode(String invoiceCode) {
        return matches(ETC_INVOICE_CODE, invoiceCode);
    }

    /**
     * @param loose 是否宽松校验（购方为个人时可填身份证号等）
     */
    public static boolean isNsrsbh(String taxNo, boolean loose) {
        // The strict form allows uppercase letters only and lengths 15, 17, 18 or 20. The loose
        // form also allows lowercase letters and lengths 16 or 19, so a 16-character value passes
        // only when loose is true.
        return matches(loose ? NSRSBH_LOOSE : NSRSBH, taxNo);
    }

    public static boolean isEmail(String email) {
        return matches(EMAIL, email);
    }
}
