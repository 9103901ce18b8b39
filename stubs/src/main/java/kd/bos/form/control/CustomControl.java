// Stand-in of the Kingdee platform (kd.bos): a custom (client-side) control; keeps the data last sent to it. Data with
// eventKey "crossHttp" ({data: {url, data}}) is a request its page script sends from the client machine.
package kd.bos.form.control;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.util.HttpClientUtils;

public class CustomControl extends Control {

    private Object data;
    private boolean sent;

    public void setData(Object data) {
        this.data = data;
        this.sent = false;
    }

    /**
     * Sends the pending crossHttp request (once) and returns the answer, {"errcode":"err"} when it cannot connect; null when none is pending.
     */
    public String sendCrossHttp() {
        if (sent || !(data instanceof Map) || !"crossHttp".equals(((Map<?, ?>) data).get("eventKey"))) {
            return null;
        }
        sent = true;
        JSONObject request = (JSONObject) JSON.toJSON(((Map<?, ?>) data).get("data"));
        try {
            return HttpClientUtils.postjson(request.getString("url"), null, JSON.toJSONString(request.get("data")), 10000, 60000);
        } catch (RuntimeException e) {
            JSONObject answer = new JSONObject();
            answer.put("errcode", "err");
            answer.put("description", e.getMessage());
            return answer.toJSONString();
        }
    }

    @Override
    public String state() {
        return data == null ? null : "data=" + data;
    }
}
