// Stand-in of the invoice cloud's invoice-receive service (takes the invoice messages the tax-control cloud sends and counts them per invoice) and of the mobile cloud's card wallet that takes invoices issued by QR code.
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
        OutsideServer.route("/kapi/app/imc/mcloud/invoice", req -> mcloud(JSON.parseObject(req.body)));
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

    /** The mobile cloud's card wallet: takes an issued invoice for the buyer who scanned the code (kept in TIMES as well). */
    private static String mcloud(JSONObject invoice) {
        JSONObject answer = new JSONObject(true);
        if (isBlank(invoice.getString("invoiceno")) || isBlank(invoice.getString("buyerphone"))) {
            answer.put("errcode", "1001");
            answer.put("description", "发票号码和购方手机号不能为空");
            return answer.toJSONString();
        }
        int times = TIMES.merge(invoice.getString("invoicecode") + "-" + invoice.getString("invoiceno"), 1, Integer::sum);
        answer.put("errcode", "0000");
        answer.put("description", "已放入" + invoice.getString("buyerphone") + "的卡包（第" + times + "次）");
        return answer.toJSONString();
    }

    private static boolean isBlank(String value) {
        return value == null || value.isEmpty();
    }

    private static String error(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "9999");
        answer.put("errorMsg", message);
        return answer.toJSONString();
    }
}
