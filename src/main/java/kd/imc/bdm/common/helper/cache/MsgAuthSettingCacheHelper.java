/*
 * Looks up an organization's delivery check mode through the platform's cached single load. When
 * there is no record or the value is blank, it falls back to the CheckPhoneEnum default code.
 * isCheckPhone builds on that lookup, so an organization with no setting is treated as checked.
 */
package kd.imc.bdm.common.helper.cache;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;

/**
 * 交付设置(bdm_msg_auth_setting，按组织org)：电子票交付手机、邮箱的校验方式checkphone(CheckPhoneEnum)
 */
public final class MsgAuthSettingCacheHelper {

    private MsgAuthSettingCacheHelper() {
    }

    /**
     * 组织的交付校验方式，未设置时为默认方式
     */
    public static String getCacheCheckPhoneByOrgId(long orgId) {
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("bdm_msg_auth_setting", "org,checkphone",
                new QFilter("org", "=", orgId).toArray());
        String checkPhone = setting == null ? null : setting.getString("checkphone");
        // Blank covers null, empty and whitespace-only values, and all of them yield the default
        // code.
        return StringUtils.isBlank(checkPhone) ? CheckPhoneEnum.DEFAULT.getCode() : checkPhone;
    }

    /**
     * 是否校验交付手机（默认校验方式下校验）
     */
    public static boolean isCheckPhone(long orgId) {
        // The codes are compared as strings, so any other configured mode gives false.
        return CheckPhoneEnum.DEFAULT.getCode().equals(getCacheCheckPhoneByOrgId(orgId));
    }
}
