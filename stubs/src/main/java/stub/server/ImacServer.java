// Stand-in of the imac moving-cloud service (imacWebService): answers createWeChatUrl with a WeChat link built from the bill it was sent.
package stub.server;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class ImacServer {

    private ImacServer() {
    }

    public static void register() {
        OutsideServer.route("/kapi/app/imasm/imacWebService", req -> answer(JSON.parseObject(req.body)));
    }

    private static String answer(JSONObject request) {
        if (!"createWeChatUrl".equals(request.getString("msgType"))) {
            return error("unknown msgType: " + request.getString("msgType"));
        }
        JSONArray reqData = request.getJSONArray("reqData");
        if (reqData == null || reqData.isEmpty()) {
            return error("reqData is empty");
        }
        JSONObject bill = reqData.getJSONObject(0);
        String qrKey = bill.getString("qrKey");
        String billNo = bill.getString("billNo");
        if (!md5(qrKey + billNo).equals(bill.getString("md5"))) {
            return error("md5 check failed for bill " + billNo);
        }
        BigDecimal amount = bill.getBigDecimal("billTotalAmount");
        String link = OutsideServer.url() + "/imac/wechat/" + bill.getString("billSource") + "?qrKey=" + qrKey
                + "&billNo=" + billNo + "&amount=" + (amount == null ? "" : amount.toPlainString()) + "&sign=" + bill.getString("md5");
        JSONObject respData = new JSONObject(true);
        respData.put("url_link", link);
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "0000");
        answer.put("errorMsg", "");
        answer.put("respData", respData.toJSONString());
        return answer.toJSONString();
    }

    private static String error(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", "9999");
        answer.put("errorMsg", message);
        return answer.toJSONString();
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
