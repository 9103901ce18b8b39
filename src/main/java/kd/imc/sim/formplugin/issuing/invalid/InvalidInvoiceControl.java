package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票作废的控制
 */
public final class InvalidInvoiceControl {

    private InvalidInvoiceControl() {
    }

    /**
     * 作废弹窗关闭返回的结果 {success 作废的张数, defeat 失败的张数, errmsg 失败原因}：全部成功时提示成功，否则列出失败原因
     */
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        JSONObject result = (JSONObject) JSON.toJSON(returnData);
        int defeat = result.getIntValue("defeat");
        int success = result.getIntValue("success") - defeat;
        if (defeat == 0) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("作废成功%s张", "InvalidInvoiceControl_0",
                    "imc-sim-formplugin", new Object[0]), success));
            return;
        }
        plugin.getView().showMessage(String.format(ResManager.loadKDString("作废成功%1$s张，失败%2$s张", "InvalidInvoiceControl_1",
                "imc-sim-formplugin", new Object[0]), success, defeat),
                String.join(System.lineSeparator(), JSON.parseArray(result.getString("errmsg"), String.class)), MessageTypes.Default);
    }
}
