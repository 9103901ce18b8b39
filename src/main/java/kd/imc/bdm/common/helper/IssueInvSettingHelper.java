/*
 * Loads an organization's invoice-issuing setting with its org and fieldtolong fields. When no
 * setting exists it falls back to a fresh object, so callers never receive null.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票设置(bdm_issue_inv_setting，按组织org)
 */
public final class IssueInvSettingHelper {

    private IssueInvSettingHelper() {
    }

    /**
     * 组织的开票设置，未设置时为未保存的默认设置
     */
    public static DynamicObject getIssueInvSetting(long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_issue_inv_setting", "org,fieldtolong",
                new QFilter("org", "=", orgId).toArray());
        // The fallback is created here without setting org and is not saved.
        return setting == null ? BusinessDataServiceHelper.newDynamicObject("bdm_issue_inv_setting") : setting;
    }
}
