/*
 * Loads an organization's invoice-title setting, fetching only the iscomplete flag, through an
 * equality filter on the org field.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织的开票抬头设置(bdm_invtitle_setting)：iscomplete 是否按发票抬头补全购方信息
 */
public final class InvTitleSettingHelper {

    private InvTitleSettingHelper() {
    }

    /**
     * 组织的抬头设置，未设置时为null
     */
    public static DynamicObject getInvTitleSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting", "iscomplete",
                new QFilter("org", "=", orgId).toArray());
    }
}
