// Stand-in of the upstream business systems (ERP) that receive invoice callbacks (results, or errors of a bill): keeps each callback per invoice (or bill) and business type and answers how many it has had.
package stub.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class BusinessSystemServer {

    /** systemSource|invoiceCode|invoiceNo|businessType -> how many callbacks came for it. */
    private static final Map<String, Integer> RECEIVED = new ConcurrentHashMap<>();

    private BusinessSystemServer() {
    }

    public static void register() {
        OutsideServer.route("/erp/callback", req -> callback(JSON.parseObject(req.body)));
    }

    private static String callback(JSONObject request) {
        JSONObject data = request.getJSONObject("data");
        // an error callback (issuing failed, bad bill) names the bill; a result callback the invoice
        String required = request.getString("callbackType") == null ? "invoiceno" : "billno";
        if (data == null || data.getString(required) == null || data.getString(required).isEmpty()) {
            return answer("1001", required + " is required");
        }
        if (request.getString("businessType") == null) {
            return answer("1001", "businessType is required");
        }
        String key = request.getString("systemSource") + "|" + data.getString("invoicecode") + "|"
                + data.getString(required) + "|" + request.getString("businessType");
        int times = RECEIVED.merge(key, 1, Integer::sum);
        return answer("0000", "received " + times + " time(s)");
    }

    private static String answer(String errcode, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", errcode);
        answer.put("description", description);
        return answer.toJSONString();
    }
}
