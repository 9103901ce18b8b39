/*
 * Sorts invoice type and issue type codes into groups such as all-electronic, special, normal,
 * paper and electronic, and derives invoice attributes from codes and tax numbers. The group sets
 * are built from InvoiceType codes on each call, and the is-methods test membership, so a null
 * type is simply not a member. Other helpers build an invoice lookup filter, set the sales-list
 * mark on invoices by item count, map a tax number's region code to a place name, and read the
 * paper form count from an invoice code.
 */
package kd.imc.bdm.common.util;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票类型判断工具
 */
public final class InvoiceUtils {

    /** 数电票的票种代码后缀，如08xdp数电专票、10xdp数电普票 */
    private static final String ALL_E_INVOICE_SUFFIX = "xdp";

    /** 税控发票超过该行数时开具销货清单 */
    private static final int LIST_MARK_ITEM_COUNT = 8;

    /** 行政区划代码前两位（计划单列市为前四位） -> 发票票面的地区名称 */
    private static final Map<String, String> PROVINCES = ImmutableMap.<String, String>builder()
            .put("2102", "大连").put("3302", "宁波").put("3502", "厦门").put("3702", "青岛").put("4403", "深圳")
            .put("11", "北京").put("12", "天津").put("13", "河北").put("14", "山西").put("15", "内蒙古")
            .put("21", "辽宁").put("22", "吉林").put("23", "黑龙江").put("31", "上海").put("32", "江苏")
            .put("33", "浙江").put("34", "安徽").put("35", "福建").put("36", "江西").put("37", "山东")
            .put("41", "河南").put("42", "湖北").put("43", "湖南").put("44", "广东").put("45", "广西")
            .put("46", "海南").put("50", "重庆").put("51", "四川").put("52", "贵州").put("53", "云南")
            .put("54", "西藏").put("61", "陕西").put("62", "甘肃").put("63", "青海").put("64", "宁夏")
            .put("65", "新疆").build();

    private InvoiceUtils() {
    }

    /**
     * 是否数电（全电）发票
     */
    public static boolean isAllEInvoice(String invoiceType) {
        // Decided by the suffix alone; null returns false.
        return invoiceType != null && invoiceType.endsWith(ALL_E_INVOICE_SUFFIX);
    }

    /**
     * 数电专票、数电普票
     */
    public static Set<String> getAllEInvoiceType() {
        // Returns a new immutable set on each call, so callers cannot modify it.
        return ImmutableSet.of(InvoiceType.ALL_E_SPECIAL.getTypeCode(), InvoiceType.ALL_E_NORMAL.getTypeCode());
    }

    /**
     * 是否数电机动车发票
     */
    public static boolean isAllEVehicleInv(String invoiceType) {
        return InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType);
    }

    /**
     * 税控专票：纸质专票、电子专票
     */
    public static Set<String> getSpecialInvoiceType() {
        return ImmutableSet.of(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode());
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        return getSpecialInvoiceType().contains(invoiceType);
    }

    /**
     * 税控普票：纸质普票、电子普票（卷票另算）
     */
    public static Set<String> getNormalInvoiceType() {
        return ImmutableSet.of(InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode());
    }

    public static boolean isNormalInvoice(String invoiceType) {
        return getNormalInvoiceType().contains(invoiceType);
    }

    /**
     * 普票红冲时可选的原蓝票种类
     */
    public static Set<String> getNormalInvoiceCanRedInvoiceType() {
        // Same set as getNormalInvoiceType, so only paper and electronic normal invoices qualify
        // and volume invoices are excluded.
        return getNormalInvoiceType();
    }

    /**
     * 是否普通发票（含卷票、数电普票），购方税号可不填
     */
    public static boolean isCommonInvoice(String invoiceType) {
        // Wider than isNormalInvoice: it also accepts the volume type and the all-electronic
        // normal type.
        return isNormalInvoice(invoiceType) || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(invoiceType)
                || InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType);
    }

    /**
     * 是否税控普票（纸质普票、卷票、电子普票），且不是通过数电平台开具的纸票
     */
    public static boolean isTaxControlNormalInvoice(Object invoiceType, Object isElePaper) {
        // Accepts any object and uses its string form; a null type ends in false. The isElePaper
        // test is delegated to AllEleAuthHelper.
        String type = invoiceType == null ? null : invoiceType.toString();
        return (isNormalInvoice(type) || InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode().equals(type))
                && !AllEleAuthHelper.isElePaper(isElePaper);
    }

    /**
     * 纸质发票：专票、普票、卷票
     */
    public static Set<String> getPaperInvoiceType() {
        return ImmutableSet.of(InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode(),
                InvoiceType.PAPER_VOLUME_INVOICE.getTypeCode(), InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode());
    }

    public static boolean isPaperInvoice(String invoiceType) {
        return getPaperInvoiceType().contains(invoiceType);
    }

    /**
     * 电子发票：电子普票、电子专票、数电普票、数电专票
     */
    public static Set<String> getEtcInvoiceType() {
        return ImmutableSet.of(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(),
                InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), InvoiceType.ALL_E_NORMAL.getTypeCode(),
                InvoiceType.ALL_E_SPECIAL.getTypeCode());
    }

    public static boolean isEtcInvoice(String invoiceType) {
        return getEtcInvoiceType().contains(invoiceType);
    }

    /**
     * 是否红字发票
     */
    public static boolean isRed(String issueType) {
        return IssueType.RED_INVOICE.getTypeCode().equals(issueType);
    }

    /**
     * 是否须凭红字信息表开具的红票（税控专票的红票）
     */
    public static boolean isRedInfoInvoice(String issueType, String invoiceType) {
        // Only special invoice types qualify, so an all-electronic red invoice is false here but
        // true for isRedConfirmInvoice.
        return isRed(issueType) && isSpecialInvoice(invoiceType);
    }

    public static boolean isRedInfo(DynamicObject invoice) {
        // Reads issuetype and invoicetype from the invoice object, which must not be null.
        return isRedInfoInvoice(invoice.getString("issuetype"), invoice.getString("invoicetype"));
    }

    /**
     * 是否须凭红字确认单开具的红票（数电票的红票）
     */
    public static boolean isRedConfirmInvoice(String issueType, String invoiceType) {
        return isRed(issueType) && isAllEInvoice(invoiceType);
    }

    /**
     * 按发票代码、号码查发票；数电票没有发票代码，只按号码
     */
    public static QFilter getInvoiceFilter(Object invoiceCode, Object invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // A null or blank code leaves the filter on invoice number only, which is how codeless
        // all-electronic invoices are found.
        if (invoiceCode != null && StringUtils.isNotBlank(invoiceCode.toString())) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }

    /**
     * 折扣行是否按正常行校验（折扣行税率须与被折扣行一致），默认校验，配置sim_original_bill.normal_row_check为0时不校验
     */
    public static boolean normalRowCheck() {
        // Only the exact value 0 turns the check off; a missing config (null) or any other value
        // keeps it on.
        return !"0".equals(ImcConfigUtil.getValue("sim_original_bill", "normal_row_check"));
    }

    /**
     * 按明细行数设置清单标志：税控发票明细超过8行时开具销货清单(inventorymark=1)，数电票不开清单
     *
     * @param itemLimitCache 发票种类 -> 不开清单的最多明细行数，调用方传入以便多张发票共用
     */
    public static void dealInvoicesListMark(Map<String, Integer> itemLimitCache, List<DynamicObject> invoices) {
        for (DynamicObject invoice : invoices) {
            String invoiceType = invoice.getString("invoicetype");
            // The limit is computed once per invoice type and stored in the caller's map;
            // all-electronic types get Integer.MAX_VALUE, so they are never marked.
            int limit = itemLimitCache.computeIfAbsent(invoiceType,
                    type -> isAllEInvoice(type) ? Integer.MAX_VALUE : LIST_MARK_ITEM_COUNT);
            int itemCount = invoice.getDynamicObjectCollection("items").size();
            // An invoice is marked only when its count exceeds the limit: 9 items on a tax-control
            // invoice gives 1, and exactly 8 gives 0. The items collection must exist.
            invoice.set("inventorymark", itemCount > limit ? "1" : "0");
        }
    }

    /**
     * 票面标题中的地区：按纳税人识别号中的行政区划代码（18位统一社会信用代码的第3到8位，15位税号的前6位）
     *
     * @return 地区名称，无法识别时为空串
     */
    public static String getInvoiceProvince(String taxNo) {
        // A blank value, or one shorter than 15 characters, gives an empty string.
        if (StringUtils.isBlank(taxNo) || taxNo.length() < 15) {
            return "";
        }
        // A 15-character number uses characters 1 to 6; any longer one uses characters 3 to 8, so
        // 17- and 20-character numbers are read like 18-character ones.
        String region = taxNo.length() == 15 ? taxNo.substring(0, 6) : taxNo.substring(2, 8);
        // The four-character key is tried first so that separately listed cities win over their
        // province: region 440300 maps to 深圳 through 4403 rather than to 广东 through 44.
        String province = PROVINCES.get(region.substring(0, 4));
        if (province == null) {
            province = PROVINCES.get(region.substring(0, 2));
        }
        return province == null ? "" : province;
    }

    /**
     * 发票卷的联次（按发票代码）：专票代码10位，第9位为联次；普票代码12位，末两位为票种
     */
    public static InvoiceFormsType getInvoiceFormsType(String invoiceCode) {
        if (invoiceCode != null && invoiceCode.length() == 10) {
            // charAt(8) is the ninth character; 6 gives SIX and any other character gives THREE.
            char forms = invoiceCode.charAt(8);
            return forms == '6' ? InvoiceFormsType.SIX : InvoiceFormsType.THREE;
        }
        if (invoiceCode != null && invoiceCode.length() == 12) {
            // The last two characters select the kind: 04 gives TWO, 05 FIVE, and 06 or 07 VOLUME.
            // Other endings and other code lengths fall through to UNKNOWN.
            String kind = invoiceCode.substring(10);
            if ("04".equals(kind)) {
                return InvoiceFormsType.TWO;
            }
            if ("05".equals(kind)) {
                return InvoiceFormsType.FIVE;
            }
            if ("06".equals(kind) || "07".equals(kind)) {
                return InvoiceFormsType.VOLUME;
            }
        }
        return InvoiceFormsType.UNKNOWN;
    }

    /**
     * 发票联次
     */
    public enum InvoiceFormsType {

        TWO("二联"),

        THREE("三联"),

        FIVE("五联"),

        SIX("六联"),

        VOLUME("卷式"),

        /**
         * Returned for codes that match no rule; its description is an empty string.
         */
        UNKNOWN("");

        private final String desc;

        InvoiceFormsType(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }
    }
}
