// Stand-in of the invoice cloud's invoice-receive service (keeps the invoices the tax-control cloud sends, counts the messages per invoice, answers queries of a seller's invoices) and of the mobile cloud's card wallet that takes invoices issued by QR code.
package stub.server;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class InvoiceCloudServer {

    /** Invoice code + number -> how many messages came for it. */
    private static final Map<String, Integer> TIMES = new ConcurrentHashMap<>();
    /** Invoice code + number -> the invoice as last received, in order of arrival. */
    private static final Map<String, JSONObject> INVOICES = Collections.synchronizedMap(new LinkedHashMap<>());

    private InvoiceCloudServer() {
    }

    public static void register() {
        OutsideServer.route("/kapi/app/imc/invoiceReceive", req -> answer(JSON.parseObject(req.body)));
        OutsideServer.route("/kapi/app/imc/mcloud/invoice", req -> mcloud(JSON.parseObject(req.body)));
        OutsideServer.route("/kapi/app/imc/invoiceQuery", req -> query(JSON.parseObject(req.body)));
        INVOICES.clear();
        TIMES.clear();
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
            INVOICES.put(key, invoice);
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

    /** A seller's invoices kept by the cloud, issued from startDate to endDate (yyyy-MM-dd, whole days), a page of pageSize. */
    private static String query(JSONObject request) {
        JSONArray found = new JSONArray();
        synchronized (INVOICES) {
            for (JSONObject invoice : INVOICES.values()) {
                String day = String.valueOf(invoice.getString("issuetime")).substring(0, 10);
                if (String.valueOf(request.getString("taxNo")).equals(invoice.getString("salertaxno"))
                        && day.compareTo(request.getString("startDate")) >= 0 && day.compareTo(request.getString("endDate")) <= 0) {
                    found.add(invoice);
                }
            }
        }
        int size = request.getIntValue("pageSize");
        int from = Math.min(found.size(), (Math.max(1, request.getIntValue("pageNo")) - 1) * size);
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        answer.put("description", "");
        answer.put("totalElement", found.size());
        answer.put("data", new JSONArray(found.subList(from, Math.min(found.size(), from + size))));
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
