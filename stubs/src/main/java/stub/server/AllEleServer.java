// Stand-in of the all-electronic (数电) invoice service's query and account interfaces: answers login status, invoice page queries, red-letter pre-checks, credit quota, paper-invoice voiding and red confirm bills (apply, query, detail, confirm, revoke) from the invoices kept by the tax invoice service stand-in (TaxInvoiceServer, all-electronic channel).
package stub.server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class AllEleServer {

    private static final String PREFIX = "/allele";
    private static final int PAGE_SIZE = 50;
    /** Credit quota the tax authority grants a taxpayer for a month. */
    private static final BigDecimal MONTH_CREDIT = new BigDecimal("10000000.00");

    private AllEleServer() {
    }

    public static void register() {
        OutsideServer.route(PREFIX + "/", req -> {
            JSONObject request = JSON.parseObject(req.body);
            switch (req.path.substring(PREFIX.length())) {
                case "/alle/login/status":
                    return loginStatus(request);
                case "/alle/invoice/pageQueryInvoiceBody":
                case "/alle/invoice/pageQueryFullInvoiceBody":
                    return pageQuery(request);
                case "/alle/red/queryInvoiceRedPre":
                    return redPre(request);
                case "/alle/quota/queryCreditQuota":
                    return creditQuota(request);
                case "/alle/invoice/paperInvoiceAbolish":
                    return abolish(request);
                case "/alle/redconfirm/apply":
                    return redConfirmApply(request);
                case "/alle/redconfirm/query":
                    return redConfirmQuery(request);
                case "/alle/redconfirm/queryDetail":
                    return redConfirm("redConfirmDetail", "hzqrdbh", request);
                case "/alle/redconfirm/confirm":
                    return redConfirm("redConfirmConfirm", "hzfpxxqrdbh", request);
                case "/alle/redconfirm/revoke":
                    return redConfirm("redConfirmRevoke", "hzfpxxqrdbh", request);
                default:
                    return result("9999", "接口未开放：" + req.path, null).toJSONString();
            }
        });
    }

    /** The stand-in keeps no interactive (scan-code) login: the account of a taxpayer counts as logged in. */
    private static String loginStatus(JSONObject request) {
        if (isBlank(request.getString("taxNo"))) {
            return result("9999", "税号不能为空", null).toJSONString();
        }
        JSONObject data = new JSONObject(true);
        data.put("taxNo", request.getString("taxNo"));
        data.put("account", request.getString("account"));
        data.put("needLogin", false);
        return result("0000", "", data).toJSONString();
    }

    private static String pageQuery(JSONObject request) {
        JSONObject opt = request.getJSONObject("searchOpt") == null ? new JSONObject() : request.getJSONObject("searchOpt");
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        query.put("invoicetype", opt.getString("invoiceType"));
        query.put("startDate", opt.get("startTime"));
        query.put("endDate", opt.get("endTime"));
        JSONObject found = taxInvoice("getInvoice", query);
        if (!"0000".equals(found.getString("errorCode"))) {
            return result(found.getString("errorCode"), found.getString("errorMsg"), null).toJSONString();
        }
        JSONArray all = JSON.parseArray(found.getString("respData"));
        int page = Math.max(1, opt.getIntValue("pageNo"));
        JSONArray data = new JSONArray(all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE)));
        JSONObject answer = result("0000", "", data);
        answer.put("totalElement", all.size());
        return answer.toJSONString();
    }

    /** What of a blue invoice can still be written off in red. */
    private static String redPre(JSONObject request) {
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        query.put("invoicecode", request.getString("invoiceCode"));
        query.put("invoiceno", request.getString("invoiceNo"));
        JSONObject found = taxInvoice("getInvoice", query);
        JSONArray invoices = JSON.parseArray(found.getString("respData"));
        if (invoices == null || invoices.isEmpty()) {
            return result("9999", "蓝字发票不存在", null).toJSONString();
        }
        JSONObject blue = invoices.getJSONObject(0);
        JSONObject data = new JSONObject(true);
        data.put("invoiceNo", blue.getString("invoiceno"));
        data.put("invoiceStatus", blue.getString("invoicestatus"));
        data.put("remainAmount", blue.getBigDecimal("remainamount"));
        return result("0000", "", data).toJSONString();
    }

    /** The month's credit less what the taxpayer's issued all-electronic invoices of the month used. */
    private static String creditQuota(JSONObject request) {
        String month = new SimpleDateFormat("yyyy-MM").format(new Date());
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        query.put("startDate", month + "-01");
        JSONObject found = taxInvoice("getInvoice", query);
        BigDecimal used = BigDecimal.ZERO;
        JSONArray invoices = JSON.parseArray(found.getString("respData"));
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            BigDecimal amount = invoices.getJSONObject(i).getBigDecimal("invoiceamount");
            used = used.add(amount == null ? BigDecimal.ZERO : amount);
        }
        JSONObject data = new JSONObject(true);
        data.put("taxNo", request.getString("taxNo"));
        data.put("totalQuota", MONTH_CREDIT);
        data.put("usedQuota", used);
        data.put("remainQuota", MONTH_CREDIT.subtract(used));
        return result("0000", "", data).toJSONString();
    }

    private static String abolish(JSONObject request) {
        JSONObject data = new JSONObject(true);
        data.put("salertaxno", request.getString("taxNo"));
        data.put("invoicecode", request.getString("invoiceCode"));
        data.put("invoiceno", request.getString("invoiceNo"));
        data.put("abolisher", request.getString("account"));
        JSONObject answer = taxInvoice("invoiceAbolish", data);
        if (!"0000".equals(answer.getString("errorCode"))) {
            return result(answer.getString("errorCode"), answer.getString("errorMsg"), null).toJSONString();
        }
        return result("0000", "", JSON.parseObject(answer.getString("respData"))).toJSONString();
    }

    /** A red confirm bill applied for: the request's fields under the names the tax invoice service keeps them (乐企 names). */
    private static String redConfirmApply(JSONObject request) {
        String entering = "0".equals(request.getString("enterIdentity")) ? request.getString("salerTaxNo") : request.getString("buyerTaxNo");
        if (!request.getString("taxNo").equals(entering)) {
            return result("9999", "录入方税号与申请税号不一致", null).toJSONString();
        }
        JSONObject apply = new JSONObject(true);
        String[][] head = {{"xsfnsrsbh", "salerTaxNo"}, {"xsfmc", "salerName"}, {"gmfnsrsbh", "buyerTaxNo"}, {"gmfmc", "buyerName"},
            {"lzfpdm", "originalInvoiceCode"}, {"lzfphm", "originalInvoiceNo"}, {"hzcxje", "invoiceAmount"}, {"hzcxse", "totalTax"},
            {"chyydm", "redReason"}, {"lrfsf", "enterIdentity"}};
        for (String[] field : head) {
            apply.put(field[0], request.get(field[1]));
        }
        JSONArray items = new JSONArray();
        JSONArray lines = request.getJSONArray("items");
        for (int i = 0; lines != null && i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            JSONObject mx = new JSONObject(true);
            mx.put("lzmxxh", line.getInteger("originalSeq") == null ? i + 1 : line.getInteger("originalSeq"));
            for (String[] field : ITEM_FIELDS) {
                mx.put(field[0], line.get(field[1]));
            }
            items.add(mx);
        }
        apply.put("hzqrxxmxList", items);
        JSONObject answer = taxInvoice("redConfirmApply", apply);
        if (!"0000".equals(answer.getString("errorCode"))) {
            return result(answer.getString("errorCode"), answer.getString("errorMsg"), null).toJSONString();
        }
        return result("0000", "", toAllEle(JSON.parseObject(answer.getString("respData")))).toJSONString();
    }

    private static String redConfirmQuery(JSONObject request) {
        request.put("nsrsbh", request.getString("taxNo"));
        JSONObject answer = taxInvoice("redConfirmQuery", request);
        if (!"0000".equals(answer.getString("errorCode"))) {
            return result(answer.getString("errorCode"), answer.getString("errorMsg"), null).toJSONString();
        }
        JSONObject page = JSON.parseObject(answer.getString("respData"));
        JSONArray data = new JSONArray();
        for (Object bill : page.getJSONArray("list")) {
            data.add(toAllEle((JSONObject) bill));
        }
        JSONObject result = result("0000", "", data);
        result.put("totalElement", page.getIntValue("total"));
        return result.toJSONString();
    }

    /** Detail, confirm (confirmType Y agrees, N refuses) or revoke of one bill, by its number; the taxpayer asking is taxNo. */
    private static String redConfirm(String msgType, String numberKey, JSONObject request) {
        JSONObject data = new JSONObject(true);
        data.put(numberKey, request.getString("redConfirmBillNo"));
        data.put("nsrsbh", request.getString("taxNo"));
        data.put("qrlx", request.getString("confirmType"));
        JSONObject answer = taxInvoice(msgType, data);
        if (!"0000".equals(answer.getString("errorCode"))) {
            return result(answer.getString("errorCode"), answer.getString("errorMsg"), null).toJSONString();
        }
        return result("0000", "", toAllEle(JSON.parseObject(answer.getString("respData")))).toJSONString();
    }

    private static final String[][] ITEM_FIELDS = {{"xmmc", "goodsName"}, {"spfwjc", "goodsCode"}, {"ggxh", "specification"}, {"dw", "unit"},
        {"fpspsl", "num"}, {"fpspdj", "unitPrice"}, {"je", "amount"}, {"sl1", "taxRate"}, {"se", "tax"}};

    /** A kept red confirm bill under the all-electronic service's names. */
    private static JSONObject toAllEle(JSONObject bill) {
        JSONObject dto = new JSONObject(true);
        String[][] head = {{"govRedConfirmBillUuid", "uuid"}, {"redConfirmBillNo", "hzfpxxqrdbh"}, {"redConfirmBillStatus", "hzqrxxztDm"},
            {"enterIdentity", "lrfsf"}, {"salerTaxNo", "xsfnsrsbh"}, {"salerName", "xsfmc"}, {"buyerTaxNo", "gmfnsrsbh"}, {"buyerName", "gmfmc"},
            {"originalInvoiceCode", "lzfpdm"}, {"originalInvoiceNo", "lzfphm"}, {"redReason", "chyydm"}, {"amount", "hzcxje"},
            {"tax", "hzcxse"}, {"enterDate", "lrrq"}, {"redConfirmEnterDate", "lrrq"}};
        for (String[] field : head) {
            dto.put(field[0], bill.get(field[1]));
        }
        JSONArray items = new JSONArray();
        JSONArray mxs = bill.getJSONArray("hzqrxxmxList");
        for (int i = 0; mxs != null && i < mxs.size(); i++) {
            JSONObject mx = mxs.getJSONObject(i);
            JSONObject item = new JSONObject(true);
            item.put("originalSeq", mx.get("lzmxxh"));
            for (String[] field : ITEM_FIELDS) {
                item.put(field[1], mx.get(field[0]));
            }
            items.add(item);
        }
        dto.put("items", items);
        return dto;
    }

    private static JSONObject taxInvoice(String msgType, JSONObject reqData) {
        JSONObject request = new JSONObject(true);
        request.put("msgType", msgType);
        request.put("reqData", reqData);
        return JSON.parseObject(OutsideServer.call("/taxinvoice/allele", request.toJSONString()));
    }

    private static JSONObject result(String errcode, String description, Object data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", errcode);
        answer.put("description", description);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
