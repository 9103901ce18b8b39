/*
 * Switches a pending invoice from viewing to editing. It sets click_edit in the page cache, swaps
 * the edit and issue buttons for save and cancel, and tells the detail control to enable its rows.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面的编辑（待开发票查看时）
 */
public final class CreateInvoiceEditControl {

    private CreateInvoiceEditControl() {
    }

    /**
     * 点击编辑：页面可编辑，隐藏编辑、开票按钮，显示保存、返回按钮，明细控件可编辑
     */
    public static void clickEdit(AbstractFormPlugin plugin) {
        plugin.getPageCache().put("click_edit", "1");
        plugin.getView().setVisible(Boolean.FALSE, "edit", "openinvoice");
        plugin.getView().setVisible(Boolean.TRUE, "btnsave", "cancel");
        Map<String, Object> show = new HashMap<>(2);
        show.put("eventkey", "itemenable");
        // Unlike updateItemEnable, enable is forced to true here and no special type is sent.
        show.put("enable", true);
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }
}
