/*
 * Holds the tolerance amounts used when comparing computed figures with stated ones, and immutable
 * maps from the Chinese labels in import templates to stored codes.
 */
package kd.imc.sim.common.constant;

import java.math.BigDecimal;
import java.util.Map;

import com.google.common.collect.ImmutableMap;

/**
 * 开票常量：误差限额与导入模板中描述值到编码的映射
 */
public final class InvoiceConstant {

    /** 金额误差：单价×数量与金额之差不超过0.01 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
    /** 单行税额误差不超过0.06 */
    public static final BigDecimal DIFFF_06 = new BigDecimal("0.06");
    /** 整张发票税额合计误差不超过1.27 */
    public static final BigDecimal DIFF_127 = new BigDecimal("1.27");

    /** 含税标志：是-1，否-0 */
    public static final Map<String, String> HSBZ_MAP = ImmutableMap.of("是", "1", "否", "0", "含税", "1", "不含税", "0");

    /** 购方性质：企业-0，个人-1 */
    public static final Map<String, String> BUYER_PROPERTY_MAP = ImmutableMap.of("企业", "0", "个人", "1", "非自然人", "0", "自然人", "1");

    /** 行性质：折扣行-1，普通商品行-2 */
    public static final Map<String, String> ROWTYPE_MAP = ImmutableMap.of("普通商品行", "2", "折扣行", "1", "被折扣行", "2");

    /** 优惠政策标识：是-1，否-0 */
    public static final Map<String, String> TAXPREMARK_MAP = ImmutableMap.of("是", "1", "否", "0");

    /** 数电征税方式 */
    public static final Map<String, String> TAXEDTYPE_MAP = ImmutableMap.of("普通征税", "0", "减按征税", "3",
            "差额征税-全额开票", "4", "差额征税-差额开票", "5");

    /** 数电差额扣除凭证类型 */
    public static final Map<String, String> ALL_E_DEDUCTION_MAP = ImmutableMap.<String, String>builder()
            .put("数电发票", "01").put("增值税专用发票", "02").put("增值税普通发票", "03").put("营业税发票", "04")
            .put("财政票据", "05").put("法院裁决书", "06").put("契税完税凭证", "07").put("其他发票类", "08")
            .put("其他扣除凭证", "09").build();

    private InvoiceConstant() {
    }
}
