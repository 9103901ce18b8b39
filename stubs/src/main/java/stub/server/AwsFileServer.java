// Stand-in of the invoice cloud's file service (AWS): gives out access tokens for a client id and secret, keeps the files uploaded with a valid token, and answers a seller's invoice queries (with a valid token) from the invoices the cloud received.
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class AwsFileServer {

    private static final String PREFIX = "/aws";
    /** token -> client id. */
    private static final Map<String, String> TOKENS = new LinkedHashMap<>();
    /** file url path -> uploaded body. */
    private static final Map<String, String> FILES = new LinkedHashMap<>();

    private AwsFileServer() {
    }

    public static void register() {
        synchronized (TOKENS) {
            TOKENS.clear();
            FILES.clear();
        }
        OutsideServer.route(PREFIX + "/base/oauth/token", req -> {
            synchronized (TOKENS) {
                return token(JSON.parseObject(req.body));
            }
        });
        OutsideServer.route(PREFIX + "/doc/api/file/upload", req -> {
            synchronized (TOKENS) {
                return upload(req.query, req.body);
            }
        });
        OutsideServer.route(PREFIX + "/sales/invoice/query", req -> {
            synchronized (TOKENS) {
                if (!TOKENS.containsKey(tokenOf(req.query))) {
                    return result("1002", "access_token无效", null);
                }
            }
            return OutsideServer.call("/kapi/app/imc/invoiceQuery", req.body);
        });
    }

    private static String token(JSONObject request) {
        String clientId = request.getString("client_id");
        // Any non-empty secret is accepted for any client id, whereas the real token service
        // checks the secret against the client.
        if (clientId == null || clientId.isEmpty() || request.getString("client_secret") == null
                || request.getString("client_secret").isEmpty()) {
            return result("1001", "client_id和client_secret不能为空", null);
        }
        String token = "token-" + (TOKENS.size() + 1);
        TOKENS.put(token, clientId);
        JSONObject data = new JSONObject(true);
        data.put("access_token", token);
        // The seconds given here are never enforced: a token stays valid until register runs
        // again, unlike a real OAuth token, which stops working once it expires.
        data.put("expires_in", 7200);
        return result("0000", "", data);
    }

    private static String tokenOf(String query) {
        for (String pair : (query == null ? "" : query).split("&")) {
            if (pair.startsWith("access_token=")) {
                return pair.substring("access_token=".length());
            }
        }
        return "";
    }

    private static String upload(String query, String body) {
        if (!TOKENS.containsKey(tokenOf(query))) {
            return result("1002", "access_token无效", null);
        }
        String path = PREFIX + "/doc/file/" + (FILES.size() + 1);
        FILES.put(path, body);
        JSONObject data = new JSONObject(true);
        data.put("originalUrl", OutsideServer.url() + path);
        data.put("size", body.length());
        return result("0000", "", data);
    }

    private static String result(String errcode, String description, JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", errcode);
        answer.put("description", description);
        if (data != null) {
            answer.put("data", data);
        }
        return answer.toJSONString();
    }
}
