/*
 * Builds request bodies for the EAS interface and copies the result fields out of its responses
 * onto the response itself.
 */
package kd.imc.bdm.common.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 与EAS业务系统的交互报文
 */
public final class EasBusinessHelper {

    private EasBusinessHelper() {
    }

    /**
     * EAS接口的请求报文：method 接口名，data 业务数据（json）
     */
    public static String getEasRequestData(String data, String method) {
        JSONObject request = new JSONObject(true);
        request.put("method", method);
        // The data text is parsed so it nests as JSON rather than as a quoted string; the ordered
        // object keeps method ahead of data.
        request.put("data", JSON.parse(data));
        return request.toJSONString();
    }

    /**
     * EAS应答的 data（json串或对象）中的处理结果 errorCode、message 放到应答上
     */
    public static void handleEasResponse(JSONObject response) {
        Object data = response.get("data");
        // data may arrive as JSON text or as an object; both are turned into a JSONObject before
        // errorCode and message are read from it.
        JSONObject result = data instanceof String ? JSON.parseObject((String) data) : (JSONObject) JSON.toJSON(data);
        if (result != null) {
            response.put("errorCode", result.getString("errorCode"));
            response.put("message", result.getString("message"));
        }
    }
}
