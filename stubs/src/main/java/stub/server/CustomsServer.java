// Stand-in of the customs declaration source (许诺, from the China e-port): answers the export declarations an enterprise filed in a date range, computed from its tax number and each declaration day.
package stub.server;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class CustomsServer {

    private CustomsServer() {
    }

    public static void register() {
        OutsideServer.route("/customs/declarations", req -> declarations(JSON.parseObject(req.body)).toJSONString());
    }

    /**
     * The enterprise declares every 7th day of the range from its start; a declaration is cleared (结关, status "1",
     * with its export date the day after) 3 days after it was declared. Filters: clearance status, declaration number.
     */
    private static JSONObject declarations(JSONObject request) {
        String taxNo = request.getString("taxNo");
        JSONObject answer = new JSONObject(true);
        if (taxNo == null || taxNo.length() < 9 || request.getString("startDate") == null || request.getString("endDate") == null) {
            return answer.fluentPut("errcode", "1001").fluentPut("description", "税号和申报日期起止不能为空");
        }
        LocalDate end = LocalDate.parse(request.getString("endDate"));
        String status = request.getString("completeStatus");
        String entryId = request.getString("entryId");
        JSONArray data = new JSONArray();
        for (LocalDate day = LocalDate.parse(request.getString("startDate")); !day.isAfter(end); day = day.plusDays(7)) {
            JSONObject declaration = declaration(taxNo, day);
            if ((status == null || status.isEmpty() || status.equals(declaration.getString("completestatus")))
                    && (entryId == null || entryId.isEmpty() || entryId.equals(declaration.getString("entryid")))) {
                data.add(declaration);
            }
        }
        return answer.fluentPut("errcode", "0000").fluentPut("description", "").fluentPut("data", data);
    }

    /** CIF to the USA in USD: freight a total of 100 USD, insurance 0.3 %; two goods whose quantities grow with the day of month. */
    private static JSONObject declaration(String taxNo, LocalDate day) {
        String date = day.format(DateTimeFormatter.BASIC_ISO_DATE);
        boolean cleared = !day.plusDays(3).isAfter(LocalDate.now());
        int n = day.getDayOfMonth();
        JSONArray items = new JSONArray();
        items.add(item("棉制针织T恤", "100%棉|男式", "件", n * 10, "0.2", "12.50"));
        items.add(item("运动鞋", "橡胶底|成人", "双", n + 5, "0.8", "30.00"));
        return new JSONObject(true).fluentPut("billno", "I" + date + taxNo.substring(taxNo.length() - 9))
                .fluentPut("entryid", "5300" + date + taxNo.substring(taxNo.length() - 6))
                .fluentPut("ddate", day.toString()).fluentPut("iedate", cleared ? day.plusDays(1).toString() : null)
                .fluentPut("completestatus", cleared ? "1" : "0")
                .fluentPut("ownerscc", taxNo).fluentPut("cnsntradescc", taxNo).fluentPut("consigneeename", "PACIFIC TRADING INC")
                .fluentPut("ieportname", "深圳湾").fluentPut("despportcodename", "深圳").fluentPut("distinateportname", "洛杉矶")
                .fluentPut("custradecountryname", "美国").fluentPut("contractno", "HT" + date).fluentPut("wraptypename", "纸箱")
                .fluentPut("packno", n).fluentPut("supvmodecddename", "一般贸易").fluentPut("transmodename", "CIF")
                .fluentPut("tradecurr", "USD").fluentPut("feecurr", "USD").fluentPut("feeMark", "3").fluentPut("feerate", new BigDecimal("100.00"))
                .fluentPut("insurcurr", "USD").fluentPut("insurMark", "1").fluentPut("insurrate", new BigDecimal("0.30"))
                .fluentPut("items", items);
    }

    private static JSONObject item(String name, String model, String unit, int qty, String kgPerUnit, String price) {
        BigDecimal quantity = new BigDecimal(qty);
        return new JSONObject(true).fluentPut("gname", name).fluentPut("gmodel", model)
                .fluentPut("gqty", quantity).fluentPut("gunitname", unit).fluentPut("qty1", quantity).fluentPut("unit1name", unit)
                .fluentPut("qty2", quantity.multiply(new BigDecimal(kgPerUnit))).fluentPut("unit2name", "千克")
                .fluentPut("declprice", new BigDecimal(price)).fluentPut("decltotal", quantity.multiply(new BigDecimal(price)));
    }
}
