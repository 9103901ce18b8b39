/*
 * Copies single-invoice limit amounts from a component-type invoicing device into that device's
 * limitentry rows. There are two entry paths. syncNowTaxQuotaNoByOrg syncs every unsynced device
 * of the request's current organization without asking. checkAndOpenSyncQuota opens a confirm box
 * instead, and the form plugin must then pass the closed event to closedCallBack with the same tax
 * number and device number. Both paths end in syncQuota, which returns an error text, or null on
 * success, and saves the device.
 */
package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.ComponentRequest;
import kd.imc.bdm.common.util.EquipmentUtil;

/**
 * 同步设备的单张开票限额：从税控开票组件读取税盘信息（czlx 10 的限额列表 xelist：fplx 税控种类代码、dzkpxe 单张开票限额），
 * 写入设备的限额分录(limitentry)
 */
public final class SynchronizationQuotaHelper {

    private static final Log LOGGER = LogFactory.getLog(SynchronizationQuotaHelper.class);
    /**
     * The callback id of the confirm box. The plugin's closed handler must match it before calling
     * closedCallBack.
     */
    private static final String CONFIRM_ID = "CLOSED_QUOTA_CONFIRM";

    private SynchronizationQuotaHelper() {
    }

    /**
     * 当前组织的组件设备中尚未同步限额的，逐台同步；失败只记日志
     */
    public static void syncNowTaxQuotaNoByOrg() {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(RequestContext.get().getOrgId(), "bdm_org");
        for (DynamicObject device : EquipmentUtil.getEquipmentDynamicObjectsByOrg(org)) {
            String equipmentNo = device.getString("equipmentno");
            // Each device is reloaded by its number. Only component devices whose limitentry is
            // still empty are synced, so devices that already hold limits are skipped. A failure
            // is logged at info level, and the loop goes on to the next device.
            DynamicObject full = EquipmentHelper.loadDevice(equipmentNo);
            if (full != null && EquipmentHelper.isComponentDevice(full.getString("equipmenttype"))
                    && full.getDynamicObjectCollection("limitentry").isEmpty()) {
                String error = syncQuota(equipmentNo);
                if (error != null) {
                    LOGGER.info(String.format("设备%s同步限额失败：%s", equipmentNo, error));
                }
            }
        }
    }

    /**
     * 组件设备尚未同步限额时，询问是否立即同步（确认框回调 CLOSED_QUOTA_CONFIRM）
     */
    public static void checkAndOpenSyncQuota(AbstractFormPlugin plugin, String taxNo, String equipmentNo) {
        // A blank number, the literal text "null", or equipment not enabled for this tax number
        // ends the check without a prompt.
        if (StringUtils.isBlank(equipmentNo) || "null".equals(equipmentNo) || !EquipmentHelper.isEnable(taxNo, equipmentNo)) {
            return;
        }
        DynamicObject device = EquipmentHelper.loadDevice(equipmentNo);
        if (EquipmentHelper.isComponentDevice(device.getString("equipmenttype")) && device.getDynamicObjectCollection("limitentry").isEmpty()) {
            kd.imc.bdm.common.util.ViewUtil.openNormalConfirm(plugin, String.format(ResManager.loadKDString(
                    "开票设备%s未同步开票限额，是否立即同步？", "SynchronizationQuotaHelper_0", "imc-bdm-common", new Object[0]),
                    equipmentNo), CONFIRM_ID);
        }
    }

    /**
     * 确认同步时从组件读取限额并提示结果
     */
    public static void closedCallBack(MessageBoxClosedEvent event, AbstractFormPlugin plugin, String taxNo, String equipmentNo) {
        // Only a Yes answer proceeds. Enablement is checked again at answer time, not only when
        // the prompt opened.
        if (event.getResult() != MessageBoxResult.Yes || !EquipmentHelper.isEnable(taxNo, equipmentNo)) {
            return;
        }
        String error = syncQuota(equipmentNo);
        if (error == null) {
            plugin.getView().showSuccessNotification(ResManager.loadKDString("开票限额同步成功", "SynchronizationQuotaHelper_1",
                    "imc-bdm-common", new Object[0]));
        } else {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("开票限额同步失败：%s",
                    "SynchronizationQuotaHelper_2", "imc-bdm-common", new Object[0]), error));
        }
    }

    /**
     * @return 失败原因，成功为null
     */
    private static String syncQuota(String equipmentNo) {
        // Only the interface type code is set on the request; the other three request values are
        // null.
        ComponentRequest request = new ComponentRequest(ComponentInterfaceTypeEnum.GETTAXDISKINFO.getCzlx(), null, null, null);
        JSONObject answer = ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo),
                JSON.toJSONString(request));
        String errcode = answer.getString("errcode");
        JSONObject sjd = answer.getJSONObject("sjd");
        // Both "0000" and "0" count as success. On failure the description is returned with null
        // turned into an empty string, so a failed call without a description still returns
        // non-null and is reported as a failure.
        if (!("0000".equals(errcode) || "0".equals(errcode)) || sjd == null) {
            return StringUtils.defaultString(answer.getString("description"));
        }
        // Maps each invoice type's HX code to its own type code, so a quota whose fplx equals some
        // type's HX code is stored under that type's code. If two types share an HX code, the
        // later one in values() wins.
        Map<String, String> typeByHx = new HashMap<>();
        for (InvoiceType type : InvoiceType.values()) {
            typeByHx.put(type.getTypeCodeHx(), type.getTypeCode());
        }
        DynamicObject device = EquipmentHelper.loadDevice(equipmentNo);
        DynamicObjectCollection limits = device.getDynamicObjectCollection("limitentry");
        // Existing rows are cleared before refilling, so a sync replaces the limits instead of
        // appending. A missing xelist saves the device with no limit rows.
        limits.clear();
        JSONArray quotas = sjd.getJSONArray("xelist");
        for (int i = 0; quotas != null && i < quotas.size(); i++) {
            String invoiceType = typeByHx.get(quotas.getJSONObject(i).getString("fplx"));
            // Quotas whose fplx matches no known invoice type are skipped.
            if (invoiceType != null) {
                DynamicObject limit = limits.addNew();
                limit.set("invoicetype", invoiceType);
                limit.set("limitamount", quotas.getJSONObject(i).getBigDecimal("dzkpxe"));
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{device});
        return null;
    }
}
