// Stand-in of the invoice-issuing services of the tax-control devices (host mode, BW server, LY server, component, virtual), the all-electronic channel and the 乐企 red confirm bills and monthly summaries: issues numbers in sequence, keeps issued, voided and red-letter invoices, red info sheets and red confirm bills, answers queries from them.
package stub.server;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.OutsideServer;

public final class TaxInvoiceServer {

    private static final String OK = "0000";
    private static final String FAIL = "9999";
    private static final BigDecimal ITEM_TAX_DIFF = new BigDecimal("0.06");
    private static final BigDecimal TOTAL_TAX_DIFF = new BigDecimal("1.27");
    private static final BigDecimal AMOUNT_DIFF = new BigDecimal("0.01");
    /**
     * The stock here is a fixed 1000 numbers for each taxpayer and invoice kind, unlike a real
     * tax-control device, whose stock is the invoices allocated to it.
     */
    private static final int ROLL_SIZE = 1000;

    /** taxNo|invoiceCode|invoiceNo -> invoice (the issuing request plus number, time and status). */
    private static final Map<String, JSONObject> INVOICES = new LinkedHashMap<>();
    /** taxNo|invoiceType -> last number given out. */
    private static final Map<String, Integer> SEQUENCES = new LinkedHashMap<>();
    /** red confirm bill number -> red confirm bill (乐企 field names). */
    private static final Map<String, JSONObject> RED_CONFIRMS = new LinkedHashMap<>();
    /** info code -> red info sheet. */
    private static final Map<String, JSONObject> RED_INFOS = new LinkedHashMap<>();
    private static int redInfoSeq;

    private TaxInvoiceServer() {
    }

    /** The one lock of the kept invoices, shared with the component stand-in that reads and voids them. */
    static Object lock() {
        return INVOICES;
    }

    public static void register() {
        synchronized (INVOICES) {
            INVOICES.clear();
            SEQUENCES.clear();
            RED_INFOS.clear();
            RED_CONFIRMS.clear();
            redInfoSeq = 0;
        }
        OutsideServer.route("/taxinvoice/", req -> {
            String channel = req.path.substring("/taxinvoice/".length());
            synchronized (INVOICES) {
                if (channel.startsWith("file/")) {
                    return file(channel.substring("file/".length()));
                }
                if ("ismcfile".equals(channel)) {
                    return ismcFile(JSON.parseObject(req.body));
                }
                return answer(channel, JSON.parseObject(req.body));
            }
        });
        OutsideServer.route("/lqpt/collect", req -> {
            synchronized (INVOICES) {
                return collect(JSON.parseObject(req.body));
            }
        });
    }

    /**
     * 乐企 collection interfaces (api_type): FPZTXXCX, the use statuses of an invoice the taxpayer (seller or buyer) holds.
     * A voided or fully red-lettered invoice has no use left (refused, see unusable); the stand-in keeps no buyer's deduction or
     * accounting, so any other invoice it knows (normal or partly red-lettered, fpzt its status) is unused (fpyt 0), not booked (rzzt 01).
     */
    private static String collect(JSONObject request) {
        JSONObject answer = new JSONObject(true);
        if (!"FPZTXXCX".equals(request.getString("api_type"))) {
            answer.put("errcode", FAIL);
            answer.put("description", "unknown api_type: " + request.getString("api_type"));
            return answer.toJSONString();
        }
        String taxNo = request.getString("nsrsbh");
        for (JSONObject invoice : INVOICES.values()) {
            if (request.getString("fphm").equals(invoice.getString("invoiceno")) && nullToEmpty(request.getString("fpdm")).equals(nullToEmpty(invoice.getString("invoicecode")))
                    && (taxNo.equals(invoice.getString("salertaxno")) || taxNo.equals(invoice.getString("buyertaxno")))) {
                String unusable = unusable(invoice);
                if (unusable != null) {
                    answer.put("errcode", FAIL);
                    answer.put("description", unusable);
                    return answer.toJSONString();
                }
                JSONObject data = new JSONObject(true);
                data.put("fpyt", "0");
                data.put("rzzt", "01");
                data.put("xfsyt", "");
                data.put("fpzt", invoice.getString("invoicestatus"));
                answer.put("errcode", OK);
                answer.put("description", "查询成功");
                answer.put("data", data);
                return answer.toJSONString();
            }
        }
        answer.put("errcode", FAIL);
        answer.put("description", "未查询到发票" + request.getString("fphm"));
        return answer.toJSONString();
    }

    /** Why a kept invoice can no longer be used (deducted, booked, written off in red): voided or red-lettered in full; else null. */
    static String unusable(JSONObject invoice) {
        String status = invoice.getString("invoicestatus");
        return "6".equals(status) ? "发票" + invoice.getString("invoiceno") + "已作废"
                : "3".equals(status) ? "发票" + invoice.getString("invoiceno") + "已全额红冲" : null;
    }

    private static String answer(String channel, JSONObject request) {
        JSONObject data = request.getJSONObject("reqData");
        if (data == null) {
            return fail("reqData is empty");
        }
        String msgType = request.getString("msgType");
        switch (msgType == null ? "" : msgType) {
            case "issueInvoice":
                return issue(channel, data);
            case "invoiceAbolish":
                return abolish(data);
            case "blankInvoiceAbolish":
                return blankAbolish(data);
            case "getInvoiceStock":
                return stock(channel, data);
            case "getInvoice":
                return query(channel, data);
            case "printInvoice":
                return print(data);
            case "getInvoiceFile":
                return fileUrl(data);
            case "invoicePush":
                return push(data);
            case "redInfoUpload":
                return redInfoUpload(data);
            case "redInfoDownload":
                return redInfoDownload(channel, data);
            case "redInfoRevoke":
                return redInfoRevoke(data);
            case "redConfirmApply":
                return redConfirmApply(data);
            case "redConfirmQuery":
                return redConfirmQuery(data);
            case "redConfirmDetail":
                return redConfirmDetail(data);
            case "redConfirmConfirm":
                return redConfirmConfirm(data);
            case "redConfirmRevoke":
                return redConfirmRevoke(data);
            case "summaryQuery":
                return summaryQuery(data);
            default:
                return fail("unknown msgType: " + msgType);
        }
    }

    private static String issue(String channel, JSONObject invoice) {
        String taxNo = invoice.getString("salertaxno");
        String invoiceType = invoice.getString("invoicetype");
        JSONArray items = invoice.getJSONArray("items");
        if (isBlank(taxNo) || isBlank(invoiceType)) {
            return fail("销方税号和发票种类不能为空");
        }
        if (items == null || items.isEmpty()) {
            return fail("发票明细不能为空");
        }
        String orderNo = invoice.getString("orderno");
        for (JSONObject kept : INVOICES.values()) {
            if (!isBlank(orderNo) && orderNo.equals(kept.getString("orderno")) && taxNo.equals(kept.getString("salertaxno"))) {
                return fail("流水号" + orderNo + "已开具发票");
            }
        }
        String check = checkAmounts(invoice, items);
        if (check != null) {
            return fail(check);
        }
        BigDecimal total = nz(invoice.getBigDecimal("invoiceamount")).add(nz(invoice.getBigDecimal("totaltax")));
        JSONObject blue = null;
        if (total.signum() < 0) {
            blue = INVOICES.get(key(taxNo, invoice.getString("originalinvoicecode"), invoice.getString("originalinvoiceno")));
            if (blue == null) {
                return fail("红字发票对应的蓝字发票不存在");
            }
            String status = blue.getString("invoicestatus");
            if (!"0".equals(status) && !"2".equals(status)) {
                return fail("蓝字发票已作废或已全额红冲，不能红冲");
            }
            if (total.negate().compareTo(blue.getBigDecimal("remainamount")) > 0) {
                return fail("红冲金额超过蓝字发票的可红冲金额" + blue.getBigDecimal("remainamount").toPlainString());
            }
            String infoCode = invoice.getString("infocode");
            JSONObject redConfirm = isBlank(infoCode) ? null : RED_CONFIRMS.get(infoCode);
            if (redConfirm != null) {
                String refused = redConfirmIssuable(redConfirm, taxNo, total);
                if (refused != null) {
                    return fail(refused);
                }
                redConfirm.put("used", true);
            } else if (!isBlank(infoCode)) {
                JSONObject redInfo = RED_INFOS.get(infoCode);
                if (redInfo == null || !"TZD0000".equals(redInfo.getString("status"))) {
                    return fail("红字信息表" + infoCode + "不存在或不可用");
                }
                if (redInfo.getBooleanValue("used")) {
                    return fail("红字信息表" + infoCode + "已使用");
                }
                redInfo.put("used", true);
            }
        }
        JSONObject roll = deviceRoll(channel, invoice);
        if (roll != null && roll.getIntValue("remainder") <= 0) {
            return fail("发票卷" + roll.getString("invoice_code") + "已用完");
        }
        boolean allEle = "allele".equals(channel) || "lqpt".equals(channel);
        // all-electronic numbers are unique over all taxpayers and kinds (乐企 issues all-electronic invoices too)
        String seqKey = allEle ? "allele" : taxNo + "|" + invoiceType;
        int no = roll != null ? 0 : SEQUENCES.merge(seqKey, 1, Integer::sum);
        String yy = new SimpleDateFormat("yy").format(new Date());
        String invoiceCode = roll != null ? roll.getString("invoice_code") : allEle ? "" : invoiceCode(taxNo, invoiceType, yy);
        String invoiceNo = roll != null ? ComponentServer.take(roll) : allEle ? yy + String.format("%018d", no) : String.format("%08d", no);
        String issueTime = now();
        JSONObject kept = new JSONObject(true);
        kept.putAll(invoice);
        kept.put("invoicecode", invoiceCode);
        kept.put("invoiceno", invoiceNo);
        kept.put("issuetime", issueTime);
        kept.put("invoicestatus", "0");
        kept.put("remainamount", total.abs());
        kept.put("channel", channel);
        kept.put("checkcode", String.format("%020d", Math.abs((long) (taxNo + invoiceNo).hashCode()) * 7919L % 100000000000000000L));
        INVOICES.put(key(taxNo, invoiceCode, invoiceNo), kept);
        if (roll != null) {
            ComponentServer.keep(invoice.getString("jqbh"), kept);
        }
        if (blue != null) {
            BigDecimal remain = blue.getBigDecimal("remainamount").add(total);
            blue.put("remainamount", remain);
            blue.put("invoicestatus", remain.signum() == 0 ? "3" : "2");
        }
        JSONObject resp = new JSONObject(true);
        resp.put("invoicecode", invoiceCode);
        resp.put("invoiceno", invoiceNo);
        resp.put("issuetime", issueTime);
        resp.put("checkcode", kept.getString("checkcode"));
        resp.put("jqbh", invoice.getString("jqbh"));
        resp.put("orderno", orderNo);
        return ok(resp.toJSONString());
    }

    /** Amounts: each line's tax within 0.06 of amount x rate (normal levy), the head equal to the lines' sums. */
    private static String checkAmounts(JSONObject invoice, JSONArray items) {
        BigDecimal sumAmount = BigDecimal.ZERO;
        BigDecimal sumTax = BigDecimal.ZERO;
        boolean normalLevy = isBlank(invoice.getString("taxedtype")) || "0".equals(invoice.getString("taxedtype"));
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            BigDecimal amount = nz(item.getBigDecimal("amount"));
            BigDecimal tax = nz(item.getBigDecimal("tax"));
            BigDecimal rate = nz(item.getBigDecimal("taxrate"));
            if (normalLevy && amount.multiply(rate).subtract(tax).abs().compareTo(ITEM_TAX_DIFF) > 0) {
                return "第" + (i + 1) + "行税额误差超过0.06";
            }
            sumAmount = sumAmount.add(amount);
            sumTax = sumTax.add(tax);
        }
        if (sumAmount.subtract(nz(invoice.getBigDecimal("invoiceamount"))).abs().compareTo(AMOUNT_DIFF) > 0) {
            return "明细金额合计与发票金额不一致";
        }
        if (sumTax.subtract(nz(invoice.getBigDecimal("totaltax"))).abs().compareTo(TOTAL_TAX_DIFF) > 0) {
            return "明细税额合计与发票税额不一致";
        }
        return null;
    }

    private static String abolish(JSONObject data) {
        JSONObject invoice = INVOICES.get(key(data.getString("salertaxno"), data.getString("invoicecode"), data.getString("invoiceno")));
        if (invoice == null) {
            return fail("发票不存在");
        }
        String refused = abolish(invoice, data.getString("abolisher"));
        return refused == null ? ok(invoice.toJSONString()) : fail(refused);
    }

    /** Voids a kept invoice of this month not voided or red-lettered; the refusal, or null once voided. */
    static String abolish(JSONObject invoice, String abolisher) {
        if ("6".equals(invoice.getString("invoicestatus"))) {
            return "发票已作废";
        }
        if (!"0".equals(invoice.getString("invoicestatus"))) {
            return "已红冲的发票不能作废";
        }
        if (!invoice.getString("issuetime").substring(0, 7).equals(now().substring(0, 7))) {
            return "跨月的发票不能作废";
        }
        invoice.put("invoicestatus", "6");
        invoice.put("abolishtime", now());
        invoice.put("abolisher", abolisher);
        return null;
    }

    /** The tax-control component's roll an invoice of the request is numbered from: component channel, a device and a kind it holds. */
    private static JSONObject deviceRoll(String channel, JSONObject request) {
        String kind = DEVICE_KIND.get(nullToEmpty(request.getString("invoicetype")));
        if (!"component".equals(channel) || isBlank(request.getString("jqbh")) || kind == null) {
            return null;
        }
        return ComponentServer.roll(request.getString("jqbh"), kind, request.getString("invoicecode"));
    }

    private static String blankAbolish(JSONObject data) {
        String taxNo = data.getString("salertaxno");
        String invoiceType = data.getString("invoicetype");
        if (isBlank(taxNo) || isBlank(invoiceType)) {
            return fail("销方税号和发票种类不能为空");
        }
        int no = SEQUENCES.merge(taxNo + "|" + invoiceType, 1, Integer::sum);
        if (no > ROLL_SIZE) {
            return fail("发票库存不足");
        }
        JSONObject blank = new JSONObject(true);
        blank.put("salertaxno", taxNo);
        blank.put("invoicetype", invoiceType);
        blank.put("invoicecode", invoiceCode(taxNo, invoiceType, new SimpleDateFormat("yy").format(new Date())));
        blank.put("invoiceno", String.format("%08d", no));
        blank.put("issuetime", now());
        blank.put("invoicestatus", "6");
        blank.put("blank", true);
        blank.put("remainamount", BigDecimal.ZERO);
        INVOICES.put(key(taxNo, blank.getString("invoicecode"), blank.getString("invoiceno")), blank);
        return ok(blank.toJSONString());
    }

    private static String stock(String channel, JSONObject data) {
        String taxNo = data.getString("salertaxno");
        String invoiceType = data.getString("invoicetype");
        if (isBlank(taxNo) || isBlank(invoiceType)) {
            return fail("销方税号和发票种类不能为空");
        }
        JSONObject roll = deviceRoll(channel, data);
        if (roll != null) {
            JSONObject resp = new JSONObject(true);
            resp.put("remainder", roll.getString("remainder"));
            resp.put("invoice_code", roll.getString("invoice_code"));
            resp.put("invoice_num", ComponentServer.nextNumber(roll));
            return ok(resp.toJSONString());
        }
        int used = SEQUENCES.getOrDefault(taxNo + "|" + invoiceType, 0);
        JSONObject resp = new JSONObject(true);
        resp.put("remainder", String.valueOf(ROLL_SIZE - used));
        resp.put("invoice_code", invoiceCode(taxNo, invoiceType, new SimpleDateFormat("yy").format(new Date())));
        resp.put("invoice_num", String.format("%08d", used + 1));
        return ok(resp.toJSONString());
    }

    private static String query(String channel, JSONObject data) {
        String taxNo = data.getString("salertaxno");
        String code = data.getString("invoicecode");
        String no = data.getString("invoiceno");
        JSONArray found = new JSONArray();
        for (JSONObject invoice : INVOICES.values()) {
            if (invoice.getBooleanValue("blank")) {
                continue;
            }
            if (!isBlank(taxNo) && !taxNo.equals(invoice.getString("salertaxno"))) {
                continue;
            }
            if (!isBlank(data.getString("jqbh")) && !isBlank(invoice.getString("jqbh")) && !data.getString("jqbh").equals(invoice.getString("jqbh"))) {
                continue;
            }
            if (!isBlank(no) && (!no.equals(invoice.getString("invoiceno")) || !isBlank(code) && !code.equals(invoice.getString("invoicecode")))) {
                continue;
            }
            if (!isBlank(data.getString("orderno")) && !data.getString("orderno").equals(invoice.getString("orderno"))) {
                continue;
            }
            if (!isBlank(data.getString("invoicetype")) && !typeMatches(data.getString("invoicetype"), invoice.getString("invoicetype"))) {
                continue;
            }
            String day = invoice.getString("issuetime").substring(0, 10);
            String start = dateOf(data.get("startDate") != null ? data.get("startDate") : data.get("issuetime"));
            String end = dateOf(data.get("endDate"));
            if (start != null && day.compareTo(start) < 0 || end != null && day.compareTo(end) > 0) {
                continue;
            }
            found.add("bwserver".equals(channel) ? toBw(invoice) : invoice);
        }
        return ok(found.toJSONString());
    }

    /** The device's own kind codes (航信 codes) of the invoice kinds it is sent; the all-electronic query's codes of its kinds. */
    static final Map<String, String> DEVICE_KIND = new LinkedHashMap<>();

    static {
        DEVICE_KIND.put("08xdp", "01");
        DEVICE_KIND.put("10xdp", "02");
        DEVICE_KIND.put("004", "0");
        DEVICE_KIND.put("007", "2");
        DEVICE_KIND.put("025", "41");
        DEVICE_KIND.put("026", "51");
        DEVICE_KIND.put("028", "61");
        DEVICE_KIND.put("005", "12");
    }

    private static boolean typeMatches(String asked, String kept) {
        return asked.equals(kept) || asked.equals(DEVICE_KIND.get(kept));
    }

    /** BW server's field names for an invoice. */
    static JSONObject toBw(JSONObject invoice) {
        JSONObject bw = new JSONObject(true);
        bw.put("fpdm", invoice.getString("invoicecode"));
        bw.put("fphm", invoice.getString("invoiceno"));
        bw.put("kprq", invoice.getString("issuetime"));
        bw.put("fpzl", invoice.getString("invoicetype"));
        bw.put("gmfmc", invoice.getString("buyername"));
        bw.put("gmfnsrsbh", invoice.getString("buyertaxno"));
        bw.put("gmfdzdh", invoice.getString("buyeraddr"));
        bw.put("gmfyhzh", invoice.getString("buyerbank"));
        bw.put("xsfmc", invoice.getString("salername"));
        bw.put("xsfnsrsbh", invoice.getString("salertaxno"));
        bw.put("xsfdzdh", invoice.getString("saleraddr"));
        bw.put("xsfyhzh", invoice.getString("salerbank"));
        bw.put("hjje", invoice.getBigDecimal("invoiceamount"));
        bw.put("hjse", invoice.getBigDecimal("totaltax"));
        bw.put("jshj", invoice.getBigDecimal("totalamount"));
        bw.put("bz", invoice.getString("invoiceremark"));
        bw.put("kpr", invoice.getString("drawer"));
        bw.put("fpzt", "6".equals(invoice.getString("invoicestatus")) ? "1" : "0");
        bw.put("jym", invoice.getString("checkcode"));
        JSONArray lines = new JSONArray();
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject line = new JSONObject(true);
            line.put("fphxz", item.getString("rowtype"));
            line.put("spmc", item.getString("goodsname"));
            line.put("spbm", item.getString("goodscode"));
            line.put("ggxh", item.getString("specification"));
            line.put("dw", item.getString("unit"));
            line.put("spsl", item.getBigDecimal("num"));
            line.put("dj", item.getBigDecimal("unitprice"));
            line.put("je", item.getBigDecimal("amount"));
            line.put("sl", item.getBigDecimal("taxrate"));
            line.put("se", item.getBigDecimal("tax"));
            lines.add(line);
        }
        bw.put("fyxm", lines);
        return bw;
    }

    /** The address of an issued invoice's layout file (pdf, ofd, xml). */
    private static String fileUrl(JSONObject data) {
        String taxNo = data.getString("salertaxno");
        JSONObject invoice = INVOICES.get(key(taxNo, data.getString("invoicecode"), data.getString("invoiceno")));
        if (invoice == null || invoice.getBooleanValue("blank")) {
            return fail("未查询到发票文件");
        }
        JSONObject resp = new JSONObject(true);
        resp.put("url", OutsideServer.url() + "/taxinvoice/file/" + taxNo + "/" + nullToEmpty(invoice.getString("invoicecode")) + "_"
                + invoice.getString("invoiceno") + "." + data.getString("filetype"));
        return ok(resp.toJSONString());
    }

    /** An invoice a tax-control component issued, reported to the cloud: kept (with its amount left to red-letter) unless known. */
    private static String push(JSONObject invoice) {
        if (isBlank(invoice.getString("invoiceno")) || isBlank(invoice.getString("salertaxno"))) {
            return fail("销方税号和发票号码不能为空");
        }
        invoice.putIfAbsent("remainamount", nz(invoice.getBigDecimal("invoiceamount")).add(nz(invoice.getBigDecimal("totaltax"))).abs());
        INVOICES.putIfAbsent(key(invoice.getString("salertaxno"), invoice.getString("invoicecode"), invoice.getString("invoiceno")), invoice);
        return ok("{}");
    }

    /** The file itself: a pdf shows the invoice's layout (see layout), other types give the invoice as JSON. */
    private static String file(String path) {
        String[] parts = path.split("/");
        if (parts.length != 2) {
            return fail("no such file: " + path);
        }
        String name = parts[1].contains(".") ? parts[1].substring(0, parts[1].lastIndexOf('.')) : parts[1];
        String[] codeNo = name.split("_", 2);
        JSONObject invoice = codeNo.length == 2 ? INVOICES.get(key(parts[0], codeNo[0], codeNo[1])) : null;
        return invoice == null ? fail("no such file: " + path) : parts[1].endsWith(".pdf") ? layout(invoice) : invoice.toJSONString();
    }

    /**
     * The invoice's layout as a one-page pdf: head, buyer, lines, totals and seller, written in the standard Chinese font
     * STSong-Light (UCS-2 text as hex), so the document holds only ASCII.
     */
    static String layout(JSONObject invoice) {
        List<String> lines = new ArrayList<>();
        lines.add("发票代码：" + nullToEmpty(invoice.getString("invoicecode")) + "  发票号码：" + invoice.getString("invoiceno"));
        lines.add("开票日期：" + invoice.getString("issuetime") + "  校验码：" + nullToEmpty(invoice.getString("checkcode")));
        lines.add("购买方：" + nullToEmpty(invoice.getString("buyername")) + "  纳税人识别号：" + nullToEmpty(invoice.getString("buyertaxno")));
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            lines.add(nullToEmpty(item.getString("goodsname")) + "  " + nullToEmpty(item.getString("unit")) + "  " + item.get("num") + "  "
                    + item.get("unitprice") + "  " + item.get("amount") + "  " + item.get("taxrate") + "  " + item.get("tax"));
        }
        lines.add("合计：" + invoice.get("invoiceamount") + "  " + invoice.get("totaltax") + "  价税合计："
                + nz(invoice.getBigDecimal("invoiceamount")).add(nz(invoice.getBigDecimal("totaltax"))).toPlainString());
        lines.add("销售方：" + nullToEmpty(invoice.getString("salername")) + "  纳税人识别号：" + invoice.getString("salertaxno"));
        lines.add("开票人：" + nullToEmpty(invoice.getString("drawer")) + "  状态：" + ("6".equals(invoice.getString("invoicestatus")) ? "作废" : "正常"));
        StringBuilder text = new StringBuilder("BT /F1 10 Tf 30 390 Td 16 TL");
        for (String line : lines) {
            text.append(" <");
            for (char c : line.toCharArray()) {
                text.append(String.format("%04X", (int) c));
            }
            text.append("> Tj T*");
        }
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 420] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [6 0 R] >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 2 >>"
                + " /FontDescriptor 7 0 R >>",
            "<< /Type /FontDescriptor /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880"
                + " /Descent -120 /CapHeight 880 /StemV 93 >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        return pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start)
                .append("\n%%EOF\n").toString();
    }

    /** The tax-control cloud's layout file (pdf) of an invoice by its order number (orderNos): {errcode, description, data: the file in base64}. */
    private static String ismcFile(JSONObject request) {
        JSONArray orderNos = request.getJSONArray("orderNos");
        JSONObject answer = new JSONObject(true);
        for (JSONObject invoice : INVOICES.values()) {
            if (orderNos != null && !orderNos.isEmpty() && orderNos.getString(0).equals(invoice.getString("orderno"))) {
                answer.put("errcode", OK);
                answer.put("description", "");
                answer.put("data", java.util.Base64.getEncoder().encodeToString(layout(invoice).getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
                return answer.toJSONString();
            }
        }
        answer.put("errcode", FAIL);
        answer.put("description", "未查询到流水号" + orderNos + "的发票文件");
        return answer.toJSONString();
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    private static String print(JSONObject data) {
        String code = data.getString("fpdm");
        String no = data.getString("fphm");
        for (JSONObject invoice : INVOICES.values()) {
            if (no != null && no.equals(invoice.getString("invoiceno")) && (isBlank(code) || code.equals(invoice.getString("invoicecode")))) {
                invoice.put("printflag", "1");
                return ok("{}");
            }
        }
        return fail("发票" + code + "-" + no + "不存在，不能打印");
    }

    private static String redInfoUpload(JSONObject info) {
        String taxNo = info.getString("salertaxno");
        BigDecimal amount = nz(info.getBigDecimal("invoiceamount"));
        if (isBlank(taxNo) || isBlank(info.getString("buyertaxno"))) {
            return fail("购销方税号不能为空");
        }
        if (amount.signum() >= 0) {
            return fail("红字信息表金额须为负数");
        }
        String applicant = info.getString("applicant");
        if (!"1".equals(applicant)) {
            JSONObject blue = INVOICES.get(key(taxNo, info.getString("originalinvoicecode"), info.getString("originalinvoiceno")));
            if (blue == null) {
                return fail("销方申请的红字信息表对应的蓝字发票不存在");
            }
            if (amount.negate().compareTo(blue.getBigDecimal("remainamount")) > 0) {
                return fail("红字信息表金额超过蓝字发票的可红冲金额");
            }
        }
        String infoCode = new SimpleDateFormat("yyMM").format(new Date()) + String.format("%012d", ++redInfoSeq);
        JSONObject kept = new JSONObject(true);
        kept.putAll(info);
        kept.put("infocode", infoCode);
        kept.put("status", "TZD0000");
        kept.put("statusmsg", "审核通过");
        kept.put("filltime", now());
        RED_INFOS.put(infoCode, kept);
        JSONObject resp = new JSONObject(true);
        resp.put("infocode", infoCode);
        resp.put("status", "TZD0000");
        resp.put("statusmsg", "审核通过");
        return ok(resp.toJSONString());
    }

    /** Host mode answers {zjls, hzxxb}; the other channels a plain array. */
    private static String redInfoDownload(String channel, JSONObject query) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject info : RED_INFOS.values()) {
            if (!isBlank(query.getString("infocode")) && !query.getString("infocode").equals(info.getString("infocode"))) {
                continue;
            }
            if (!isBlank(query.getString("salertaxno")) && !query.getString("salertaxno").equals(info.getString("salertaxno"))) {
                continue;
            }
            if (!isBlank(query.getString("buyertaxno")) && !query.getString("buyertaxno").equals(info.getString("buyertaxno"))) {
                continue;
            }
            found.add(info);
        }
        if ("hostmode".equals(channel)) {
            JSONObject resp = new JSONObject(true);
            resp.put("zjls", found.size());
            resp.put("hzxxb", found);
            return ok(resp.toJSONString());
        }
        return ok(JSON.toJSONString(found));
    }

    private static String redInfoRevoke(JSONObject data) {
        JSONObject info = RED_INFOS.get(data.getString("infocode"));
        if (info == null) {
            return fail("红字信息表不存在");
        }
        if (info.getBooleanValue("used")) {
            return fail("红字信息表已开具红字发票，不能撤销");
        }
        info.put("status", "TZD0082");
        info.put("statusmsg", "已撤销");
        return ok(info.toJSONString());
    }

    /** A red confirm bill: the blue invoice must exist and cover the red amount; the seller's own is confirmed at once (01), the buyer's waits for the seller (03). */
    private static String redConfirmApply(JSONObject apply) {
        String taxNo = apply.getString("xsfnsrsbh");
        JSONObject blue = INVOICES.get(key(taxNo, apply.getString("lzfpdm"), apply.getString("lzfphm")));
        if (blue == null) {
            return fail("蓝字发票不存在");
        }
        BigDecimal red = nz(apply.getBigDecimal("hzcxje")).add(nz(apply.getBigDecimal("hzcxse")));
        if (red.signum() >= 0) {
            return fail("冲红金额须为负数");
        }
        if (red.negate().compareTo(blue.getBigDecimal("remainamount")) > 0) {
            return fail("冲红金额超过蓝字发票的可红冲金额");
        }
        String number = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%012d", RED_CONFIRMS.size() + 1);
        JSONObject kept = new JSONObject(true);
        kept.putAll(apply);
        kept.put("uuid", java.util.UUID.randomUUID().toString().replace("-", ""));
        kept.put("hzfpxxqrdbh", number);
        kept.put("hzqrxxztDm", "0".equals(apply.getString("lrfsf")) ? "01" : "03");
        kept.put("lrrq", now());
        RED_CONFIRMS.put(number, kept);
        return ok(kept.toJSONString());
    }

    /**
     * The bills of a taxpayer (as seller when identity is 0, as buyer when 1, else either), entered in the date range, with the
     * other side's tax number, the blue invoice number and the bill number when asked.
     */
    private static String redConfirmQuery(JSONObject query) {
        String taxNo = query.getString("nsrsbh");
        String identity = query.getString("identity");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject bill : RED_CONFIRMS.values()) {
            boolean seller = taxNo == null || taxNo.equals(bill.getString("xsfnsrsbh"));
            boolean buyer = taxNo == null || taxNo.equals(bill.getString("gmfnsrsbh"));
            if (!("0".equals(identity) ? seller : "1".equals(identity) ? buyer : seller || buyer)) {
                continue;
            }
            String other = query.getString("otherSideTaxNo");
            if (!isBlank(other) && !other.equals(seller ? bill.getString("gmfnsrsbh") : bill.getString("xsfnsrsbh"))
                    || !matches(query, "redConfirmBillNo", bill, "hzfpxxqrdbh") || !matches(query, "originalInvoiceNo", bill, "lzfphm")) {
                continue;
            }
            String day = bill.getString("lrrq").substring(0, 10);
            String start = dateOf(query.get("startDate"));
            String end = dateOf(query.get("endDate"));
            if (start != null && day.compareTo(start) < 0 || end != null && day.compareTo(end) > 0) {
                continue;
            }
            found.add(expire(bill));
        }
        int page = Math.max(1, query.getIntValue("page"));
        int size = query.getIntValue("pageSize") <= 0 ? 50 : query.getIntValue("pageSize");
        JSONObject resp = new JSONObject(true);
        resp.put("total", found.size());
        resp.put("list", found.subList(Math.min(found.size(), (page - 1) * size), Math.min(found.size(), page * size)));
        return ok(resp.toJSONString());
    }

    private static String redConfirmDetail(JSONObject query) {
        JSONObject bill = RED_CONFIRMS.get(query.getString("hzqrdbh"));
        if (bill == null) {
            return fail("红字确认单" + query.getString("hzqrdbh") + "不存在");
        }
        return ok(expire(bill).toJSONString());
    }

    /** The party a bill waits for (02 the buyer, 03 the seller) agrees (04) or refuses (05 buyer, 06 seller). */
    private static String redConfirmConfirm(JSONObject data) {
        JSONObject bill = RED_CONFIRMS.get(data.getString("hzfpxxqrdbh"));
        if (bill == null) {
            return fail("红字确认单" + data.getString("hzfpxxqrdbh") + "不存在");
        }
        String status = expire(bill).getString("hzqrxxztDm");
        boolean buyerTurn = "02".equals(status);
        if (!buyerTurn && !"03".equals(status)) {
            return fail("红字确认单不是待确认状态");
        }
        if (!bill.getString(buyerTurn ? "gmfnsrsbh" : "xsfnsrsbh").equals(data.getString("nsrsbh"))) {
            return fail("红字确认单须由待确认的一方确认");
        }
        bill.put("hzqrxxztDm", "N".equals(data.getString("qrlx")) ? (buyerTurn ? "05" : "06") : "04");
        bill.put("qrrq", now());
        return ok(bill.toJSONString());
    }

    /** The entering party revokes a bill no red invoice used: 08 while it waits, 09 once confirmed. */
    private static String redConfirmRevoke(JSONObject data) {
        JSONObject bill = RED_CONFIRMS.get(data.getString("hzfpxxqrdbh"));
        if (bill == null) {
            return fail("红字确认单" + data.getString("hzfpxxqrdbh") + "不存在");
        }
        if (!bill.getString("0".equals(bill.getString("lrfsf")) ? "xsfnsrsbh" : "gmfnsrsbh").equals(data.getString("nsrsbh"))) {
            return fail("红字确认单只能由录入方撤销");
        }
        String status = expire(bill).getString("hzqrxxztDm");
        if (bill.getBooleanValue("used") || status.compareTo("04") > 0) {
            return fail("红字确认单已开具红字发票或已作废，不能撤销");
        }
        bill.put("hzqrxxztDm", "02".equals(status) || "03".equals(status) ? "08" : "09");
        return ok(bill.toJSONString());
    }

    /** A bill waiting for the other party longer than 72 hours is void (07). */
    private static JSONObject expire(JSONObject bill) {
        String status = bill.getString("hzqrxxztDm");
        if (("02".equals(status) || "03".equals(status))
                && bill.getString("lrrq").compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 72 * 3600_000L))) < 0) {
            bill.put("hzqrxxztDm", "07");
        }
        return bill;
    }

    /** A red invoice on a red confirm bill: the seller's, agreed (01, 04), not used yet, for the bill's amount. */
    private static String redConfirmIssuable(JSONObject bill, String taxNo, BigDecimal total) {
        String status = expire(bill).getString("hzqrxxztDm");
        if (!"01".equals(status) && !"04".equals(status)) {
            return "红字确认单" + bill.getString("hzfpxxqrdbh") + "未经购销双方确认";
        }
        if (bill.getBooleanValue("used")) {
            return "红字确认单" + bill.getString("hzfpxxqrdbh") + "已开具红字发票";
        }
        if (!taxNo.equals(bill.getString("xsfnsrsbh"))) {
            return "红字确认单的销方不是开票方";
        }
        if (nz(bill.getBigDecimal("hzcxje")).add(nz(bill.getBigDecimal("hzcxse"))).subtract(total).abs().compareTo(AMOUNT_DIFF) > 0) {
            return "红字发票金额与红字确认单不一致";
        }
        return null;
    }

    private static boolean matches(JSONObject query, String key, JSONObject bill, String field) {
        return isBlank(query.getString(key)) || query.getString(key).equals(bill.getString(field));
    }

    /** 乐企 monthly summary: the seller's invoices issued through the 乐企 channel in month yf, blue and red counted apart. */
    private static String summaryQuery(JSONObject query) {
        String taxNo = query.getString("xsfnsrsbh");
        String month = query.getString("yf");
        if (isBlank(taxNo) || isBlank(month) || isBlank(query.getString("ptbh"))) {
            return fail("销方税号、月份和平台编号不能为空");
        }
        int[] counts = new int[2];
        BigDecimal[] sums = {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (JSONObject invoice : INVOICES.values()) {
            if ("lqpt".equals(invoice.getString("channel")) && taxNo.equals(invoice.getString("salertaxno"))
                    && invoice.getString("issuetime").startsWith(month)) {
                int red = nz(invoice.getBigDecimal("invoiceamount")).signum() < 0 ? 1 : 0;
                counts[red]++;
                sums[red * 2] = sums[red * 2].add(nz(invoice.getBigDecimal("invoiceamount")));
                sums[red * 2 + 1] = sums[red * 2 + 1].add(nz(invoice.getBigDecimal("totaltax")));
            }
        }
        JSONObject summary = new JSONObject(true);
        summary.put("yf", month);
        summary.put("lzfpfs", counts[0]);
        summary.put("lzfpje", sums[0]);
        summary.put("lzfpse", sums[1]);
        summary.put("hzfpfs", counts[1]);
        summary.put("hzfpje", sums[2]);
        summary.put("hzfpse", sums[3]);
        JSONObject resp = new JSONObject(true);
        resp.put("fphzqrxxList", new JSONArray(java.util.Collections.singletonList(summary)));
        return ok(resp.toJSONString());
    }

    /**
     * In this stub the invoice code is 1, the two-digit year and nine digits hashed from the tax
     * number and kind, unlike real invoice codes, which the tax authority assigns with the
     * invoices it allocates.
     */
    private static String invoiceCode(String taxNo, String invoiceType, String yy) {
        return "1" + yy + String.format("%09d", Math.abs((long) (taxNo + "|" + invoiceType).hashCode()) % 1000000000L);
    }

    private static String key(String taxNo, String code, String no) {
        return taxNo + "|" + (code == null ? "" : code) + "|" + no;
    }

    private static String dateOf(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Number) value).longValue()));
        }
        String text = value.toString();
        return text.length() >= 10 ? text.substring(0, 10) : null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String ok(String respData) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", OK);
        answer.put("errorMsg", "");
        answer.put("respData", respData);
        return answer.toJSONString();
    }

    private static String fail(String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("errorCode", FAIL);
        answer.put("errorMsg", message);
        return answer.toJSONString();
    }
}
