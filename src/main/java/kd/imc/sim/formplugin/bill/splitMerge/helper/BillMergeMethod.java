/*
 * Groups invoice-request bills by the merge fields of each bill's rule. It falls back to
 * DEFAULT_FIELDS when a bill has no rule, when its rule is not in mergeRules, or when the rule's
 * mergefields is blank. Bills with equal values in those fields share a group, and groups keep
 * first-seen order.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按合并规则(bdm_merge_rule_strategy)给开票申请单分组：规则的合并字段(mergefields，逗号分隔)相同的单据可合并
 */
public final class BillMergeMethod {

    /** 未设规则时按这些字段合并 */
    private static final String DEFAULT_FIELDS = "invoicetype,buyername,buyertaxno,salertaxno,hsbz,taxationstyle";

    private BillMergeMethod() {
    }

    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills, Map<Object, DynamicObject> mergeRules) {
        LinkedHashMap<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject rule = bill.getDynamicObject("mergerule");
            // Only the key of the bill's rule object is used; the full rule record comes from
            // mergeRules.
            rule = rule == null ? null : mergeRules.get(rule.getPkValue());
            String fields = rule == null || StringUtils.isBlank(rule.getString("mergefields")) ? DEFAULT_FIELDS : rule.getString("mergefields");
            StringBuilder key = new StringBuilder();
            for (String field : fields.split(",")) {
                // The key holds field values only, each followed by '|'. Field names are not
                // included, so "a|b|" results from any two fields whose values are a and b.
                key.append(bill.getString(field.trim())).append('|');
            }
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(bill);
        }
        return groups;
    }
}
