/*
 * Finds the tax-control devices assigned to a tax organization and binds them to form drop-downs
 * for device number and terminal number. The organization's devlist_tag holds the device ids, and
 * device rows are loaded from the equipment entity. A multi-terminal device has one row per
 * terminal under the same number, so device numbers are de-duplicated for the device combo, and
 * terminal numbers are gathered from the rows that share a number. initEquipmentAndTerminal binds
 * the device combo first, then shows or hides the terminal combo based on the device value the
 * model now holds. Lookups by device number prefer rows with the given tax number and fall back to
 * every row with that number.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 税控设备工具：组织的设备记在税务组织bdm_org的devlist_tag（设备id，逗号分隔），默认设备记在defaultdev（设备编号）。
 * 设备bdm_tax_equipment：equipmentno设备编号、equipmentname名称、equipmenttype类型、taxno税号；
 * 有多个终端（开票点）的设备（如百望云服务器）每个终端一行，设备编号相同，terminalno为终端编号
 */
public final class EquipmentUtil {

    private static final String EQUIPMENT_ENTITY = "bdm_tax_equipment";

    /**
     * Every device load here uses this field list, so any field read from a loaded row must appear
     * in it.
     */
    private static final String EQUIPMENT_FIELDS = "equipmentno,equipmentname,equipmenttype,taxno,terminalno,drawer,payee,reviewer";

    private EquipmentUtil() {
    }

    /**
     * 把组织的设备填入设备编号下拉框；字段为空时选中指定设备，未指定时选中组织的默认设备，无默认设备时选中第一台
     *
     * @param defaultDevNo 要选中的设备编号，可为null
     */
    public static void bindDevNoByOrg(AbstractFormPlugin plugin, String key, long orgId, String defaultDevNo) {
        // If the organization does not load, org is null; fillDevNoCombo then returns no devices
        // and the method returns before org.getString is reached.
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        DynamicObject[] devices = fillDevNoCombo(plugin, key, org);
        // A non-blank field value is never overwritten; when the organization has no devices,
        // nothing is selected.
        if (devices.length == 0 || StringUtils.isNotBlank((String) plugin.getModel().getValue(key))) {
            return;
        }
        // Fallback order is the caller's number, then the organization's defaultdev, then the
        // first loaded row; e.g. a null defaultDevNo and a blank defaultdev select the equipmentno
        // of devices[0].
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
     * 把组织的设备填入设备编号下拉框，不选中默认设备；字段为空且指定了设备时选中指定设备
     */
    public static void bindDevNoByOrgNotDefault(AbstractFormPlugin plugin, long orgId, String key, String devNo) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        fillDevNoCombo(plugin, key, org);
        // Sets devNo only when it is given and the field is empty; otherwise the field stays as it
        // is, possibly blank.
        if (StringUtils.isNotBlank(devNo) && StringUtils.isBlank((String) plugin.getModel().getValue(key))) {
            plugin.getModel().setValue(key, devNo);
        }
    }

    /**
     * Builds one combo item per distinct equipmentno, labelled with equipmentname or with the
     * number when the name is blank. It returns the unfiltered rows so callers can test for
     * emptiness and take the first row.
     */
    private static DynamicObject[] fillDevNoCombo(AbstractFormPlugin plugin, String key, DynamicObject org) {
        DynamicObject[] devices = getEquipmentDynamicObjectsByOrg(org);
        List<ComboItem> items = new ArrayList<>(devices.length);
        Set<String> devNos = new HashSet<>();
        for (DynamicObject device : devices) {
            String devNo = device.getString("equipmentno");
            // Set.add returns false for a number already seen, which skips the extra terminal rows
            // of a multi-terminal device; the first row's name is kept.
            if (!devNos.add(devNo)) {
                continue;
            }
            String name = device.getString("equipmentname");
            items.add(new ComboItem(new LocaleString(StringUtils.isBlank(name) ? devNo : name), devNo));
        }
        ComboEdit comboEdit = plugin.getView().getControl(key);
        comboEdit.setComboItems(items);
        return devices;
    }

    /**
     * 初始化设备编号下拉框与终端编号下拉框
     *
     * @param selectDefault 设备编号为空时是否选中组织的默认设备（新增时）
     */
    public static void initEquipmentAndTerminal(AbstractFormPlugin plugin, long orgId, String taxNo, String devKey,
            String terminalKey, boolean selectDefault) {
        // With selectDefault true a device is picked through the default chain; with false the
        // list is only filled and no device is passed, so an empty field stays empty.
        if (selectDefault) {
            bindDevNoByOrg(plugin, devKey, orgId, null);
        } else {
            bindDevNoByOrgNotDefault(plugin, orgId, devKey, null);
        }
        // Read after binding so the terminal combo follows whichever device the model ended up
        // with.
        String devNo = (String) plugin.getModel().getValue(devKey);
        if (StringUtils.isNotBlank(devNo)) {
            showTerminalNo(plugin, devNo, taxNo, terminalKey, selectDefault);
        } else {
            // With no device the terminal combo is hidden, but its value is not cleared here.
            plugin.getView().setVisible(Boolean.FALSE, terminalKey);
        }
    }

    /**
     * 按设备显示终端编号下拉框：设备有终端时显示并列出终端编号，没有时隐藏并清空
     *
     * @param selectFirst 终端编号为空时是否选中第一个
     */
    public static void showTerminalNo(AbstractFormPlugin plugin, String equipmentNo, String taxNo, String terminalKey,
            boolean selectFirst) {
        // Collects distinct non-blank terminal numbers in row order; a list keeps that order so
        // the first one can be auto-selected.
        List<String> terminalNos = new ArrayList<>();
        for (DynamicObject row : getEquipmentRows(equipmentNo, taxNo)) {
            String terminalNo = row.getString("terminalno");
            if (StringUtils.isNotBlank(terminalNo) && !terminalNos.contains(terminalNo)) {
                terminalNos.add(terminalNo);
            }
        }
        Object current = plugin.getModel().getValue(terminalKey);
        // A device without terminals hides the combo and blanks any leftover terminal value, so a
        // value from a previously chosen device does not remain.
        if (terminalNos.isEmpty()) {
            plugin.getView().setVisible(Boolean.FALSE, terminalKey);
            if (current != null && StringUtils.isNotBlank(current.toString())) {
                plugin.getModel().setValue(terminalKey, null);
            }
            return;
        }
        List<ComboItem> items = new ArrayList<>(terminalNos.size());
        for (String terminalNo : terminalNos) {
            items.add(new ComboItem(new LocaleString(terminalNo), terminalNo));
        }
        ComboEdit comboEdit = plugin.getView().getControl(terminalKey);
        comboEdit.setComboItems(items);
        plugin.getView().setVisible(Boolean.TRUE, terminalKey);
        // A current value that is not among this device's terminals is cleared and treated as
        // empty, so selectFirst can replace it; e.g. current T2 with terminals [T1, T3] becomes T1
        // when selectFirst is true and blank otherwise.
        if (current != null && StringUtils.isNotBlank(current.toString()) && !terminalNos.contains(current.toString())) {
            plugin.getModel().setValue(terminalKey, null);
            current = null;
        }
        if (selectFirst && (current == null || StringUtils.isBlank(current.toString()))) {
            plugin.getModel().setValue(terminalKey, terminalNos.get(0));
        }
    }

    /**
     * 该编号设备的各行（按税号，该税号下没有时不按税号）
     */
    private static DynamicObject[] getEquipmentRows(String equipmentNo, String taxNo) {
        // A blank number returns an empty array without querying.
        if (StringUtils.isBlank(equipmentNo)) {
            return new DynamicObject[0];
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(EQUIPMENT_ENTITY, EQUIPMENT_FIELDS,
                new QFilter("equipmentno", "=", equipmentNo).toArray());
        if (StringUtils.isBlank(taxNo)) {
            return rows;
        }
        // Rows whose taxno equals taxNo are preferred; if none match, all rows for the number are
        // returned, so a device is still found when the tax number differs.
        DynamicObject[] sameTaxNo = Arrays.stream(rows).filter(row -> taxNo.equals(row.getString("taxno")))
                .toArray(DynamicObject[]::new);
        return sameTaxNo.length == 0 ? rows : sameTaxNo;
    }

    /**
     * 按设备编号、税号取设备，不存在时为null
     */
    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        DynamicObject[] rows = getEquipmentRows(devNo, taxNo);
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 按设备编号、税号、终端编号取设备（终端）；终端编号为空或没有该终端时取该设备
     */
    public static DynamicObject getCommonEquipment(String devNo, String taxNo, String terminalNo) {
        DynamicObject[] rows = getEquipmentRows(devNo, taxNo);
        // A blank terminalNo, or one not found among the rows, falls back to the first row, as
        // getEquipmentDynamicObjectByDevNo does.
        if (StringUtils.isNotBlank(terminalNo)) {
            for (DynamicObject row : rows) {
                if (terminalNo.equals(row.getString("terminalno"))) {
                    return row;
                }
            }
        }
        return rows.length == 0 ? null : rows[0];
    }

    /**
     * 组织的默认设备（税务组织的defaultdev），未设置或不属于该组织时为null
     */
    public static DynamicObject getDefaultDev(long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        if (org == null || StringUtils.isBlank(org.getString("defaultdev"))) {
            return null;
        }
        // Resolved through the organization's device list, so a defaultdev that is not among its
        // devlist_tag ids yields null.
        return getEquipmentDynamicObject(orgId, org.getString("defaultdev"));
    }

    /**
     * 组织的全部设备
     */
    public static DynamicObject[] getEquipmentByOrgId(long orgId) {
        return getEquipmentDynamicObjectsByOrg(BusinessDataServiceHelper.loadSingle(orgId, "bdm_org"));
    }

    /**
     * 组织下指定编号的设备，不属于该组织时为null
     */
    public static DynamicObject getEquipmentDynamicObject(long orgId, Object devNo) {
        if (devNo == null || StringUtils.isBlank(devNo.toString())) {
            return null;
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bdm_org");
        // Returns the first row with this number; for a multi-terminal device that is whichever
        // terminal row the load returns first.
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
        // devlist_tag holds comma-separated ids; blank entries are dropped and each entry is
        // trimmed, e.g. "12, 34," gives [12, 34]. A non-numeric entry makes Long.valueOf throw
        // NumberFormatException.
        Object[] ids = Arrays.stream(org.getString("devlist_tag").split(","))
                .filter(StringUtils::isNotBlank).map(id -> Long.valueOf(id.trim())).toArray();
        return BusinessDataServiceHelper.load(EQUIPMENT_ENTITY, EQUIPMENT_FIELDS, new QFilter("id", "in", ids).toArray());
    }
}
