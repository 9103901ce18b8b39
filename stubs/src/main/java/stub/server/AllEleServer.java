// Stand-in of the all-electronic (数电) invoice service's query and account interfaces: answers login status, invoice page queries, issuing outcomes, motor vehicle information, red-letter pre-checks, credit quota, paper-invoice voiding, invoice file addresses and red confirm bills (apply, query, detail, confirm, revoke) from the invoices kept by the tax invoice service stand-in (TaxInvoiceServer, all-electronic channel).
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
                    return pageQuery(request, false);
                case "/alle/invoice/pageQueryFullInvoiceBody":
                    return pageQuery(request, true);
                case "/alle/red/queryInvoiceRedPre":
                    return redPre(request);
                case "/alle/invoice/updateInvoiceStatus":
                    return updateStatus(request);
                case "/alle/vehicle/queryMotorVehicleInfo":
                    return vehicleInfo(request);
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
                case "/alle/invoice/downloadFile":
                    return downloadFile(request);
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
     * A page of a seller's invoices, in the service's field names. The full query (pageQueryFullInvoiceBody) takes its
     * conditions in searchOpt and gives the invoice kind's code; the body query (account check) takes them at the top
     * (startDate, endDate, page), has only the invoices issued on the all-electronic channel and gives the kind as 27
     * (special) or 26 (normal).
     */
    private static String pageQuery(JSONObject request, boolean full) {
        JSONObject opt = full ? (request.getJSONObject("searchOpt") == null ? new JSONObject() : request.getJSONObject("searchOpt")) : request;
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        if (full) {
            query.put("invoicetype", opt.getString("invoiceType"));
        }
        query.put("startDate", opt.get(full ? "startTime" : "startDate"));
        query.put("endDate", opt.get(full ? "endTime" : "endDate"));
        JSONObject found = taxInvoice("getInvoice", query);
        if (!"0000".equals(found.getString("errorCode"))) {
            return result(found.getString("errorCode"), found.getString("errorMsg"), null).toJSONString();
        }
        JSONArray all = JSON.parseArray(found.getString("respData"));
        if (!full) {
            // the body query asks for one kind (27 special, 26 normal) and may name the buyer and amounts
            String kind = request.getString("invoiceType");
            all.removeIf(invoice -> !"allele".equals(((JSONObject) invoice).getString("channel"))
                    || kind != null && !kind.equals("08xdp".equals(((JSONObject) invoice).getString("invoicetype")) ? "27" : "26")
                    || !asked(opt, (JSONObject) invoice));
        }
        int page = Math.max(1, opt.getIntValue(full ? "pageNo" : "page"));
        JSONArray data = new JSONArray();
        for (Object invoice : all.subList(Math.min(all.size(), (page - 1) * PAGE_SIZE), Math.min(all.size(), page * PAGE_SIZE))) {
            data.add(toService((JSONObject) invoice, full));
        }
        JSONObject answer = result("0000", "", data);
        answer.put("totalElement", all.size());
        return answer.toJSONString();
    }

    /** The body query's buyer and amounts, where given (not zero), are the invoice's. */
    private static boolean asked(JSONObject opt, JSONObject invoice) {
        BigDecimal amount = nz(invoice.getBigDecimal("invoiceamount"));
        BigDecimal tax = nz(invoice.getBigDecimal("totaltax"));
        return (isBlank(opt.getString("buyerTaxNo")) || opt.getString("buyerTaxNo").equals(invoice.getString("buyertaxno")))
                && same(opt.getBigDecimal("invoiceAmount"), amount) && same(opt.getBigDecimal("totalTaxAmount"), tax)
                && same(opt.getBigDecimal("totalAmount"), amount.add(tax));
    }

    private static boolean same(BigDecimal asked, BigDecimal kept) {
        return asked == null || asked.signum() == 0 || asked.compareTo(kept) == 0;
    }

    /**
     * A motor vehicle by its chassis number (车辆识别代号), from the vehicle invoices the taxpayer issued for it; its uuid
     * is derived from the chassis number.
     */
    private static String vehicleInfo(JSONObject request) {
        String chassisNo = request.getString("chassisNo");
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("taxNo"));
        JSONArray kept = JSON.parseArray(taxInvoice("getInvoice", query).getString("respData"));
        for (int i = 0; kept != null && i < kept.size(); i++) {
            JSONObject invoice = kept.getJSONObject(i);
            if (!isBlank(chassisNo) && chassisNo.equals(invoice.getString("vehicleidcode"))) {
                JSONObject data = new JSONObject(true);
                String[][] fields = {{"model", "brandmodel"}, {"origin", "producingarea"}, {"complianceNo", "certificatenum"},
                    {"importNo", "importcertificate"}, {"engineNo", "enginenum"}, {"chassisNo", "vehicleidcode"}, {"vehicleWeight", "totalton"},
                    {"vehicleCapacity", "limitepeople"}, {"taxationVoucher", "overtaxcode"}, {"vehicleType", "vehicletype"},
                    {"manufacturer", "producingname"}, {"businessNo", "commodityinspectionnum"}};
                for (String[] field : fields) {
                    data.put(field[0], invoice.getString(field[1]));
                }
                data.put("vehicleUuid", String.format("VU%016d", Math.abs((long) chassisNo.hashCode()) * 7919L));
                return result("0000", "", data).toJSONString();
            }
        }
        return result("9999", "未查询到车辆识别代号" + chassisNo + "的车辆信息", null).toJSONString();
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

    private static JSONObject toService(JSONObject invoice, boolean full) {
        JSONObject one = new JSONObject(true);
        one.put("invoiceCode", invoice.getString("invoicecode"));
        one.put("invoiceNo", invoice.getString("invoiceno"));
        one.put("invoiceDate", invoice.getString("issuetime"));
        // the service's status codes: 01 normal, 02 voided, 03 red-lettered in full, 04 in part
        String status = invoice.getString("invoicestatus");
        one.put("invoiceStatus", "6".equals(status) ? "02" : "3".equals(status) ? "03" : "2".equals(status) ? "04" : "01");
        one.put("invoiceType", full ? invoice.getString("invoicetype") : "08xdp".equals(invoice.getString("invoicetype")) ? "27" : "26");
        one.put("buyerName", invoice.getString("buyername"));
        one.put("buyerTaxNo", invoice.getString("buyertaxno"));
        one.put("salerName", invoice.getString("salername"));
        one.put("salerTaxNo", invoice.getString("salertaxno"));
        one.put("sellerTaxNo", invoice.getString("salertaxno"));
        one.put("invoiceAmount", invoice.getBigDecimal("invoiceamount"));
        one.put("totalTaxAmount", invoice.getBigDecimal("totaltax"));
        one.put("totalAmount", nz(invoice.getBigDecimal("invoiceamount")).add(nz(invoice.getBigDecimal("totaltax"))));
        one.put("remark", invoice.getString("invoiceremark"));
        if (full) {
            // the kept lines under the service's names (the kept item's field is the name in lower case)
            JSONArray items = new JSONArray();
            JSONArray lines = invoice.getJSONArray("items");
            for (int i = 0; lines != null && i < lines.size(); i++) {
                JSONObject line = lines.getJSONObject(i);
                JSONObject item = new JSONObject(true);
                item.put("rowType", line.getString("rowtype"));
                for (String[] field : ITEM_FIELDS) {
                    item.put(field[1], line.get(field[1].toLowerCase()));
                }
                items.add(item);
            }
            one.put("items", items);
        }
        return one;
    }

    /**
     * What of a blue invoice can still be written off in red, and its use statuses: a voided or fully red-lettered one is
     * refused; the stand-in keeps no buyer's deduction or accounting, so any other is unused 03, not booked 00.
     */
    private static String redPre(JSONObject request) {
        JSONObject query = new JSONObject(true);
        query.put("salertaxno", request.getString("salerTaxNo"));
        query.put("invoicecode", request.getString("originalInvoiceCode"));
        query.put("invoiceno", request.getString("originalInvoiceNo"));
        JSONObject found = taxInvoice("getInvoice", query);
        JSONArray invoices = JSON.parseArray(found.getString("respData"));
        if (invoices == null || invoices.isEmpty()) {
            return result("9999", "蓝字发票不存在", null).toJSONString();
        }
        JSONObject blue = invoices.getJSONObject(0);
        if (TaxInvoiceServer.unusable(blue) != null) {
            return result("9999", TaxInvoiceServer.unusable(blue), null).toJSONString();
        }
        JSONObject data = new JSONObject(true);
        data.put("invoiceNo", blue.getString("invoiceno"));
        data.put("invoiceStatus", blue.getString("invoicestatus"));
        data.put("remainAmount", blue.getBigDecimal("remainamount"));
        data.put("valueAddedTaxUses", "03");
        data.put("creditingStatus", "00");
        data.put("exciseTaxPurposes", "00");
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
            if (!"allele".equals(invoices.getJSONObject(i).getString("channel"))) {
                continue;
            }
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

    private static final String[][] ITEM_FIELDS = {{"xmmc", "goodsName"}, {"sphfwssflhbbm", "goodsCode"}, {"ggxh", "specification"}, {"dw", "unit"},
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

    /** The addresses of an issued invoice's files, by file type. */
    private static String downloadFile(JSONObject request) {
        JSONObject data = new JSONObject(true);
        JSONArray fileTypes = request.getJSONArray("fileTypes");
        for (int i = 0; fileTypes != null && i < fileTypes.size(); i++) {
            JSONObject query = new JSONObject(true);
            query.put("salertaxno", request.getString("taxNo"));
            query.put("invoiceno", request.getString("invoiceNo"));
            query.put("filetype", fileTypes.getString(i));
            JSONObject found = taxInvoice("getInvoiceFile", query);
            if (!"0000".equals(found.getString("errorCode"))) {
                return result(found.getString("errorCode"), found.getString("errorMsg"), null).toJSONString();
            }
            data.put(fileTypes.getString(i), JSON.parseObject(found.getString("respData")).getString("url"));
        }
        return result("0000", "", data).toJSONString();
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

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
