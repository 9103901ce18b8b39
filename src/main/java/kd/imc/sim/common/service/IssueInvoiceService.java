/*
 * Issues invoices and writes the outcome back onto them. doIssueInvoice resolves a channel with
 * channelOf, sends the invoice JSON through TaxInvoiceServiceClient, adds the issue source to the
 * reply and hands it to handleIssueResponse. On success that method stores code, number and time,
 * and then either gives a blue invoice its full red-reversible balance or lowers the original blue
 * invoice's balance. Vehicle invoices take a separate path: vehicleRequest builds a one-line
 * request, the send methods wrap the reply, and handleVehicleInvoiceIssueResponse saves the
 * result.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.utils.DeviceUtil;

/**
 * 开具发票：按发票种类与开票设备选择开票通道（数电、主机模式、百望服务器、领优服务器、税控组件、虚拟设备），
 * 发出开票报文并把开具结果（发票代码、号码、开票日期）写回发票。
 */
public final class IssueInvoiceService {

    /** 开票类型：蓝票 0，红票 1 */
    private static final String BLUE = "0";

    private IssueInvoiceService() {
    }

    /**
     * 开具一张发票（sim_vatinvoice），结果写回并保存发票
     */
    public static MsgResponse doIssueInvoice(DynamicObject invoice) {
        // Reissue is blocked only by a success status together with a non-blank number, so a
        // failed or underway invoice, or a success without a number, is sent again.
        if (IssueStatusEnum.ok.getCode().equals(invoice.getString("issuestatus"))
                && StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
            return MsgResponse.valueOfError(String.format(ResManager.loadKDString("发票已开具，发票号码：%s", "IssueInvoiceService_0",
                    "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno")), ErrorType.FAIL.getCode());
        }
        // The channel is resolved once and used both for sending and for deriving the issue
        // source, so the two always agree.
        String channel = channelOf(invoice);
        JSONObject request = TaxInvoiceServiceClient.toJson(invoice);
        MsgResponse response = TaxInvoiceServiceClient.send(channel, "issueInvoice", request);
        // On failure the invoice is marked failed, its reason is cut to the first 200 characters
        // and it is saved; the reply is returned unchanged.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", StringUtils.left(response.getErrorMsg(), 200));
            ImcSaveServiceHelper.save(invoice);
            return response;
        }
        // The reply data is parsed again and rewritten with issuesource added, because
        // handleIssueResponse reads that key from the same JSON.
        JSONObject resp = JSONObject.parseObject(response.getRespData());
        resp.put("issuesource", issueSourceOf(invoice, channel));
        response.setRespData(resp.toJSONString());
        handleIssueResponse(invoice, response);
        return response;
    }

    /**
     * 开具结果写回发票：成功时写发票代码、号码、开票日期并把状态置为开票成功（红票同时扣减蓝票可红冲金额），失败时记录原因
     */
    public static void handleIssueResponse(DynamicObject invoice, MsgResponse response) {
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            invoice.set("issuestatus", IssueStatusEnum.failed.getCode());
            invoice.set("result", StringUtils.left(response.getErrorMsg(), 200));
            ImcSaveServiceHelper.save(invoice);
            return;
        }
        JSONObject resp = JSONObject.parseObject(response.getRespData());
        invoice.set("invoicecode", StringUtils.defaultString(resp.getString("invoicecode")));
        invoice.set("invoiceno", resp.getString("invoiceno"));
        Object issueTime = resp.get("issuetime");
        // A missing issuetime means the current time; any other value is turned into text and
        // parsed by handleIssueTime, which also falls back to now when no format fits.
        invoice.set("issuetime", issueTime == null ? new Date() : handleIssueTime(String.valueOf(issueTime)));
        // Check code and issue source overwrite the stored values only when the reply has
        // non-blank text, so an empty source leaves the field as it was.
        if (StringUtils.isNotBlank(resp.getString("checkcode"))) {
            invoice.set("checkcode", resp.getString("checkcode"));
        }
        if (StringUtils.isNotBlank(resp.getString("issuesource"))) {
            invoice.set("issuesource", resp.getString("issuesource"));
        }
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        invoice.set("invoicestatus", "0");
        invoice.set("result", "");
        // A blue invoice gets its balances set before the single save below; a red one causes a
        // separate save of the original blue invoice.
        if (isBlue(invoice)) {
            setBlueInvoiceRemainRedAmount(invoice);
        } else {
            deductBlueInvoiceRemainRedAmount(invoice);
        }
        ImcSaveServiceHelper.save(invoice);
    }

    /**
     * 红票开具后扣减蓝票的可红冲金额、税额，扣完为全额红冲（3），否则部分红冲（2）
     */
    private static void deductBlueInvoiceRemainRedAmount(DynamicObject redInvoice) {
        // Without an original number no blue invoice is looked up; the code is optional and
        // narrows the filter only when present.
        String code = redInvoice.getString("originalinvoicecode");
        String no = redInvoice.getString("originalinvoiceno");
        if (StringUtils.isBlank(no)) {
            return;
        }
        QFilter filter = new QFilter("invoiceno", "=", no);
        if (StringUtils.isNotBlank(code)) {
            filter.and("invoicecode", "=", code);
        }
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                "invoicestatus,invoiceamount,totaltax,remainredamount,canredtaxamount", filter.toArray());
        // If no matching blue invoice exists, the red invoice still counts as issued and only the
        // balance update is skipped.
        if (blue == null) {
            return;
        }
        // With a negative red amount the sum drops: remaining 100 plus -40 gives 60 and status 2,
        // while plus -120 gives -20, stored as 0, with status 3.
        BigDecimal remainAmount = blue.getBigDecimal("remainredamount").add(redInvoice.getBigDecimal("invoiceamount"));
        BigDecimal remainTax = blue.getBigDecimal("canredtaxamount").add(redInvoice.getBigDecimal("totaltax"));
        blue.set("remainredamount", remainAmount.max(BigDecimal.ZERO));
        blue.set("canredtaxamount", remainTax.max(BigDecimal.ZERO));
        // The status uses the unclamped sums, and status 3 needs both amount and tax at or below
        // zero; amount 0 with tax 2 still gives 2.
        blue.set("invoicestatus", remainAmount.signum() <= 0 && remainTax.signum() <= 0 ? "3" : "2");
        ImcSaveServiceHelper.save(blue);
    }

    /**
     * A non-blank issue type decides alone, with 0 meaning blue; without one the sign of the
     * amount decides, and zero counts as blue.
     */
    private static boolean isBlue(DynamicObject invoice) {
        String issueType = invoice.getString("issuetype");
        if (StringUtils.isNotBlank(issueType)) {
            return BLUE.equals(issueType);
        }
        return invoice.getBigDecimal("invoiceamount").signum() >= 0;
    }

    private static boolean isAllEle(DynamicObject invoice) {
        return InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype")) || AllEleAuthHelper.isElePaper(invoice.getString("iselepaper"));
    }

    /**
     * 发票的开票通道：企业信息的开票渠道为乐企的数电票走乐企
     */
    public static String channelOf(DynamicObject invoice) {
        // Only all-electronic invoices whose seller tax number is on the LQPT channel go there;
        // for the rest the client maps a device type to a channel, the device type coming from
        // jqbh for non-electronic invoices and being empty for all-electronic ones.
        boolean allEle = isAllEle(invoice);
        if (allEle && EnterpriseHelper.isLqptChannel(invoice.getString("salertaxno"))) {
            return TaxInvoiceServiceClient.CHANNEL_LQPT;
        }
        return TaxInvoiceServiceClient.channelOf(allEle ? "" : DeviceUtil.getDevType(invoice.getString("jqbh")), allEle);
    }

    /**
     * 开票来源：数电为 allele，乐企为 13（乐企平台），其余为开票设备的类型
     */
    private static String issueSourceOf(DynamicObject invoice, String channel) {
        // LQPT gives source 13; the all-electronic channel keeps the source the invoice already
        // holds, with blank turned into empty, which handleIssueResponse then skips; other
        // channels record the device type of jqbh.
        if (TaxInvoiceServiceClient.CHANNEL_LQPT.equals(channel)) {
            return "13";
        }
        if (TaxInvoiceServiceClient.CHANNEL_ALL_ELE.equals(channel)) {
            return StringUtils.defaultIfBlank(invoice.getString("issuesource"), "");
        }
        return DeviceUtil.getDevType(invoice.getString("jqbh"));
    }

    /**
     * 解析返回的开票日期：yyyy-MM-dd HH:mm:ss、yyyyMMddHHmmss、yyyy-MM-dd 或毫秒数
     */
    public static Date handleIssueTime(String issueTime) {
        // Blank input and the literal text null, which String.valueOf gives for a null reference,
        // fall back to the current time.
        if (StringUtils.isBlank(issueTime) || "null".equals(issueTime)) {
            return new Date();
        }
        String text = issueTime.trim();
        // Exactly 13 digits are read as milliseconds since the epoch.
        if (text.matches("\\d{13}")) {
            return new Date(Long.parseLong(text));
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            // A pattern is tried only when the text has its length (19, 14 or 10 characters), so
            // each text meets at most one pattern; other lengths fall back to now.
            if (text.length() != pattern.length()) {
                continue;
            }
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                // Strict parsing rejects out-of-range fields such as month 13 instead of rolling
                // them into the next year.
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // 换下一种格式
            }
        }
        // Unparseable text yields the current time rather than an error, so callers never get
        // null.
        return new Date();
    }

    /**
     * 蓝票的可红冲金额、税额与明细的剩余可红冲数量、金额、税额置为全额
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject invoice) {
        if (!isBlue(invoice)) {
            return;
        }
        // The header and every item line start fully reversible, with the remaining amount, tax
        // and quantity equal to the issued values.
        invoice.set("remainredamount", invoice.getBigDecimal("invoiceamount"));
        invoice.set("canredtaxamount", invoice.getBigDecimal("totaltax"));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            item.set("itemremainredamount", item.getBigDecimal("amount"));
            item.set("itemremainrednum", item.getBigDecimal("num"));
            item.set("itemremainredtax", item.getBigDecimal("tax"));
        }
    }

    /**
     * 折扣信息：折扣行（行性质1）的上一行为被折扣行（行性质2），被折扣行记下折扣金额、折扣税额
     */
    public static void updateDiscountInfo(DynamicObject invoice) {
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Starting at index 1 means a discount row in the first position has no row before it and
        // is ignored.
        for (int i = 1; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            if (!"1".equals(item.getString("rowtype"))) {
                continue;
            }
            // Each discount row (type 1) marks the row just before it as discounted (type 2);
            // amounts are stored as absolute values, so a discount row with amount -10 records 10.
            DynamicObject discounted = items.get(i - 1);
            discounted.set("rowtype", "2");
            discounted.set("discountamount", item.getBigDecimal("amount").abs());
            discounted.set("discounttax", item.getBigDecimal("tax").abs());
        }
    }

    /**
     * 税号对应的税务组织（bdm_org，企业信息的税号），没有时为null
     */
    public static Long getTaxOrgLongValue(String taxNo) {
        if (StringUtils.isBlank(taxNo)) {
            return null;
        }
        // The organisation is matched through its enterprise info number, which holds the tax
        // number, and its primary key is cast to Long.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id,epinfo",
                new QFilter("epinfo.number", "=", taxNo).toArray());
        return org == null ? null : (Long) org.getPkValue();
    }

    /**
     * 回写单据的税务组织（按销方税号）
     */
    public static void updateTaxOrg(DynamicObject bill) {
        bill.set("taxorg", getTaxOrgLongValue(bill.getString("salertaxno")));
    }

    /**
     * 发票种类编码对应的基础发票类型（bdm_invoice_type），没有时为null
     */
    public static Long getBaseInvoiceType(String invoiceType) {
        if (StringUtils.isBlank(invoiceType)) {
            return null;
        }
        // Lookup is by the invoice type code as number; a blank code skips the query and yields
        // null.
        DynamicObject type = BusinessDataServiceHelper.loadSingle("bdm_invoice_type", "id,number",
                new QFilter("number", "=", invoiceType).toArray());
        return type == null ? null : (Long) type.getPkValue();
    }

    public static void updateBaseInvoiceType(DynamicObject invoice) {
        invoice.set("baseinvoicetype", getBaseInvoiceType(invoice.getString("invoicetype")));
    }

    /**
     * 数电机动车发票（sim_vatinvoice_vehicles）开具
     */
    public static MsgResponse doIssueEleVehicleInvoice(DynamicObject vehicle) {
        // Always sent on the all-electronic channel, and the raw reply is returned.
        return TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_ALL_ELE, "issueInvoice", vehicleRequest(vehicle));
    }

    /**
     * 税控机动车发票经税控组件开具
     */
    public static ComponentResponse<VehicleInvoiceIssueResponseDTO> doIssueVehicleInvoice(DynamicObject vehicle) {
        // Sent on the component channel; the reply's code and message go both onto the outer
        // response and into the wrapped DTO.
        MsgResponse msgResponse = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_COMPONENT, "issueInvoice",
                vehicleRequest(vehicle));
        ComponentResponse<VehicleInvoiceIssueResponseDTO> response = new ComponentResponse<>();
        response.setErrcode(msgResponse.getErrorCode());
        response.setDescription(msgResponse.getErrorMsg());
        response.setResponse(wrapMsgResponse(msgResponse));
        return response;
    }

    /**
     * 机动车发票红冲：按蓝票开具负数发票，返回 {errcode, description, invoicecode, invoiceno, issuetime}
     */
    public static JSONObject doRedVehicleInvoice(DynamicObject vehicle) {
        // The red request starts from the blue vehicle's own request, so the blue code and number
        // become the originals and the new invoice's own code and number are blanked.
        JSONObject request = vehicleRequest(vehicle);
        request.put("originalinvoicecode", vehicle.getString("invoicecode"));
        request.put("originalinvoiceno", vehicle.getString("invoiceno"));
        request.put("invoicecode", "");
        request.put("invoiceno", "");
        request.put("issuetype", IssueType.RED_INVOICE.getTypeCode());
        request.put("orderno", vehicle.getString("orderno") + "_red");
        // Header totals and each item's amount and tax are negated, while the quantity stays 1.
        for (String field : new String[]{"invoiceamount", "totaltax", "totalamount"}) {
            request.put(field, vehicle.getBigDecimal(field).negate());
        }
        JSONArray items = request.getJSONArray("items");
        for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            item.put("amount", item.getBigDecimal("amount").negate());
            item.put("tax", item.getBigDecimal("tax").negate());
        }
        // All-electronic vehicle types go through the all-electronic channel, all others through
        // the component.
        boolean allEle = InvoiceUtils.isAllEVehicleInv(vehicle.getString("invoicetype"));
        MsgResponse msgResponse = TaxInvoiceServiceClient.send(allEle ? TaxInvoiceServiceClient.CHANNEL_ALL_ELE
                : TaxInvoiceServiceClient.CHANNEL_COMPONENT, "issueInvoice", request);
        JSONObject result = new JSONObject();
        result.put("errcode", msgResponse.getErrorCode());
        result.put("description", msgResponse.getErrorMsg());
        // Reply data is merged only on success, so a failed result holds just errcode and
        // description; reply keys with the same names would overwrite those two.
        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode())) {
            result.putAll(JSONObject.parseObject(msgResponse.getRespData()));
        }
        return result;
    }

    /**
     * 机动车发票的开票报文：发票头与一行明细（车辆价税合计、税率、税额）
     */
    private static JSONObject vehicleRequest(DynamicObject vehicle) {
        // Any items from toJson are replaced by one line built from the header: quantity 1, amount
        // from invoiceamount, tax from totaltax and name from vehicletype.
        JSONObject request = TaxInvoiceServiceClient.toJson(vehicle);
        JSONArray items = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("goodsname", vehicle.getString("vehicletype"));
        item.put("num", BigDecimal.ONE);
        item.put("amount", vehicle.getBigDecimal("invoiceamount"));
        item.put("taxrate", vehicle.getBigDecimal("taxrate"));
        item.put("tax", vehicle.getBigDecimal("totaltax"));
        items.add(item);
        request.put("items", items);
        return request;
    }

    public static VehicleInvoiceIssueResponseDTO wrapMsgResponse(MsgResponse msgResponse) {
        VehicleInvoiceIssueResponseDTO dto = new VehicleInvoiceIssueResponseDTO();
        dto.setErrorCode(msgResponse.getErrorCode());
        dto.setDescription(msgResponse.getErrorMsg());
        // Code, number and time are filled only on success with non-blank data; otherwise they
        // stay unset.
        if (ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode()) && StringUtils.isNotBlank(msgResponse.getRespData())) {
            JSONObject resp = JSONObject.parseObject(msgResponse.getRespData());
            dto.setInvoiceCode(resp.getString("invoicecode"));
            dto.setInvoiceNo(resp.getString("invoiceno"));
            dto.setIssueTime(resp.getString("issuetime"));
        }
        return dto;
    }

    /**
     * 机动车发票开具结果写回：成功写号码和日期，已提交置为开票中，失败记录原因
     */
    public static void handleVehicleInvoiceIssueResponse(VehicleInvoiceIssueResponseDTO response, DynamicObject vehicle) {
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            vehicle.set("invoicecode", StringUtils.defaultString(response.getInvoiceCode()));
            vehicle.set("invoiceno", response.getInvoiceNo());
            vehicle.set("issuetime", handleIssueTime(response.getIssueTime()));
            vehicle.set("issuestatus", IssueStatusEnum.ok.getCode());
            vehicle.set("invoicestatus", "0");
            vehicle.set("result", "");
        } else if (ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
            vehicle.set("issuestatus", IssueStatusEnum.underway.getCode());
        } else {
            vehicle.set("issuestatus", IssueStatusEnum.failed.getCode());
            vehicle.set("result", StringUtils.left(response.getDescription(), 200));
        }
        ImcSaveServiceHelper.save(vehicle);
    }

    /**
     * 税控机动车发票开具后打开打印确认（回调 callback_sim_invoice_print_confirm）
     */
    public static void openPrintDialog(AbstractFormPlugin plugin, DynamicObject vehicle) {
        // The dialog gets code, number, type, jqbh and terminalno, and on return the plugin is
        // called back under callback_sim_invoice_print_confirm.
        Map<String, Object> params = new HashMap<>(8);
        params.put("invoicecode", vehicle.getString("invoicecode"));
        params.put("invoiceno", vehicle.getString("invoiceno"));
        params.put("invoicetype", vehicle.getString("invoicetype"));
        params.put("jqbh", vehicle.getString("jqbh"));
        params.put("terminalno", vehicle.getString("terminalno"));
        ViewUtil.openDialog(plugin, params, "sim_invoice_print_confirm", "callback_sim_invoice_print_confirm");
    }
}
