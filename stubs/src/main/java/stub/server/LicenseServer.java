// Stand-in of the invoice cloud's licence and message-quota service: always refuses (no licence, 0 messages left).
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class LicenseServer {

    private LicenseServer() {
    }

    public static void register() {
        OutsideServer.route("/license/msgquota", req -> quota(JSON.parseObject(req.body)));
    }

    private static String quota(JSONObject request) {
        JSONObject data = new JSONObject(true);
        data.put("taxNo", request.getString("taxNo"));
        data.put("product", request.getString("product"));
        data.put("licensed", false);
        data.put("remain", 0);
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        answer.put("description", "未购买许可，剩余0条");
        answer.put("data", data);
        return answer.toJSONString();
    }
}
