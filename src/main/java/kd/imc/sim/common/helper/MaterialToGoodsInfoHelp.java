/*
 * Fills billing-item data into imported detail rows, each a Map keyed by field name. Switches come
 * from ImcConfigUtil under sim_goods_completion, where an org-specific key overrides the general
 * one. intiQuerySet collects lookup keys for batch queries. matchGoodsInfoJournal takes goodscode,
 * tax rate and policy from the newest successful invoice line with the same goods name.
 * setGoodsInfoByInstitute falls back to the tax classification code table. Both matchers return at
 * once when goodscode is already set, so whichever runs first wins.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import org.apache.commons.lang3.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;

/**
 * 导入的明细补全开票项信息：按商品编号、名称、物料类型匹配，匹配不到时按开票流水、税收分类编码库赋码
 */
public final class MaterialToGoodsInfoHelp {

    /** 开票项补全配置：config_type */
    static final String CONFIG_TYPE = "sim_goods_completion";

    private MaterialToGoodsInfoHelp() {
    }

    /**
     * 是否按开票项补全明细（商品名称、编码、规格、单位等）
     */
    public static boolean getCompletion(long orgId) {
        // The key is completion_<orgId>, for example completion_100 for org 100. The plain
        // completion key counts only when that value is null.
        return isOn(ImcConfigUtil.getValue(CONFIG_TYPE, "completion_" + orgId), ImcConfigUtil.getValue(CONFIG_TYPE, "completion"));
    }

    /**
     * 补全时是否同时补全优惠政策标识
     */
    public static boolean getCompletionPolicylogo(long orgId) {
        return isOn(ImcConfigUtil.getValue(CONFIG_TYPE, "policylogo_" + orgId), ImcConfigUtil.getValue(CONFIG_TYPE, "policylogo"));
    }

    private static boolean isOn(String orgValue, String value) {
        // A non-null org value wins even if it is off: org "0" with general "1" yields false.
        String v = orgValue != null ? orgValue : value;
        // "1" and "true" in any case count as on; null or anything else is off.
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    /**
     * 收集明细的商品编号（spbm）、商品名称、物料类型，供批量查询
     */
    public static void intiQuerySet(Set<String> codeSet, Set<String> nameSet, Set<String> materialTypeSet,
            List<Map<String, Object>> details) {
        for (Map<String, Object> detail : details) {
            addIfNotBlank(codeSet, detail.get("spbm"));
            addIfNotBlank(nameSet, detail.get("goodsname"));
            addIfNotBlank(materialTypeSet, detail.get("materialtype"));
        }
    }

    private static void addIfNotBlank(Set<String> set, Object value) {
        // Values are trimmed before adding, so " A " and "A" collapse to one entry.
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            set.add(value.toString().trim());
        }
    }

    /**
     * 按开票流水匹配：取同名商品最近一次开具成功的发票明细上的税收分类编码、税率、优惠政策
     */
    public static void matchGoodsInfoJournal(Map<String, Object> detail, String spbm, String goodsName) {
        // Skips rows without a goods name and rows whose goodscode is already set.
        if (StringUtils.isBlank(goodsName) || isNotBlank(detail.get("goodscode"))) {
            return;
        }
        QFilter filter = new QFilter("items.goodsname", "=", goodsName).and("issuestatus", "=", IssueStatusEnum.ok.getCode());
        // Sorted by issuetime descending, so the first usable row is the most recent issue. There
        // is one row per invoice item whose name matches.
        DynamicObject[] rows = QueryServiceHelper.query("sim_vatinvoice",
                "id,issuetime,items.goodscode,items.taxrate,items.taxpremark,items.taxprecon,items.spbm", filter.toArray(),
                "issuetime desc").toArray(new DynamicObject[0]);
        for (DynamicObject row : rows) {
            String goodsCode = row.getString("items.goodscode");
            // Lines without a goodscode are skipped.
            if (StringUtils.isBlank(goodsCode)) {
                continue;
            }
            // When both the caller's spbm and the line's spbm are set they must be equal; a blank
            // on either side matches.
            if (StringUtils.isNotBlank(spbm) && StringUtils.isNotBlank(row.getString("items.spbm"))
                    && !spbm.equals(row.getString("items.spbm"))) {
                continue;
            }
            detail.put("goodscode", goodsCode);
            // taxrate and the policy fields are filled only where blank in the detail. policylogo
            // and policycontants are copied together, gated on policylogo alone.
            if (!isNotBlank(detail.get("taxrate"))) {
                detail.put("taxrate", row.getString("items.taxrate"));
            }
            if (!isNotBlank(detail.get("policylogo"))) {
                detail.put("policylogo", row.getString("items.taxpremark"));
                detail.put("policycontants", row.getString("items.taxprecon"));
            }
            // Stops at the first match. If none matches, the detail stays unchanged.
            return;
        }
    }

    /**
     * 按税收分类编码库赋码：名称与商品名称相同（或简称包含于商品名称）的编码，结果按商品名称记入 goodsCodeMap
     */
    public static void setGoodsInfoByInstitute(Map<String, Object> detail, Map<String, String> goodsCodeMap) {
        Object goodsName = detail.get("goodsname");
        // Same guards as the journal match, but the goods name is read from the detail itself.
        if (!isNotBlank(goodsName) || isNotBlank(detail.get("goodscode"))) {
            return;
        }
        String name = goodsName.toString().trim();
        DynamicObject taxCode = BusinessDataServiceHelper.loadSingle("bdm_taxclasscode", "mergecode,name,simplename",
                new QFilter("name", "=", name).toArray());
        if (taxCode == null) {
            // Fallback scans codes with a non-empty simplename and takes the first whose
            // simplename occurs inside the goods name. With several candidates, the one loaded
            // first wins.
            for (DynamicObject code : BusinessDataServiceHelper.load("bdm_taxclasscode", "mergecode,name,simplename",
                    new QFilter("simplename", "!=", "").toArray())) {
                if (name.contains(code.getString("simplename"))) {
                    taxCode = code;
                    break;
                }
            }
        }
        if (taxCode != null) {
            detail.put("goodscode", taxCode.getString("mergecode"));
            // goodsCodeMap is keyed by the trimmed name, so later rows of the same name can reuse
            // the code.
            goodsCodeMap.put(name, taxCode.getString("mergecode"));
        }
    }

    /**
     * 原始数量 = 数量 ÷ 换算率（换算率为空或0时即数量）
     */
    public static BigDecimal gerOriNum(BigDecimal modelNumRate, BigDecimal num) {
        // A null num, a null rate or a zero rate returns num unchanged, avoiding division by zero.
        if (num == null || modelNumRate == null || modelNumRate.compareTo(BigDecimal.ZERO) == 0) {
            return num;
        }
        // Divides to 8 decimals half-up before UnitPriceHelper formats the result as a quantity.
        // For example, num 10 at rate 3 gives 3.33333333 before that step.
        return UnitPriceHelper.getNumValue(num.divide(modelNumRate, 8, RoundingMode.HALF_UP), "数量");
    }

    private static boolean isNotBlank(Object value) {
        return value != null && StringUtils.isNotBlank(value.toString());
    }
}
