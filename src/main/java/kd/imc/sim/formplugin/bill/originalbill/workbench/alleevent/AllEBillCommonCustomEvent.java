/*
 * Handles the workbench's shared events. A tab change works out which step to show from the cached
 * id lists and tells both the view and the front-end control. A tip event shows the message field
 * of its JSON arguments.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 数电工作台的公共事件：切换正数、负数页签
 */
public class AllEBillCommonCustomEvent extends AbstractAllEBillWorkbenchCustomEvent {

    @Override
    public void customEvent(AbstractFormPlugin plugin, CustomEventArgs e) {
        if ("common/changeTab".equals(e.getEventName())) {
            changeTab(plugin, e.getEventArgs());
        } else if ("common/tip".equals(e.getEventName())) {
            plugin.getView().showTipNotification(JSON.parseObject(e.getEventArgs()).getString("message"));
        }
    }

    /**
     * 切到 tab（positive、negative）页签：已开票的到结果页，负数已匹配的到第2步，否则第1步
     */
    public void changeTab(AbstractFormPlugin plugin, String args) {
        boolean positive = "positive".equals(JSON.parseObject(args).getString("tab"));
        int step;
        // Issued invoices for the tab send it to step 3. On the negative tab, matched bills send
        // it to step 2. For example, negative with redInvoiceIdPks empty but matchbillPks "5,6"
        // gives step 2.
        if (!getIds(plugin, positive ? "invoiceIdPks" : "redInvoiceIdPks").isEmpty()) {
            step = 3;
        } else if (!positive && !getIds(plugin, "matchbillPks").isEmpty()) {
            step = 2;
        } else {
            step = 1;
        }
        setCurrentDisplay(plugin, positive, step);
        // The control receives the same tab and step, so its display matches the panel shown on
        // the view.
        Map<String, Object> data = new HashMap<>(2);
        data.put("tab", positive ? "positive" : "negative");
        data.put("step", step);
        updateCustomControl(plugin, data, "common/changeTab");
    }
}
