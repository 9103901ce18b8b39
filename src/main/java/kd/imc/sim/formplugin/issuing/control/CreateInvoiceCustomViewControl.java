/*
 * Exchanges data with the detail custom control. Every push to the control is a map whose eventkey
 * tells it what to do, and each push goes through ViewUtil.bindDataToHtml. handleCustomViewEvent
 * dispatches the events the control sends back.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.imc.bdm.common.util.ViewUtil;

/**
 * 开票页面的明细控件（customcontrolap）：初始化、可编辑状态与控件发来的事件
 */
public final class CreateInvoiceCustomViewControl {

    private CreateInvoiceCustomViewControl() {
    }

    /**
     * 控件初始化：开票类型（0 蓝票，1 红票）、明细是否只读（1 只读）、明细（可为null）
     */
    public static void initCustomViewData(AbstractFormPlugin plugin, String issueType, String readOnly, Object items) {
        // hsbz and taxedtype are read from the model at send time, so they must already be set
        // before init is pushed.
        Map<String, Object> show = new HashMap<>(8);
        show.put("eventkey", "init");
        show.put("issuetype", issueType);
        show.put("readonly", readOnly);
        show.put("hsbz", plugin.getModel().getValue("hsbz"));
        show.put("taxedtype", plugin.getModel().getValue("taxedtype"));
        show.put("items", items);
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }

    /**
     * 明细可否增删改：红票的明细取自蓝票，不可改
     */
    public static void updateItemEnable(AbstractFormPlugin plugin) {
        Map<String, Object> show = new HashMap<>(4);
        show.put("eventkey", "itemenable");
        // Only an issue type of exactly "1" disables editing; "0" or a null value leaves the
        // details editable.
        show.put("enable", !"1".equals(plugin.getModel().getValue("issuetype")));
        show.put("specialtype", plugin.getModel().getValue("specialtype"));
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }

    /**
     * 控件上的抬头显示
     */
    public static void updateTitleToCustomView(AbstractFormPlugin plugin, String key, String value) {
        Map<String, Object> show = new HashMap<>(2);
        show.put("eventkey", key);
        show.put("value", value);
        ViewUtil.bindDataToHtml(plugin, show, CreateInvoiceControl.CUSTOM_CONTROL);
    }

    /**
     * 控件发来的事件：查抬头、选抬头、查开票项、选行政区划（旅客运输、不动产的地点）
     */
    public static void handleCustomViewEvent(AbstractFormPlugin plugin, String event, String args) {
        switch (event) {
            case "queryTitle":
                plugin.getModel().setValue("buyername", args);
                // The buyer name is written to the model first, then a client callback with the
                // same queryTitle name is added.
                plugin.getView().addClientCallBack("queryTitle");
                break;
            case "updateBuyerTaxNo":
                CreateInvoiceControl.updateBuyerTaxNo(args, plugin, "buyertaxno", "buyername");
                break;
            case "queryGoods":
                CreateInvoiceControl.queryGoods(args, plugin);
                break;
            case "queryLikeGoods":
                CreateInvoiceControl.queryLikeGoodsByName(plugin, args);
                break;
            // Both place lookups share one path. The raw args are cached under the page id plus
            // the event name, for example pageId + "queryTravelerPlace", so the two lookups keep
            // separate cached arguments.
            case "queryPlace":
            case "queryTravelerPlace":
                plugin.getPageCache().put(plugin.getView().getPageId() + event, args);
                ListShowParameter list = ShowFormHelper.createShowListForm("bdm_admindivision", false, 2, true);
                // The event name becomes the close-callback action id, so the handler of the
                // closed admin-division list receives either queryPlace or queryTravelerPlace.
                list.setCloseCallBack(new CloseCallBack(plugin, event));
                plugin.getView().showForm(list);
                break;
            default:
                break;
        }
    }
}
