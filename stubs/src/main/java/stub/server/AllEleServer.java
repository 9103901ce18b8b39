// Stand-in of the all-electronic (数电) invoice service's query and account interfaces: answers login status, invoice page queries, issuing outcomes, red-letter pre-checks, credit quota and paper-invoice voiding from the invoices kept by the tax invoice service stand-in (TaxInvoiceServer, all-electronic channel).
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
                case "/alle/invoice/updateInvoiceStatus":
                    return updateStatus(request);
                case "/alle/quota/queryCreditQuota":
                    return creditQuota(request);
                case "/alle/invoice/paperInvoiceAbolish":
                    return abolish(request);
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

    /**
     * Invoice bodies of the taxpayer's all-electronic invoices: the options come in searchOpt (startTime, endTime,
     * pageNo) or on the request itself (startDate, endDate, page, buyerTaxNo, amounts); invoiceType a type code or the
     * invoice cloud's number (26 normal, 27 special).
     */
    private static String pageQuery(JSONObject request) {
        JSONObject opt = request.getJSONObject("searchOpt") == null ? request : request.getJSONObject("searchOpt");
        String type = opt.getString("invoiceType");
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        query.put("invoicetype", "26".equals(type) ? "10xdp" : "27".equals(type) ? "08xdp" : type);
        query.put("startDate", opt.containsKey("startTime") ? opt.get("startTime") : opt.get("startDate"));
        query.put("endDate", opt.containsKey("endTime") ? opt.get("endTime") : opt.get("endDate"));
        JSONObject found = taxInvoice("getInvoice", query);
        if (!"0000".equals(found.getString("errorCode"))) {
            return result(found.getString("errorCode"), found.getString("errorMsg"), null).toJSONString();
        }
        JSONArray all = new JSONArray();
        for (Object kept : JSON.parseArray(found.getString("respData"))) {
            JSONObject invoice = (JSONObject) kept;
            if (same(opt.getString("buyerTaxNo"), invoice.getString("buyertaxno")) && same(opt, "invoiceAmount", invoice, "invoiceamount")
                    && same(opt, "totalTaxAmount", invoice, "totaltax") && same(opt, "totalAmount", invoice, "totalamount")) {
                all.add(body(invoice));
            }
        }
        int page = Math.max(1, opt.containsKey("pageNo") ? opt.getIntValue("pageNo") : opt.getIntValue("page"));
        JSONArray data = new JSONArray(all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE)));
        JSONObject answer = result("0000", "", data);
        answer.put("totalElement", all.size());
        return answer.toJSONString();
    }

    private static boolean same(String asked, String kept) {
        return isBlank(asked) || asked.equals(kept);
    }

    /** An amount asked for (not zero) equals the kept one. */
    private static boolean same(JSONObject opt, String askedKey, JSONObject invoice, String keptKey) {
        BigDecimal asked = opt.getBigDecimal(askedKey);
        return asked == null || asked.signum() == 0 || asked.compareTo(invoice.getBigDecimal(keptKey)) == 0;
    }

    /** A kept invoice as the service's invoice body. */
    private static JSONObject body(JSONObject invoice) {
        JSONObject body = new JSONObject(true);
        body.put("invoiceCode", invoice.getString("invoicecode"));
        body.put("invoiceNo", invoice.getString("invoiceno"));
        body.put("invoiceType", "08xdp".equals(invoice.getString("invoicetype")) ? 27 : 26);
        body.put("invoiceDate", invoice.getString("issuetime"));
        body.put("invoiceStatus", invoice.getString("invoicestatus"));
        body.put("buyerName", invoice.getString("buyername"));
        body.put("buyerTaxNo", invoice.getString("buyertaxno"));
        body.put("salerName", invoice.getString("salername"));
        body.put("sellerTaxNo", invoice.getString("salertaxno"));
        body.put("invoiceAmount", invoice.getBigDecimal("invoiceamount"));
        body.put("totalTaxAmount", invoice.getBigDecimal("totaltax"));
        body.put("totalAmount", invoice.getBigDecimal("totalamount"));
        return body;
    }

    /**
     * The outcome of an issuing request whose answer was lost: status 1, issued as the given invoice (one of the
     * taxpayer's); 3, not issued (so no invoice may be kept under its serial number).
     */
    private static String updateStatus(JSONObject request) {
        String invoiceNo = request.getString("invoiceNo");
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        query.put("invoiceno", invoiceNo);
        JSONArray kept = JSON.parseArray(taxInvoice("getInvoice", query).getString("respData"));
        if (request.getIntValue("status") == 1) {
            if (isBlank(invoiceNo) || kept == null || kept.isEmpty()) {
                return result("9999", "发票" + invoiceNo + "不存在", null).toJSONString();
            }
        } else {
            for (int i = 0; kept != null && i < kept.size(); i++) {
                if (request.getString("serialNo") != null && request.getString("serialNo").equals(kept.getJSONObject(i).getString("orderno"))) {
                    return result("9999", "流水号" + request.getString("serialNo") + "已开具发票" + kept.getJSONObject(i).getString("invoiceno"), null).toJSONString();
                }
            }
        }
        return result("0000", "", null).toJSONString();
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
