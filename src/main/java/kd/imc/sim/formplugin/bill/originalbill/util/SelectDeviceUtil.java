/*
 * Prepares the dialog used to pick a tax device or an all-electronic account before issuing the
 * chosen bills. It loads the bills named by the pks parameter and caches org, invoice type, seller
 * tax number and paper flag from the first bill, plus the total of all bills. It then shows either
 * the account dropdown and credit quota, or the org's device list with the quota panel hidden.
 * setAccount and setCreditQuota are public, so they can also be called on their own.
 */
package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.helper.allele.CreditQuotaHelper;

/**
 * 开票前选择开票设备（税控）或数电账号的界面
 */
public final class SelectDeviceUtil {

    private SelectDeviceUtil() {
    }

    /**
     * 按所选单据（入参 pks）初始化：页面缓存组织、发票种类、销方税号、是否数电纸票、开票金额；
     * 数电显示账号与授信额度，税控显示组织的开票设备
     */
    public static void initSelectDeviceView(AbstractFormPlugin plugin) {
        Object pks = plugin.getView().getFormShowParameter().getCustomParam("pks");
        // pks may arrive as a List or an array. Any other type, or an empty list, leaves the view
        // untouched.
        List<?> ids = pks instanceof List ? (List<?>) pks : pks instanceof Object[] ? Arrays.asList((Object[]) pks) : null;
        if (ids == null || ids.isEmpty()) {
            return;
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill",
                "orgid,invoicetype,salertaxno,iselepaper,totalamount,jqbh", new QFilter("id", "in", ids).toArray());
        if (bills.length == 0) {
            return;
        }
        DynamicObject first = bills[0];
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(first.get("orgid"));
        String invoiceType = first.getString("invoicetype");
        String taxNo = first.getString("salertaxno");
        // Totals are summed over every loaded bill. For example, 100 and 250.50 give 350.50,
        // cached as confirmAmount.
        BigDecimal amount = Arrays.stream(bills).map(b -> b.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        plugin.getPageCache().put("orgid", String.valueOf(orgId));
        plugin.getPageCache().put("invoicetype", invoiceType);
        plugin.getPageCache().put("salertaxno", taxNo);
        plugin.getPageCache().put("iselepaper", StringUtils.defaultString(first.getString("iselepaper")));
        plugin.getPageCache().put("confirmAmount", amount.toPlainString());
        // Takes the account path for all-electronic types or electronic paper, judged on the first
        // bill only.
        if (InvoiceUtils.isAllEInvoice(invoiceType) || AllEleAuthHelper.isElePaper(first.getString("iselepaper"))) {
            plugin.getView().setVisible(Boolean.FALSE, "jqbh", "terminalno");
            plugin.getView().setVisible(Boolean.TRUE, "account");
            setAccount(plugin, taxNo);
            setCreditQuota(plugin, taxNo, amount, true);
        } else {
            plugin.getView().setVisible(Boolean.FALSE, "account");
            setCreditQuota(plugin, taxNo, amount, false);
            EquipmentUtil.bindDevNoByOrg(plugin, "jqbh", orgId, first.getString("jqbh"));
        }
    }

    /**
     * 账号下拉：销方的数电账号，选中默认账号
     */
    public static void setAccount(AbstractFormPlugin plugin, String taxNo) {
        // The left value is set as the selected account and the right map fills the dropdown. A
        // blank left value leaves the selection unset.
        Pair<String, Map<String, String>> accounts = AllEleAuthHelper.getAccountList(AllEleAuthHelper.getAccountByTaxNo(taxNo), true);
        ViewUtil.setDropDownViewData(plugin, "account", accounts.getRight());
        if (StringUtils.isNotBlank(accounts.getLeft())) {
            plugin.getModel().setValue("account", accounts.getLeft());
        }
    }

    /**
     * 授信额度与开具后的剩余额度
     *
     * @param visible 是否显示授信额度
     */
    public static void setCreditQuota(AbstractFormPlugin plugin, String taxNo, BigDecimal amount, boolean visible) {
        plugin.getView().setVisible(visible, "alleleflex");
        if (!visible) {
            return;
        }
        BigDecimal quota = CreditQuotaHelper.getCreditQuota(taxNo);
        plugin.getModel().setValue("creditquota", CreditQuotaHelper.getNumberFormat(quota));
        // Remaining quota is quota minus the total, for example 10000 - 350.50 = 9649.50. A null
        // amount subtracts nothing, and the result can be negative.
        plugin.getModel().setValue("remaincreditquota", CreditQuotaHelper.getNumberFormat(quota.subtract(amount == null ? BigDecimal.ZERO : amount)));
    }
}
