/*
 * Sets up the issuing channel on the invoicing page. For all-electronic invoices or electronic
 * paper it shows the account dropdown, fills it from the seller tax number's accounts and keeps
 * any chosen account. Otherwise it shows the device field and lets EquipmentUtil load the device
 * and terminal for the page's organisation.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面的开票通道：数电票（含数电纸票）选数电账号，税控票选开票设备与终端
 */
public final class CreateInvoiceEInvoiceControl {

    private CreateInvoiceEInvoiceControl() {
    }

    /**
     * @param newInitView 新开的蓝票（选中组织的默认设备、默认账号）
     * @param copyIssueId 复制开票的原发票
     * @param invoiceBatchFid 待开发票（沿用其设备）
     */
    public static void initAllEInvoice(AbstractFormPlugin plugin, boolean newInitView, Object copyIssueId, Object invoiceBatchFid) {
        String taxNo = (String) plugin.getModel().getValue("salertaxno");
        boolean allEle = InvoiceUtils.isAllEInvoice((String) plugin.getModel().getValue("invoicetype"))
                || AllEleAuthHelper.isElePaper(plugin.getModel().getValue("iselepaper"));
        plugin.getView().setVisible(allEle, "account");
        plugin.getView().setVisible(!allEle, "jqbh");
        if (allEle) {
            Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo(taxNo), true);
            ViewUtil.setDropDownViewData(plugin, "account", accounts.getValue());
            // An account already on the model is kept; only a blank one is replaced by the tax
            // number's default account.
            if (StringUtils.isBlank((String) plugin.getModel().getValue("account"))) {
                plugin.getModel().setValue("account", AllEleAuthHelper.getEleAccount(taxNo, true));
            }
            return;
        }
        // && binds tighter than ||, so this is newInitView || (copy id set and batch id null). A
        // copy therefore gives true, and a pending invoice opened with a batch id gives false.
        boolean selectDefault = newInitView || copyIssueId != null && invoiceBatchFid == null;
        EquipmentUtil.initEquipmentAndTerminal(plugin, CreateInvoiceBaseControl.getOrgIdByView(plugin), taxNo, "jqbh", "terminalno",
                selectDefault);
    }
}
