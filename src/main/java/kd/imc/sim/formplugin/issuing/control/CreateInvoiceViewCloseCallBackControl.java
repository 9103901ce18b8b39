package kd.imc.sim.formplugin.issuing.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面弹窗关闭后的处理：选蓝票、选开票项、选销方地址银行
 */
public final class CreateInvoiceViewCloseCallBackControl {

    private CreateInvoiceViewCloseCallBackControl() {
    }

    public static void handleCloseCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId == null || event.getReturnData() == null) {
            return;
        }
        switch (actionId) {
            case "blueinvoice":
                handleChooseBlueInvoice(plugin, event);
                break;
            case "goodscode":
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
     * 选了要红冲的蓝票：红票的购方、原蓝票代码号码取自蓝票，明细（取负）送给控件
     */
    private static void handleChooseBlueInvoice(AbstractFormPlugin plugin, ClosedCallBackEvent event) {
        ListSelectedRowCollection rows = (ListSelectedRowCollection) event.getReturnData();
        if (rows.isEmpty()) {
            return;
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), "sim_vatinvoice");
        for (String field : new String[]{"buyername", "buyertaxno", "buyeraddr", "buyerbank", "buyerproperty", "invoicetype", "hsbz",
            "taxedtype", "specialtype"}) {
            plugin.getModel().setValue(field, blue.get(field));
        }
        plugin.getModel().setValue("issuetype", "1");
        plugin.getModel().setValue("originalinvoicecode", blue.getString("invoicecode"));
        plugin.getModel().setValue("originalinvoiceno", blue.getString("invoiceno"));
        plugin.getPageCache().put("originInvoice", String.valueOf(blue.getPkValue()));
        Map<String, Object> show = new java.util.HashMap<>(4);
        show.put("eventkey", "redinvoice");
        java.util.List<Map<String, Object>> items = new java.util.ArrayList<>();
        for (DynamicObject item : blue.getDynamicObjectCollection("items")) {
            com.alibaba.fastjson.JSONObject line = kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient.toJson(item);
            line.put("num", item.getBigDecimal("itemremainrednum").negate());
            line.put("amount", item.getBigDecimal("itemremainredamount").negate());
            line.put("tax", item.getBigDecimal("itemremainredtax").negate());
            items.add(line);
        }
        show.put("items", items);
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }

    /**
     * 选了销方地址银行配置（sim_invoice_setting）
     */
    public static void handleChooseSaleAddress(ClosedCallBackEvent event, IFormView view) {
        Object data = event.getReturnData();
        if (!(data instanceof ListSelectedRowCollection) || ((ListSelectedRowCollection) data).isEmpty()) {
            return;
        }
        DynamicObject setting = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) data).get(0).getPrimaryKeyValue(),
                "sim_invoice_setting");
        updateSaleAddressView(setting, view);
    }

    public static void updateSaleAddressView(DynamicObject setting, IFormView view) {
        if (setting == null) {
            return;
        }
        view.getModel().setValue("saleraddr", setting.getString("invoiceaddr"));
        view.getModel().setValue("salerbank", setting.getString("openuserbank"));
    }
}
