// Stand-in of the invoice cloud's invoice-receive service: takes the invoice messages the tax-control cloud sends and counts them per invoice.
package stub.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class InvoiceCloudServer {

    /** Invoice code + number -> how many messages came for it. */
    private static final Map<String, Integer> TIMES = new ConcurrentHashMap<>();

    private InvoiceCloudServer() {
    }

    public static void register() {
        OutsideServer.route("/kapi/app/imc/invoiceReceive", req -> answer(JSON.parseObject(req.body)));
    }

    private static String answer(JSONObject request) {
        if (!"invoiceResult".equals(request.getString("msgType"))) {
            return error("unknown msgType: " + request.getString("msgType"));
        }
        JSONArray reqData = request.getJSONArray("reqData");
        if (reqData == null || reqData.isEmpty()) {
            return error("reqData is empty");
        }
        JSONArray received = new JSONArray();
        for (int i = 0; i < reqData.size(); i++) {
            JSONObject invoice = reqData.getJSONObject(i);
            String code = invoice.getString("invoicecode");
            String no = invoice.getString("invoiceno");
            if (code == null || code.isEmpty() || no == null || no.isEmpty()) {
                return error("invoicecode and invoiceno are required");
            }
            String key = code + "-" + no;
            JSONObject one = new JSONObject(true);
            one.put("invoicecode", code);
            one.put("invoiceno", no);
            one.put("invoicestatus", invoice.getString("invoicestatus"));
            one.put("times", TIMES.merge(key, 1, Integer::sum));
            received.add(one);
        }
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "0000");
        answer.put("errorMsg", "");
        answer.put("respData", received.toJSONString());
        return answer.toJSONString();
    }

    private static String error(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "9999");
        answer.put("errorMsg", message);
        return answer.toJSONString();
    }
}
