/*
 * Routes the results of dialogs closed on the invoicing page by action id: red-invoice selection,
 * goods lookup and seller address choice. The red-invoice action also splits on the returned type.
 * An InvoiceDTO means a blue invoice keyed in by hand. List rows or a loaded record mean a system
 * invoice, which is bound through CreateInvoiceRedControl.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.InvoiceDTO;

/**
 * 开票页面弹窗关闭后的处理：红冲的蓝票、选开票项、选销方地址银行
 */
public final class CreateInvoiceViewCloseCallBackControl {

    private CreateInvoiceViewCloseCallBackControl() {
    }

    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        // A dialog closed without data is ignored; checking for null here also keeps the switch
        // from failing on a null action id.
        if (actionId == null || event.getReturnData() == null) {
            return;
        }
        switch (actionId) {
            case "callback_sim_input_red_invoice":
                if (event.getReturnData() instanceof InvoiceDTO) {
                    handleInputBlueInvoice(plugin, (InvoiceDTO) event.getReturnData());
                } else {
                    handleChooseBlueInvoice(plugin, event);
                }
                break;
            case "goodscode":
                // The goods returned by the lookup are pushed straight back to the detail control.
                Map<String, Object> goods = CreateInvoiceControl.handleGoodsCodeCloseCallBack(event, plugin);
                ViewUtil.bindDataToHtml(plugin, goods, CreateInvoiceControl.CUSTOM_CONTROL);
                break;
            case "saleraddr":
            case "close_call_back_seller_bank_addr":
                handleChooseSaleAddress(event, plugin.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 选了要红冲的蓝票（列表选的行，或红冲对话框返回的蓝票）
     */
    private static void handleChooseBlueInvoice(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        Object data = event.getReturnData();
        // Only the first selected row is used. An empty selection is left unchanged and is then
        // ignored, because it is not a DynamicObject.
        if (data instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) data).isEmpty()) {
            data = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(), "sim_vatinvoice");
        }
        if (data instanceof DynamicObject) {
            CreateInvoiceRedControl.bindRedInvoice(plugin, (DynamicObject) data);
        }
    }

    /**
     * 红冲系统外的蓝票：原蓝票代码号码与冲红原因取自红冲对话框，明细手工录入
     */
    private static void handleInputBlueInvoice(AbstractFormPlugin plugin, InvoiceDTO blue) {
        // The same has_change_issue_type flag that the copy flow sets is written before the issue
        // type changes.
        plugin.getPageCache().put("has_change_issue_type", "yes");
        plugin.getModel().setValue("issuetype", "1");
        plugin.getModel().setValue("originalinvoicecode", blue.getInvoiceCode());
        plugin.getModel().setValue("originalinvoiceno", blue.getInvoiceNo());
        plugin.getModel().setValue("redreason", blue.getRedReason());
        // Issue type "1" (red) with readonly "0" and no items keeps the details editable, so they
        // can be entered by hand.
        CreateInvoiceCustomViewControl.initCustomViewData(plugin, "1", "0", null);
    }

    /**
     * 选了销方地址银行配置（sim_invoice_setting）
     */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        Object data = event.getReturnData();
        // Anything other than a non-empty row list is ignored, including a closed list with
        // nothing chosen.
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(),
                "sim_invoice_setting");
        updateSaleAddressView(setting, view);
    }

    /**
     * Copies the invoice address and opening bank from a sim_invoice_setting record; a null
     * setting changes nothing.
     */
    public static void updateSaleAddressView(DynamicObject setting, IFormView view) {
        if (setting == null) {
            return;
        }
        view.getModel().setValue("saleraddr", setting.getString("invoiceaddr"));
        view.getModel().setValue("salerbank", setting.getString("openuserbank"));
    }
}
