/*
 * Reacts to two field changes on the invoicing page. A new organisation reloads the seller data,
 * device and drawer. A new special type toggles the project-number and estate-sales fields and
 * forwards the type to the detail control.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面字段变化：开票组织、特殊票种
 */
public final class CreateInvoicePropertyChangeControl {

    private CreateInvoicePropertyChangeControl() {
    }

    /**
     * 换了开票组织：销方信息、开票设备与开票人按新组织重取
     */
    public static void changeOrg(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        long orgId = CreateInvoiceBaseControl.getOrgIdByView(plugin);
        CreateInvoiceBaseControl.initSellerData(plugin, CreateInvoiceBaseControl.getSaleInfoByOrg(orgId, plugin.getView()), false);
        // The old device is cleared before reloading, so one from the previous organisation cannot
        // stay selected.
        plugin.getModel().setValue("jqbh", null);
        EquipmentUtil.initEquipmentAndTerminal(plugin, orgId, (String) plugin.getModel().getValue("salertaxno"), "jqbh", "terminalno", true);
        CreateInvoiceControl.initDrawer(plugin);
    }

    /**
     * 换了特殊票种：建筑服务（E03）、不动产销售（E05）、不动产经营租赁（E06）须选项目编码，不动产销售另有不动产信息分录
     */
    public static void changeSpecialType(AbstractFormPlugin plugin, PropertyChangedArgs e) {
        // Only the first change in the change set is read.
        Object specialType = e.getChangeSet()[0].getNewValue();
        boolean estate = "E03".equals(specialType) || "E05".equals(specialType) || "E06".equals(specialType);
        plugin.getView().setVisible(estate, "specialindustrynumber");
        plugin.getView().setVisible("E05".equals(specialType), "estatesales");
        // A hidden project number is also cleared, so a value left over from E03, E05 or E06 is
        // not kept after switching to another type.
        if (!estate) {
            plugin.getModel().setValue("specialindustrynumber", null);
        }
        Map<String, Object> show = new HashMap<>(2);
        show.put("eventkey", "specialtype");
        show.put("specialtype", specialType);
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }
}
