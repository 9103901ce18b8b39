/*
 * Handles the taxation style and its deduction. When the style changes on a bill with items, the
 * user must confirm before the items are cleared. The deduction is checked against the first item
 * and then recalculates that row, and the invoice remark carries a leading deduction note while
 * isCETaxStyle holds. The page cache key oldZSFS holds the style to return to if the user cancels.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;

/**
 * 征税方式(taxationstyle)与扣除额
 */
public final class OriginalBillPluginZSFSControl {

    private static final String REMARK_PREFIX = "差额征税：";

    private OriginalBillPluginZSFSControl() {
    }

    /**
     * 改征税方式：已有明细时确认清空明细（取消则改回，见表单插件的确认回调；改回时不再确认），否则直接生效
     */
    public static void changeZSFS(AbstractFormPlugin plugin, IFormView view, Object newValue, Object oldValue) {
        String style = (String) newValue;
        // Matches the value cached below, so the revert after a cancelled confirmation ends here
        // without asking again.
        if (style.equals(view.getPageCache().get("oldZSFS"))) {
            return;
        }
        String callBackId;
        if (TaxedTypeEnum.subtract.getValue().equals(style)) {
            callBackId = "ZSFS_REDUCED_LEVY";
        } else if (TaxedTypeEnum.all_e_reduced_tax.getValue().equals(style)) {
            callBackId = "ZSFS_REDUCED_TAX";
        } else if (TaxedTypeEnum.normal.getValue().equals(style)) {
            callBackId = "ZSFS_NORMAL";
        } else {
            // Any other style falls through to ZSFS_DIFFERENCE_LEVY.
            callBackId = "ZSFS_DIFFERENCE_LEVY";
        }
        if (view.getModel().getEntryEntity(OriginalBillPluginControl.ITEM).isEmpty()) {
            // With no items there is nothing to clear, so only taxadjust is enabled or disabled
            // for the new style and no confirmation is shown.
            view.setEnable(!OriginalBillPluginBaseControl.isCETaxStyle(view), "taxadjust");
            return;
        }
        view.getPageCache().put("oldZSFS", (String) oldValue);
        view.showConfirm(ResManager.loadKDString("切换征税方式将清空商品明细，是否继续？", "OriginalBillPluginZSFSControl_0",
                "imc-sim-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(callBackId, plugin));
    }

    public static void deleteBillOriginalItem(IFormView view) {
        IDataModel model = view.getModel();
        // Clears the items and the deduction, and through countHeadAmount sets all three header
        // totals to zero.
        model.deleteEntryData(OriginalBillPluginControl.ITEM);
        model.setValue("deduction", BigDecimal.ZERO);
        OriginalBillPluginControl.countHeadAmount(model);
    }

    /**
     * 发票备注：差额征税时以“差额征税：扣除额。”开头，其他征税方式去掉
     */
    public static void changeInvoiceRemarkByDeduction(IFormView view) {
        IDataModel model = view.getModel();
        String remark = StringUtils.defaultString((String) model.getValue("invoiceremark"));
        if (remark.startsWith(REMARK_PREFIX)) {
            // Drops everything up to and including the first '。', so "差额征税：50。abc" becomes "abc".
            // A repeated call therefore replaces the note instead of stacking it.
            remark = remark.substring(remark.indexOf('。') + 1);
        }
        if (OriginalBillPluginBaseControl.isCETaxStyle(view)) {
            BigDecimal deduction = OriginalBillPluginControl.decimal(model.getValue("deduction"));
            // stripTrailingZeros prints a deduction of 50.00 as 50 in the note.
            remark = REMARK_PREFIX + deduction.stripTrailingZeros().toPlainString() + "。" + remark;
        }
        model.setValue("invoiceremark", remark);
    }

    /**
     * 改扣除额：须与单据同向且不超过首行明细金额，否则改回；通过时按扣除额重算首行税额与备注
     *
     * @return 是否需要重算表头合计
     */
    public static boolean editDeduction(AbstractFormPlugin plugin, IFormView view, BigDecimal newValue, BigDecimal oldValue) {
        IDataModel model = view.getModel();
        if (!OriginalBillPluginBaseControl.isCETaxStyle(view) || model.getEntryEntity(OriginalBillPluginControl.ITEM).isEmpty()) {
            return false;
        }
        // Null counts as zero, and zero always passes the checks below.
        BigDecimal deduction = newValue == null ? BigDecimal.ZERO : newValue;
        BigDecimal amount = OriginalBillPluginControl.decimal(model, "amount", 0);
        // Rejects opposite signs or a larger magnitude: against an amount of 100, a deduction of
        // -10 or 150 is reverted, while 60 is accepted.
        if (deduction.signum() * amount.signum() < 0 || deduction.abs().compareTo(amount.abs()) > 0) {
            view.showTipNotification(ResManager.loadKDString("扣除额须与明细金额同为正数或负数，且不能大于明细金额",
                    "OriginalBillPluginZSFSControl_1", "imc-sim-formplugin", new Object[0]));
            OriginalBillPluginControl.setRowValueWithCache(plugin, view, oldValue, 0, "do_not_change_deduction", "deduction");
            return false;
        }
        boolean taxIncluded = OriginalBillPluginControl.isTaxIncluded(model);
        // Row 0 is recalculated from its current base; calcRow reads the deduction from the header
        // through deduction(model).
        OriginalBillPluginControl.calcRow(view, 0, OriginalBillPluginControl.decimal(model, taxIncluded ? "taxamount" : "amount", 0),
                taxIncluded);
        changeInvoiceRemarkByDeduction(view);
        return true;
    }
}
