/*
 * Loads an organization's bdm_inv_item_setting record and reports, for each BusTypeEnum value,
 * whether that business has invoice item mapping enabled. The select list is built as "org"
 * followed by every enum value, so the loaded record carries exactly the fields the result map
 * reads back.
 */
package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvItemSettingConstant.BusTypeEnum;

/**
 * 开票项设置(bdm_inv_item_setting)：各业务是否启用开票项映射
 */
public final class InvItemConfigHelper {

    private InvItemConfigHelper() {
    }

    /**
     * 组织的开票项设置（业务 -> 是否启用），未设置时为null
     */
    public static Map<String, Object> getInvItemConfig(long orgId) {
        StringBuilder fields = new StringBuilder("org");
        for (BusTypeEnum busType : BusTypeEnum.values()) {
            fields.append(',').append(busType.getValue());
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle("bdm_inv_item_setting", fields.toString(),
                new QFilter("org", "=", orgId).toArray());
        // Null, rather than an all-false map, lets callers tell an organization with no setting
        // record from one with every business disabled.
        if (setting == null) {
            return null;
        }
        Map<String, Object> config = new HashMap<>(4);
        for (BusTypeEnum busType : BusTypeEnum.values()) {
            // Keys are the enum values, which are also the field names on the record.
            config.put(busType.getValue(), setting.getBoolean(busType.getValue()));
        }
        return config;
    }
}
