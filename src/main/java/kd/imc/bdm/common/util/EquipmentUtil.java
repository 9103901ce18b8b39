package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 税控设备工具：组织的设备记在税务组织bdm_org的devlist_tag（设备id，逗号分隔），默认设备记在defaultdev（设备编号）
 */
public final class EquipmentUtil {

    private EquipmentUtil() {
    }

    /**
     * 把组织的设备填入设备编号下拉框；字段为空时选中指定设备，未指定时选中组织的默认设备，无默认设备时选中第一台
     *
     * @param defaultDevNo 要选中的设备编号，可为null
     */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String key, long orgId, String defaultDevNo) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        DynamicObject[] devices = getEquipmentDynamicObjectsByOrg(org);
        List<ComboItem> items = new ArrayList<>(devices.length);
        for (DynamicObject device : devices) {
            String devNo = device.getString("equipmentno");
            String name = device.getString("equipmentname");
            items.add(new ComboItem(new LocaleString(StringUtils.isBlank(name) ? devNo : name), devNo));
        }
        ComboEdit comboEdit = plugin.getView().getControl(key);
        comboEdit.setComboItems(items);
        if (devices.length == 0 || StringUtils.isNotBlank((String) plugin.getModel().getValue(key))) {
            return;
        }
        String devNo = defaultDevNo;
        if (StringUtils.isBlank(devNo)) {
            devNo = org.getString("defaultdev");
        }
        if (StringUtils.isBlank(devNo)) {
            devNo = devices[0].getString("equipmentno");
        }
        plugin.getModel().setValue(key, devNo);
    }

    /**
     * 组织下指定编号的设备，不属于该组织时为null
     */
    public static DynamicObject getEquipmentDynamicObject(long orgId, Object devNo) {
        if (devNo == null || StringUtils.isBlank(devNo.toString())) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        for (DynamicObject device : getEquipmentDynamicObjectsByOrg(org)) {
            if (devNo.toString().equals(device.getString("equipmentno"))) {
                return device;
            }
        }
        return null;
    }

    /**
     * 税务组织(bdm_org)的全部设备
     */
    public static DynamicObject[] getEquipmentDynamicObjectsByOrg(DynamicObject org) {
        if (org == null || StringUtils.isBlank(org.getString("devlist_tag"))) {
            return new DynamicObject[0];
        }
        Object[] ids = Arrays.stream(org.getString("devlist_tag").split(","))
                .filter(StringUtils::isNotBlank).map(id -> Long.valueOf(id.trim())).toArray();
        return BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentno,equipmentname,drawer,payee,reviewer",
                new QFilter("id", "in", ids).toArray());
    }
}
