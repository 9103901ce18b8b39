/*
 * Looks up a tax equipment record by its number and returns its type.
 */
package kd.imc.sim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import org.apache.commons.lang3.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 税控设备（bdm_tax_equipment）
 */
public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * 按设备编号（机器编号）取设备类型，设备不存在时为空串
     */
    public static String getDevType(String equipmentNo) {
        // A blank number returns "" without querying.
        if (StringUtils.isBlank(equipmentNo)) {
            return "";
        }
        DynamicObject equipment = BusinessDataServiceHelper.loadSingle("bdm_tax_equipment", "equipmentno,equipmenttype",
                new QFilter("equipmentno", "=", equipmentNo).toArray());
        // A missing record also gives "", so both cases look the same to callers.
        return equipment == null ? "" : equipment.getString("equipmenttype");
    }
}
