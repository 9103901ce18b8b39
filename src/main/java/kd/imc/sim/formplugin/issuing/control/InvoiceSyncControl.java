/*
 * Turns invoice records from device queries and full-electronic queries into sim_vatinvoice
 * objects, or merges a record into an invoice already stored. HEAD and ITEM pair device keys with
 * bill fields and are read both ways: transObj copies device keys onto a new bill, and
 * toDeviceFields rebuilds device-keyed JSON from bill-keyed JSON. codeSync chains the steps: it
 * sends getInvoice on a channel chosen by device type, and normalises the first record to device
 * keys. It then updates the stored match through invoiceExist or builds a new bill, fills the
 * original-invoice fields from the remark and saves once. Status and type codes go through
 * ALL_ELE_STATUS and the InvoiceType lookups.
 */
package kd.imc.sim.formplugin.issuing.control;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.allele.AllEleFullInvoiceResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.DeviceUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;

/**
 * 发票同步：把税控设备（税控组件、百望服务器：税局字段）、数电查询返回的发票转为发票单据，或更新已有发票
 */
public final class InvoiceSyncControl {

    /**
     * Captures a 10 to 12 digit code (group 1) and an 8 to 20 digit number (group 2) after the
     * literal prefixes. Either a half-width or full-width colon may follow each prefix, or none,
     * and whitespace around the digits is allowed. Because callers use find(), the text may sit
     * anywhere in the remark; e.g. "...对应正数发票代码：1100000000 号码:00012345..." yields 1100000000 and
     * 00012345.
     */
    private static final Pattern REMARK_ORIGINAL = Pattern.compile("对应正数发票代码[:：]?\\s*(\\d{10,12})\\s*号码[:：]?\\s*(\\d{8,20})");
    /** 数电发票状态到发票状态：正常0、作废6、全额红冲3、部分红冲2 */
    private static final Map<String, String> ALL_ELE_STATUS = ImmutableMap.<String, String>builder()
            .put("01", "0").put("0", "0").put("02", "6").put("1", "6").put("03", "3").put("3", "3").put("04", "2").put("2", "2").build();
    /** 税局发票字段到发票单据字段 */
    private static final String[][] HEAD = {{"fpdm", "invoicecode"}, {"fphm", "invoiceno"}, {"gmfmc", "buyername"},
        {"gmfnsrsbh", "buyertaxno"}, {"gmfdzdh", "buyeraddr"}, {"gmfyhzh", "buyerbank"}, {"xsfmc", "salername"},
        {"xsfnsrsbh", "salertaxno"}, {"xsfdzdh", "saleraddr"}, {"xsfyhzh", "salerbank"}, {"hjje", "invoiceamount"},
        {"hjse", "totaltax"}, {"jshj", "totalamount"}, {"bz", "invoiceremark"}, {"kpr", "drawer"}, {"skr", "payee"},
        {"fhr", "reviewer"}, {"jym", "checkcode"}, {"jqbh", "jqbh"}, {"yfpdm", "originalinvoicecode"}, {"yfphm", "originalinvoiceno"}};
    /**
     * Like HEAD, each pair is read in both directions: device key to bill field in transObj, and
     * bill field to device key in toDeviceFields. Adding or renaming a pair therefore changes both
     * conversions.
     */
    private static final String[][] ITEM = {{"fphxz", "rowtype"}, {"spmc", "goodsname"}, {"spbm", "goodscode"},
        {"ggxh", "specification"}, {"dw", "unit"}, {"spsl", "num"}, {"dj", "unitprice"}, {"je", "amount"}, {"sl", "taxrate"},
        {"se", "tax"}};

    private InvoiceSyncControl() {
    }

    /**
     * 设备的发票种类代码（航信代码）
     */
    public static String transType(String invoiceType) {
        // Returns whatever InvoiceType gives for the code; unlike transAllEleType, there is no
        // fallback to the input here.
        return InvoiceType.getTypeCodeHx(invoiceType);
    }

    /**
     * 数电查询的发票类型代码
     */
    public static String transAllEleType(String invoiceType) {
        // When the lookup has no match and returns null, the incoming code is passed through, so a
        // non-null input never comes back as null.
        String code = InvoiceType.getRimLqptCodeByTypeCode(invoiceType);
        return code == null ? invoiceType : code;
    }

    /**
     * Same result as transAllEleType for every input.
     */
    public static String transAllEleTypeFromTypeCode(String invoiceType) {
        return transAllEleType(invoiceType);
    }

    /**
     * 数电发票状态转发票状态，认不出的按正常
     */
    public static String transInvoiceStatus(String status) {
        // trimToEmpty lets padded and null input be looked up: " 02 " gives 6, and null becomes ""
        // and falls to the default.
        return ALL_ELE_STATUS.getOrDefault(StringUtils.trimToEmpty(status), "0");
    }

    /**
     * 税控组件返回的发票（税局字段）转为新发票
     */
    public static DynamicObject transObj(JSONObject fp) {
        // Each HEAD key present in fp is copied as is, even when its value is null; absent keys
        // leave the new object's defaults.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String[] field : HEAD) {
            if (fp.containsKey(field[0])) {
                invoice.set(field[1], fp.get(field[0]));
            }
        }
        // fpzl may hold either a device code or a bill type code, and fromDeviceKind turns both
        // into the bill type code.
        invoice.set("invoicetype", fromDeviceKind(fp.getString("fpzl")));
        // A blank ddh is replaced by a generated id, so every new bill gets an order number.
        invoice.set("orderno", StringUtils.defaultIfBlank(fp.getString("ddh"), UUID.next()));
        invoice.set("issuetime", IssueInvoiceService.handleIssueTime(fp.getString("kprq")));
        // Only fpzt "1" gives status 6; any other value, or a missing one, gives 0. This is the
        // same two-way rule that toDeviceFields writes back.
        invoice.set("invoicestatus", "1".equals(fp.getString("fpzt")) ? "6" : "0");
        // The sign of hjje decides issuetype: hjje -100.00 gives "1", while 0, a positive amount
        // or a missing one gives "0".
        invoice.set("issuetype", nz(fp.getBigDecimal("hjje")).signum() < 0 ? "1" : "0");
        JSONArray lines = fp.getJSONArray("fyxm");
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // A missing fyxm array leaves items empty instead of failing.
        for (int i = 0; lines != null && i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject item = items.addNew();
            for (String[] field : ITEM) {
                if (line.containsKey(field[0])) {
                    item.set(field[1], line.get(field[0]));
                }
            }
            // taxamount is derived rather than read: je 100.00 and se 13.00 give 113.00, and a
            // missing part counts as zero.
            item.set("taxamount", nz(line.getBigDecimal("je")).add(nz(line.getBigDecimal("se"))));
        }
        // Called after the header and all lines are set, so it sees the finished invoice.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        return invoice;
    }

    /**
     * 百望服务器返回的发票转为新发票（发票种类取查询时的种类）
     */
    public static DynamicObject transBwObj(String invoiceType, JSONObject fp) {
        // The type that transObj derives from fpzl is replaced by the one derived from the query's
        // invoiceType.
        DynamicObject invoice = transObj(fp);
        invoice.set("invoicetype", fromDeviceKind(invoiceType));
        return invoice;
    }

    /**
     * Returns the bill type code of the first InvoiceType whose device code or own type code
     * equals kind, so a code already in bill form maps to itself. A kind that matches nothing,
     * including null, is returned unchanged.
     */
    private static String fromDeviceKind(String kind) {
        for (InvoiceType type : InvoiceType.values()) {
            if (type.getTypeCodeHx().equals(kind) || type.getTypeCode().equals(kind)) {
                return type.getTypeCode();
            }
        }
        return kind;
    }

    /**
     * 已有发票按设备返回的数据更新：作废状态、开票日期、校验码
     */
    public static void invoiceExist(JSONObject fp, DynamicObject invoice) {
        // The status only moves to 6 here. An fpzt other than "1" never resets a stored status.
        if ("1".equals(fp.getString("fpzt"))) {
            invoice.set("invoicestatus", "6");
        }
        // issuetime is filled only when it is empty, so a stored issue time is kept.
        if (invoice.get("issuetime") == null && StringUtils.isNotBlank(fp.getString("kprq"))) {
            invoice.set("issuetime", IssueInvoiceService.handleIssueTime(fp.getString("kprq")));
        }
        // Code and number are taken together, and only when the stored number is blank, so the
        // pair stays consistent.
        if (StringUtils.isBlank(invoice.getString("invoiceno"))) {
            invoice.set("invoicecode", fp.getString("fpdm"));
            invoice.set("invoiceno", fp.getString("fphm"));
        }
        // A blank jym leaves the stored check code as it is.
        if (StringUtils.isNotBlank(fp.getString("jym"))) {
            invoice.set("checkcode", fp.getString("jym"));
        }
    }

    /**
     * Uses the same update path as invoiceExist.
     */
    public static void invoiceExistBw(JSONObject fp, DynamicObject invoice) {
        invoiceExist(fp, invoice);
    }

    /**
     * 数电查询返回的发票（含明细）转为新发票
     */
    public static DynamicObject transRpaObj(Long orgId, AllEleFullInvoiceResponseDTO dto) {
        // Unlike transObj, fields come from typed getters instead of the HEAD table, and
        // invoicetype is stored as returned, without fromDeviceKind.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        invoice.set("orgid", orgId);
        // Code and number are trimmed, and a missing one is stored as "" instead of null.
        invoice.set("invoicecode", StringUtils.trimToEmpty(dto.getInvoiceCode()));
        invoice.set("invoiceno", StringUtils.trimToEmpty(dto.getInvoiceNo()));
        invoice.set("alletaxinvoiceno", dto.getEtaxInvoiceNo());
        invoice.set("invoicetype", dto.getInvoiceType());
        invoice.set("issuetime", IssueInvoiceService.handleIssueTime(dto.getInvoiceDate()));
        invoice.set("invoicestatus", transInvoiceStatus(dto.getInvoiceStatus()));
        invoice.set("buyername", dto.getBuyerName());
        invoice.set("buyertaxno", dto.getBuyerTaxNo());
        invoice.set("salername", dto.getSalerName());
        invoice.set("salertaxno", dto.getSalerTaxNo());
        // Header amounts default to zero when absent, and issuetype below reads the same zeroed
        // amount, so a missing amount gives "0".
        invoice.set("invoiceamount", nz(dto.getInvoiceAmount()));
        invoice.set("totaltax", nz(dto.getTotalTaxAmount()));
        invoice.set("totalamount", nz(dto.getTotalAmount()));
        invoice.set("invoiceremark", dto.getRemark());
        invoice.set("issuetype", nz(dto.getInvoiceAmount()).signum() < 0 ? "1" : "0");
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Each line's taxamount is amount plus tax with nulls taken as zero, as in transObj.
        for (AllEleFullInvoiceResponseDTO.Item line : dto.getItems()) {
            DynamicObject item = items.addNew();
            item.set("rowtype", line.getRowType());
            item.set("goodsname", line.getGoodsName());
            item.set("goodscode", line.getGoodsCode());
            item.set("specification", line.getSpecification());
            item.set("unit", line.getUnit());
            item.set("num", line.getNum());
            item.set("unitprice", line.getUnitPrice());
            item.set("amount", nz(line.getAmount()));
            item.set("taxrate", line.getTaxRate());
            item.set("tax", nz(line.getTax()));
            item.set("taxamount", nz(line.getAmount()).add(nz(line.getTax())));
        }
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        return invoice;
    }

    /**
     * 红字发票按备注“对应正数发票代码:XXX号码:YYY”补原蓝票代码号码
     */
    public static void updateOriginInvoiceCodeByRemark(DynamicObject invoice) {
        // An original number already present wins, and the remark is parsed only when it is blank,
        // so repeated calls change nothing. issuetype is not checked, so any invoice whose remark
        // matches gets these fields.
        if (StringUtils.isNotBlank(invoice.getString("originalinvoiceno"))) {
            return;
        }
        // A null remark becomes "", which never matches.
        Matcher matcher = REMARK_ORIGINAL.matcher(StringUtils.defaultString(invoice.getString("invoiceremark")));
        // Only the first match in the remark is used.
        if (matcher.find()) {
            invoice.set("originalinvoicecode", matcher.group(1));
            invoice.set("originalinvoiceno", matcher.group(2));
        }
    }

    /**
     * 同步结果入库
     */
    public static void afterCommonBatchSync(List<DynamicObject> newInvoices, List<DynamicObject> updateInvoices) {
        // An empty list skips its save call. New and updated invoices are saved in two separate
        // batches, new ones first, and both lists must be non-null.
        if (!newInvoices.isEmpty()) {
            ImcSaveServiceHelper.save(newInvoices.toArray(new DynamicObject[0]));
        }
        if (!updateInvoices.isEmpty()) {
            ImcSaveServiceHelper.save(updateInvoices.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 按发票代码号码从开票设备同步一张发票
     *
     * @return 结果提示，成功为“发票同步成功”
     */
    public static String codeSync(String equipmentNo, String terminalNo, String invoiceCode, String invoiceNo, String invoiceType,
            Long orgId) {
        // The seller tax number comes from the org's sale info and is sent along with the device
        // and terminal numbers.
        SaleInfo saleInfo = TaxUtils.getSaleInfoByOrg(orgId);
        String channel = TaxInvoiceServiceClient.channelOf(DeviceUtil.getDevType(equipmentNo), false);
        JSONObject query = new JSONObject();
        query.put("salertaxno", saleInfo.getSaleTaxNo());
        query.put("jqbh", equipmentNo);
        query.put("terminalno", terminalNo);
        query.put("invoicecode", invoiceCode);
        query.put("invoiceno", invoiceNo);
        MsgResponse response = TaxInvoiceServiceClient.send(channel, "getInvoice", query);
        // Any error code other than SUCCESS ends the sync with the service's message in the text,
        // and nothing is saved.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            return String.format(ResManager.loadKDString("发票同步失败：%s", "InvoiceSyncControl_0", "imc-sim-formplugin", new Object[0]),
                    response.getErrorMsg());
        }
        // Only the first element of the returned array is used.
        JSONArray found = JSON.parseArray(response.getRespData());
        if (found == null || found.isEmpty()) {
            return ResManager.loadKDString("未查询到同步的发票数据", "InvoiceSyncControl_1", "imc-sim-formplugin", new Object[0]);
        }
        JSONObject fp = found.getJSONObject(0);
        // A record without an fpdm key is taken as bill-keyed and converted, so the code below
        // reads one key shape.
        if (!fp.containsKey("fpdm")) {
            fp = toDeviceFields(fp);
        }
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        // The first lookup by code and number only finds the invoice, which is then reloaded in
        // full by primary key before invoiceExist changes it.
        if (invoice != null) {
            invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
            invoiceExist(fp, invoice);
        } else {
            // A blank invoiceType or "-1" keeps the type derived from fpzl; any other value
            // replaces it through transBwObj.
            invoice = StringUtils.isBlank(invoiceType) || "-1".equals(invoiceType) ? transObj(fp) : transBwObj(invoiceType, fp);
            // Org, device number, source and discount info are set only on new invoices; stored
            // ones keep theirs.
            invoice.set("orgid", orgId);
            invoice.set("jqbh", equipmentNo);
            invoice.set("issuesource", DeviceUtil.getDevType(equipmentNo));
            IssueInvoiceService.updateDiscountInfo(invoice);
        }
        // Both paths are marked with IssueStatusEnum.ok, then get the original-invoice fields and
        // the base type, and are saved in one call.
        invoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        updateOriginInvoiceCodeByRemark(invoice);
        IssueInvoiceService.updateBaseInvoiceType(invoice);
        ImcSaveServiceHelper.save(invoice);
        return ResManager.loadKDString("发票同步成功", "InvoiceSyncControl_2", "imc-sim-formplugin", new Object[0]);
    }

    /**
     * 开票服务按单据字段返回的发票转为税局字段
     */
    private static JSONObject toDeviceFields(JSONObject invoice) {
        // Every HEAD key is written, so a bill field missing from the input becomes a null entry,
        // which transObj then copies because containsKey is true.
        JSONObject fp = new JSONObject();
        for (String[] field : HEAD) {
            fp.put(field[0], invoice.get(field[1]));
        }
        fp.put("fpzl", invoice.getString("invoicetype"));
        fp.put("kprq", invoice.getString("issuetime"));
        fp.put("ddh", invoice.getString("orderno"));
        // Status 6 becomes fpzt "1" and anything else "0", matching what transObj and invoiceExist
        // check.
        fp.put("fpzt", "6".equals(invoice.getString("invoicestatus")) ? "1" : "0");
        JSONArray lines = new JSONArray();
        JSONArray items = invoice.getJSONArray("items");
        // A missing items array gives an empty fyxm.
        for (int i = 0; items != null && i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject line = new JSONObject();
            for (String[] field : ITEM) {
                line.put(field[0], item.get(field[1]));
            }
            lines.add(line);
        }
        fp.put("fyxm", lines);
        return fp;
    }

    /**
     * Turns null into zero so that add and signum never see null.
     */
    private static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
