// Stand-in of the invoice cloud's message service (invoice delivery by mail and SMS): keeps the mails it was sent (also as store rows stub_mail: receivers, title, attachments' names); SMS always refused (no messages left).
package stub.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.DataStore;
import kd.bos.host.OutsideServer;

public final class MessageServer {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9_.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");

    /** The mails sent, in order. */
    private static final List<JSONObject> OUTBOX = new ArrayList<>();

    private MessageServer() {
    }

    public static void register() {
        synchronized (MessageServer.class) {
            OUTBOX.clear();
        }
        OutsideServer.route("/kapi/app/imc/message/email", req -> email(JSON.parseObject(req.body)));
        OutsideServer.route("/kapi/app/imc/message/sms", req -> sms(JSON.parseObject(req.body)));
    }

    private static synchronized String email(JSONObject request) {
        JSONArray receivers = request.getJSONArray("receivers");
        if (receivers == null || receivers.isEmpty()) {
            return answer("1001", "收件人为空", null);
        }
        for (Object receiver : receivers) {
            if (!EMAIL.matcher(String.valueOf(receiver)).matches()) {
                return answer("1001", "邮箱格式不正确：" + receiver, null);
            }
        }
        if (request.getString("title") == null || request.getString("title").isEmpty()) {
            return answer("1001", "邮件标题为空", null);
        }
        JSONObject sender = request.getJSONObject("sender");
        if (sender != null && (isBlank(sender.getString("account")) || isBlank(sender.getString("smtphost")))) {
            return answer("1001", "企业邮箱未配置发件账号或SMTP服务器", null);
        }
        OUTBOX.add(request);
        JSONObject kept = new JSONObject(true);
        kept.put("id", OUTBOX.size());
        kept.put("receivers", receivers.toJSONString());
        kept.put("title", request.getString("title"));
        JSONObject attachments = request.getJSONObject("attachments");
        kept.put("attachments", attachments == null ? "" : String.join(",", attachments.values().toArray(new String[0])));
        DataStore.save(DataStore.fromJson("stub_mail", kept));
        JSONObject respData = new JSONObject(true);
        respData.put("mailId", OUTBOX.size());
        respData.put("receivers", receivers);
        respData.put("sender", sender == null ? "invoice-cloud" : sender.getString("account"));
        return answer("0000", "", respData.toJSONString());
    }

    private static String sms(JSONObject request) {
        JSONArray phones = request.getJSONArray("phones");
        int count = phones == null ? 0 : phones.size();
        return answer("1002", String.format("税号%s的短信余量不足：本次需发送%d条，剩余0条", request.getString("salertaxno"), count), null);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String answer(String errorCode, String errorMsg, String respData) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", errorCode);
        answer.put("errorMsg", errorMsg);
        answer.put("respData", respData);
        return answer.toJSONString();
    }
}
