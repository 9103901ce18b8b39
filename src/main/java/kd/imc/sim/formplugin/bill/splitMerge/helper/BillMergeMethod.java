package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据合并的分组
 */
public final class BillMergeMethod {

    private BillMergeMethod() {
    }

    /**
     * 按合并规则与合并条件（组织、购销方、票种、征税方式、单据性质）给单据分组，同组的单据可合并开票
     *
     * @param mergeRules 单据的合并规则（按主键）
     */
    public static LinkedHashMap<String, List<DynamicObject>> getMergeBillMap(DynamicObject[] bills, Map<Object, DynamicObject> mergeRules) {
        LinkedHashMap<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            DynamicObject rule = bill.getDynamicObject("mergerule");
            rule = rule == null ? null : mergeRules.get(rule.getPkValue());
            String key = (rule == null ? "" : rule.getPkValue()) + "|" + BillMergeHelper.groupKey(bill);
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        return groups;
    }
}
