/*
 * Rebuilds a callback body from a stored callback log and sends it through CallbackHelperUtil. The
 * log supplies both the business data (bill number, invoice code and number, error message) and
 * the routing fields (business type, system source, callback type). The data object is nested
 * under the data key of the outer body.
 */
package kd.imc.bdm.common.helper.callback;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.CallbackHelperUtil;

/**
 * 回调业务系统
 */
public final class SendCallBackHelper {

    private SendCallBackHelper() {
    }

    /**
     * 重试发票异常、单据异常的回调：把单据号、发票与异常原因发给业务系统
     */
    public static void handlerErrorCallBackTask(DynamicObject callBackLog) {
        JSONObject data = new JSONObject(true);
        data.put("billno", callBackLog.getString("billno"));
        data.put("invoicecode", callBackLog.getString("invoicecode"));
        data.put("invoiceno", callBackLog.getString("invoiceno"));
        data.put("errormsg", callBackLog.getString("errormsg"));
        JSONObject body = new JSONObject(true);
        body.put("businessType", callBackLog.getString("business_type"));
        body.put("systemSource", callBackLog.getString("business_system_code"));
        body.put("callbackType", callBackLog.getString("callbacktype"));
        body.put("data", data);
        // The log itself is passed along with the body, with the flag set to true.
        CallbackHelperUtil.sendCallback(callBackLog, body, true);
    }
}
