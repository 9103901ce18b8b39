/*
 * Adds the specified-discount dialog's close handler to the bill workbench callbacks. It writes
 * each bill's adjusted preview invoices and relations back into the page cache, overwriting what
 * the split stored, and sends the invoices to the custom control.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;

/**
 * 拆分合并工作台的弹框回调：单据处理工作台的回调，另有指定折扣行
 */
public class OriginalSplitWorkbenchCallBack extends OriginalBillWorkbenchCallBack {

    /**
     * 指定折扣行完成：缓存调整后的发票明细与关系，回送给控件
     */
    @CallBackAnnotation(value = "sim_split_specified_discount", callback = CallBackEnum.CLOSED)
    public void specifiedDiscountCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Closing the dialog without returning data leaves the cache untouched.
        if (event.getReturnData() == null) {
            return;
        }
        JSONObject returnData = new JSONObject((Map<String, Object>) event.getReturnData());
        JSONObject invoices = returnData.getJSONObject("treatmentInvoiceList");
        JSONObject relations = returnData.getJSONObject("invRealtion");
        // invRealtion must hold an array for every bill id in treatmentInvoiceList; otherwise
        // getJSONArray returns null and toJSONString fails.
        for (String billId : invoices.keySet()) {
            AbstractBillWorkbenchCustomEvent.putPageCache(that, billId + "invoice", invoices.getJSONArray(billId).toJSONString());
            AbstractBillWorkbenchCustomEvent.putPageCache(that, billId + "relation", relations.getJSONArray(billId).toJSONString());
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("invoiceList", invoices);
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, data, "process/specifiedDiscount");
    }
}
