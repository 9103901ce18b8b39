package kd.imc.sim.formplugin.issuing.invalid;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票作废的公共处理
 */
public final class InvalidInvoiceControl {

    private InvalidInvoiceControl() {
    }

    /**
     * 作废界面关闭后返回的结果（success 成功张数，defeat 失败张数，errmsg 失败原因）提示给用户
     */
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        if (returnData == null) {
            return;
        }
        JSONObject result = returnData instanceof JSONObject ? (JSONObject) returnData : (JSONObject) JSONObject.toJSON(returnData);
        int success = result.getIntValue("success");
        int defeat = result.getIntValue("defeat");
        if (defeat == 0) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("作废成功%s张", "InvalidInvoiceControl_0",
                    "imc-sim-formplugin", new Object[0]), success));
            return;
        }
        String errMsg = StringUtils.isBlank(result.getString("errmsg")) ? "" : result.getString("errmsg");
        plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("作废成功%1$s张，失败%2$s张：%3$s",
                "InvalidInvoiceControl_1", "imc-sim-formplugin", new Object[0]), success, defeat, errMsg));
    }
}
