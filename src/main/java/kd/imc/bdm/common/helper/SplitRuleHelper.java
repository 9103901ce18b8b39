/*
 * Fills a form's split-rule field with the organization's default split rule from bdm_split_rule,
 * optionally keeping whatever the field already holds.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 拆分规则(bdm_split_rule)
 */
public final class SplitRuleHelper {

    private SplitRuleHelper() {
    }

    /**
     * 表单的拆分规则字段带出组织的默认拆分规则
     *
     * @param onlyEmpty 只在字段为空时带出
     */
    public static void bindSplitRuleByOrg(AbstractFormPlugin plugin, String key, long orgId, boolean onlyEmpty) {
        // With onlyEmpty true, any existing value is kept, even a different rule; with onlyEmpty
        // false, the default overwrites it.
        if (onlyEmpty && plugin.getModel().getValue(key) != null) {
            return;
        }
        DynamicObject rule = BusinessDataServiceHelper.loadSingle("bdm_split_rule", "org,isdefault",
                new QFilter("org", "=", orgId).and("isdefault", "=", Boolean.TRUE).toArray());
        // When the organization has no default rule, the field is left as it was rather than
        // cleared.
        if (rule != null) {
            plugin.getModel().setValue(key, rule);
        }
    }
}
