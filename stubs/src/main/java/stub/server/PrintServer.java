// Stand-in of the local invoice print component (发票云打印组件) that overprints paper invoices and their goods lists: records each page it prints and answers from what it was sent and printed before.
package stub.server;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class PrintServer {

    /** fpdm|fphm|dylx -> pages printed. */
    private static final Map<String, Integer> PRINTED = new LinkedHashMap<>();

    private PrintServer() {
    }

    public static void register() {
        synchronized (PRINTED) {
            PRINTED.clear();
        }
        OutsideServer.route("/print", req -> {
            synchronized (PRINTED) {
                return print(JSON.parseObject(req.body));
            }
        });
    }

    /** czlx 1: dylx 1 the invoice, 2 its goods list (only for an invoice marked with a list, qdbz 1). */
    private static String print(JSONObject request) {
        JSONObject sjd = request.getJSONObject("sjd");
        if (!"1".equals(request.getString("czlx")) || sjd == null) {
            return result("9999", "不支持的操作类型：" + request.getString("czlx"));
        }
        String no = sjd.getString("fphm");
        JSONArray items = sjd.getJSONArray("items");
        if (no == null || no.isEmpty()) {
            return result("9999", "发票号码不能为空");
        }
        if (items == null || items.isEmpty()) {
            return result("9999", "发票" + no + "没有明细，不能打印");
        }
        boolean list = "2".equals(sjd.getString("dylx"));
        if (list && !"1".equals(sjd.getString("qdbz"))) {
            return result("9999", "发票" + no + "没有销货清单，不能打印清单");
        }
        int times = PRINTED.merge(sjd.getString("fpdm") + "|" + no + "|" + sjd.getString("dylx"), 1, Integer::sum);
        return result("0000", (list ? "清单" : "发票") + no + "第" + times + "次打印成功"
                + ("1".equals(sjd.getString("zfbz")) ? "（作废发票）" : ""));
    }

    private static String result(String errcode, String description) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", errcode);
        answer.put("description", description);
        return answer.toJSONString();
    }
}
