/*
 * Creates, uploads, revokes, downloads and converts red-letter information sheets. A sheet is
 * built from a blue special invoice, from the page data plus JSON rows, or from downloaded
 * records. Upload and revoke either call TaxInvoiceServiceClient on a chosen channel or, for
 * virtual devices, set the result locally, and both paths record it through setUploaded and
 * setRevoked. An approved sheet is turned into a red invoice by redInfoToInvoice, and
 * queryWaitInvoiceByInfoCodeThenDelete deletes invoices under its code that were not issued.
 * SERIAL is one counter per JVM shared by serial numbers and virtual sheet codes.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.dto.redinfo.RedInfoDownloadRequestDTO;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.model.redinfo.Resp93007;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.BeanUtil;

/**
 * 红字信息表（sim_red_info）：上传、撤销、下载、生成红字发票。
 * 状态 status：1 未上传，3 审核通过（可开票），4 已开具，5 已撤销；税局状态 infostatus：TZD0000 审核通过，TZD0082 已撤销
 */
public final class RedInfoHelper {

    static final String RED_INFO = "sim_red_info";
    static final String STATUS_UPLOADED = "3";
    static final String STATUS_REVOKED = "5";
    static final String INFO_STATUS_OK = "TZD0000";
    static final String INFO_STATUS_REVOKED = "TZD0082";
    /**
     * Shared by generateRedInfoSerialNo and submitVirtualRedInfo; both read it modulo their width,
     * so suffixes wrap around.
     */
    private static final AtomicInteger SERIAL = new AtomicInteger();

    private RedInfoHelper() {
    }

    /**
     * 可选的红字信息表：审核通过未开具，同组织、同销方税号，购方申请时同购方税号
     */
    public static QFilter getRedInfoFromFilter(Object applicant, Object buyerTaxNo, Object orgId, Object salerTaxNo) {
        // Every filter requires status 3 and info status TZD0000; each non-blank argument adds one
        // equality, and with all arguments null every approved, unissued sheet matches.
        QFilter filter = new QFilter("status", "=", STATUS_UPLOADED).and("infostatus", "=", INFO_STATUS_OK);
        if (orgId != null && StringUtils.isNotBlank(orgId.toString())) {
            filter.and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(orgId));
        }
        if (salerTaxNo != null && StringUtils.isNotBlank(salerTaxNo.toString())) {
            filter.and("salertaxno", "=", salerTaxNo.toString());
        }
        if (buyerTaxNo != null && StringUtils.isNotBlank(buyerTaxNo.toString())) {
            filter.and("buyertaxno", "=", buyerTaxNo.toString());
        }
        if (applicant != null && StringUtils.isNotBlank(applicant.toString())) {
            filter.and("applicant", "=", applicant.toString());
        }
        return filter;
    }

    /**
     * 单据上填写的红字信息表编号（逗号分隔）须都存在、审核通过且未开具，且购方税号与单据一致
     */
    public static void checkRedInfoNotNull(String infoCodes, DynamicObject bill) {
        if (StringUtils.isBlank(infoCodes)) {
            throw new KDBizException(ResManager.loadKDString("红字信息表编号不能为空", "RedInfoHelper_0", "imc-sim-formplugin", new Object[0]));
        }
        // String.split drops trailing empty parts, so "A,B," checks A and B. Each code is trimmed
        // for the query, but the error shows it untrimmed.
        for (String infoCode : infoCodes.split(",")) {
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle(RED_INFO, "infocode,status,buyertaxno",
                    new QFilter("infocode", "=", infoCode.trim()).toArray());
            // Only the local status is checked here; infostatus is not read.
            if (redInfo == null || !STATUS_UPLOADED.equals(redInfo.getString("status"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s不存在或不是可开票状态", "RedInfoHelper_1",
                        "imc-sim-formplugin", new Object[0]), infoCode));
            }
            String buyerTaxNo = bill.getString("buyertaxno");
            // A bill with a blank buyer tax number skips this comparison.
            if (StringUtils.isNotBlank(buyerTaxNo) && !buyerTaxNo.equals(redInfo.getString("buyertaxno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s的购方税号与单据不一致", "RedInfoHelper_2",
                        "imc-sim-formplugin", new Object[0]), infoCode));
            }
        }
    }

    /**
     * 税号对应的税务组织，没有时为0
     */
    public static long getTaxOrgId(String taxNo) {
        Long orgId = IssueInvoiceService.getTaxOrgLongValue(taxNo);
        return orgId == null ? 0L : orgId;
    }

    /**
     * 信息表流水号：设备编号 + yyyyMMddHHmmss + 3位序号
     */
    public static String generateRedInfoSerialNo(String jqbh) {
        // A null device number gives an empty prefix, and the counter is taken modulo 1000, so the
        // 1001st call yields suffix "001".
        return StringUtils.defaultString(jqbh) + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date())
                + String.format("%03d", SERIAL.incrementAndGet() % 1000);
    }

    public static OperateErrorInfo buildValidationErrorInfo(DynamicObject bill, String message) {
        return new OperateErrorInfo(bill.getPkValue(), message, new ExtendedDataEntity(bill));
    }

    /**
     * 由蓝字专票生成销方申请的红字信息表（金额取剩余可红冲，取负）
     */
    public static DynamicObject convertInvoice2RedInfo(DynamicObject invoice, SaleInfo saleInfo) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject(RED_INFO);
        for (String field : new String[]{"invoicetype", "jqbh", "terminalno", "buyername", "buyertaxno", "buyeraddr", "buyerbank",
                "salername", "salertaxno", "saleraddr", "salerbank", "hsbz", "specialtype", "drawer", "payee", "reviewer"}) {
            redInfo.set(field, invoice.get(field));
        }
        redInfo.set("org", invoice.get("orgid"));
        redInfo.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redInfo.set("applytaxno", saleInfo.getSaleTaxNo());
        redInfo.set("taxorg", getTaxOrgId(saleInfo.getSaleTaxNo()));
        redInfo.set("originalinvoicecode", invoice.getString("invoicecode"));
        redInfo.set("originalinvoiceno", invoice.getString("invoiceno"));
        redInfo.set("originalissuetime", invoice.get("issuetime"));
        redInfo.set("originaldeduction", invoice.getBigDecimal("deduction"));
        BigDecimal remainAmount = invoice.getBigDecimal("remainredamount");
        // compareTo ignores scale, so 100.00 remaining against amount 100 still counts as a whole
        // reversal and takes the full row amounts instead of the remaining ones.
        boolean whole = remainAmount.compareTo(invoice.getBigDecimal("invoiceamount")) == 0;
        DynamicObjectCollection items = redInfo.getDynamicObjectCollection("items");
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject blueItem : invoice.getDynamicObjectCollection("items")) {
            BigDecimal itemAmount = whole ? blueItem.getBigDecimal("amount") : blueItem.getBigDecimal("itemremainredamount");
            BigDecimal itemTax = whole ? blueItem.getBigDecimal("tax") : blueItem.getBigDecimal("itemremainredtax");
            // Rows with nothing left to reverse produce no sheet row.
            if (itemAmount.signum() == 0 && itemTax.signum() == 0) {
                continue;
            }
            DynamicObject item = items.addNew();
            for (String field : new String[]{"goodsname", "goodscode", "specification", "unit", "unitprice", "taxrate", "rowtype",
                    "taxpremark", "taxprecon"}) {
                item.set(field, blueItem.get(field));
            }
            BigDecimal num = whole ? blueItem.getBigDecimal("num") : blueItem.getBigDecimal("itemremainrednum");
            // A zero quantity is stored as null rather than as -0.
            item.set("num", num.signum() == 0 ? null : num.negate());
            item.set("amount", itemAmount.negate());
            item.set("tax", itemTax.negate());
            // Totals are kept positive and negated once at the end: rows 60/7.8 and 40/5.2 give
            // -100, -13 and -113.
            amount = amount.add(itemAmount);
            tax = tax.add(itemTax);
        }
        redInfo.set("invoiceamount", amount.negate());
        redInfo.set("totaltax", tax.negate());
        redInfo.set("totalamount", amount.add(tax).negate());
        redInfo.set("status", "1");
        redInfo.set("infosource", "2");
        // The bill status is derived from the same "1" status set just above.
        redInfo.set("billstatus", BillHelper.getBillStatusByTableName(RED_INFO, "1"));
        redInfo.set("orderno", UUID.next());
        redInfo.set("infoserialno", generateRedInfoSerialNo(invoice.getString("jqbh")));
        redInfo.set("createtime", new Date());
        redInfo.set("creater", RequestContext.get().getUserId());
        return redInfo;
    }

    /**
     * 由红字信息表页面的数据和明细（JSON 数组）组成红字信息表；金额为正数时按负数保存
     */
    public static DynamicObject buildInvoiceDynamicObject(AbstractFormPlugin plugin, String items, Object org) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject(RED_INFO);
        // Page fields are copied and the org is then overridden; the entry is cleared so only the
        // JSON rows remain.
        BeanUtil.copyFields(plugin.getModel().getDataEntity(), redInfo);
        redInfo.set("org", org);
        DynamicObjectCollection entry = redInfo.getDynamicObjectCollection("items");
        entry.clear();
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        // Blank or empty input gives a sheet with no rows and zero totals.
        JSONArray array = StringUtils.isBlank(items) ? new JSONArray() : JSON.parseArray(items);
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            DynamicObject item = entry.addNew();
            for (Map.Entry<String, Object> e : json.entrySet()) {
                // Every JSON key is copied onto the row, and amount, tax and num are then
                // overwritten with negated values.
                item.set(e.getKey(), e.getValue());
            }
            BigDecimal itemAmount = negative(json.getBigDecimal("amount"));
            BigDecimal itemTax = negative(json.getBigDecimal("tax"));
            item.set("amount", itemAmount);
            item.set("tax", itemTax);
            // Without a num key the copied value is left as it is.
            if (json.getBigDecimal("num") != null) {
                item.set("num", negative(json.getBigDecimal("num")));
            }
            amount = amount.add(itemAmount);
            tax = tax.add(itemTax);
        }
        redInfo.set("invoiceamount", amount);
        redInfo.set("totaltax", tax);
        redInfo.set("totalamount", amount.add(tax));
        return redInfo;
    }

    private static BigDecimal negative(BigDecimal value) {
        // abs then negate, so 50 and -50 both become -50, and null becomes 0.
        return value == null ? BigDecimal.ZERO : value.abs().negate();
    }

    /**
     * 红字信息表页面的填写说明
     *
     * @param deduction 原蓝票是否差额征税
     */
    public static void initDescribe(AbstractFormPlugin plugin, boolean deduction) {
        String text = ResManager.loadKDString("1.销方申请时须填写对应蓝字发票的代码、号码；2.红字信息表金额、税额为负数，不能超过蓝字发票的剩余可红冲金额；"
                + "3.审核通过后可按信息表开具红字发票。", "RedInfoHelper_3", "imc-sim-formplugin", new Object[0]);
        // The fourth note is appended only when the blue invoice is a deduction invoice.
        if (deduction) {
            text = text + ResManager.loadKDString("4.原蓝票为差额征税发票，红字信息表只能有一行明细。", "RedInfoHelper_4", "imc-sim-formplugin",
                    new Object[0]);
        }
        Label label = plugin.getView().getControl("describe");
        label.setText(text);
    }

    /**
     * 删除以该信息表编号生成、尚未开具成功的待开发票
     */
    public static void queryWaitInvoiceByInfoCodeThenDelete(DynamicObject redInfo) {
        String infoCode = redInfo.getString("infocode");
        if (StringUtils.isBlank(infoCode)) {
            return;
        }
        // Invoices already issued successfully are kept; the rest are deleted in one call by
        // primary key.
        DynamicObject[] waits = BusinessDataServiceHelper.load("sim_vatinvoice", "id,infocode,issuestatus",
                new QFilter("infocode", "=", infoCode).and("issuestatus", "!=", IssueStatusEnum.ok.getCode()).toArray());
        if (waits.length > 0) {
            DeleteServiceHelper.delete("sim_vatinvoice", new QFilter("id", "in",
                    Arrays.stream(waits).map(DynamicObject::getPkValue).collect(Collectors.toList())).toArray());
        }
    }

    /**
     * 由审核通过的红字信息表生成红字发票（sim_vatinvoice）
     */
    public static DynamicObject redInfoToInvoice(DynamicObject redInfo) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : new String[]{"invoicetype", "jqbh", "terminalno", "buyername", "buyertaxno", "buyeraddr", "buyerbank",
                "salername", "salertaxno", "saleraddr", "salerbank", "hsbz", "specialtype", "drawer", "payee", "reviewer",
                "originalinvoicecode", "originalinvoiceno", "infocode", "invoiceamount", "totaltax", "totalamount"}) {
            invoice.set(field, redInfo.get(field));
        }
        invoice.set("orgid", redInfo.get("org"));
        invoice.set("taxorg", redInfo.get("taxorg"));
        invoice.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        invoice.set("buyertype", "1");
        invoice.set("orderno", UUID.next());
        invoice.set("billno", redInfo.getString("billno"));
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("invoiceremark", String.format(ResManager.loadKDString("开具红字增值税专用发票信息表编号%s", "RedInfoHelper_5",
                "imc-sim-formplugin", new Object[0]), redInfo.getString("infocode")));
        invoice.set("invoicingoperator", RequestContext.get().getCurrUserId());
        invoice.set("billdate", new Date());
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject redItem : redInfo.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            for (String field : new String[]{"goodsname", "goodscode", "specification", "unit", "num", "unitprice", "taxrate", "amount",
                    "tax", "rowtype", "taxpremark", "taxprecon", "zerotaxmark"}) {
                item.set(field, redItem.get(field));
            }
            // Each row's tax-inclusive amount is computed here, for example -100 + -13 = -113.
            item.set("taxamount", redItem.getBigDecimal("amount").add(redItem.getBigDecimal("tax")));
        }
        return invoice;
    }

    /**
     * 虚拟设备：本地生成16位信息表编号，直接审核通过
     */
    public static void submitVirtualRedInfo(DynamicObject redInfo) {
        // A 10-character timestamp plus a 6-digit counter modulo 1000000 gives the 16-character
        // code.
        String infoCode = new SimpleDateFormat("yyMMddHHmm").format(new Date()) + String.format("%06d", SERIAL.incrementAndGet() % 1000000);
        // Passing TZD0000 makes setUploaded set status 3 at once, with no channel call.
        setUploaded(redInfo, infoCode, INFO_STATUS_OK, ResManager.loadKDString("审核通过", "RedInfoHelper_6", "imc-sim-formplugin", new Object[0]));
    }

    /**
     * 虚拟设备：直接撤销
     */
    public static void revokeRedInfo(DynamicObject redInfo) {
        setRevoked(redInfo);
    }

    public static void submitHostModeRedInfo(List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        submitByChannel(TaxInvoiceServiceClient.CHANNEL_HOST_MODE, successObjs, redInfo, operationResult);
    }

    public static void submitBwServerRedInfo(List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        submitByChannel(TaxInvoiceServiceClient.CHANNEL_BW_SERVER, successObjs, redInfo, operationResult);
    }

    public static void submitLyServerRedInfo(List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        submitByChannel(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, successObjs, redInfo, operationResult);
    }

    /**
     * 经税控组件上传（isComponentBw：百望金税盘）
     */
    public static void submitRedInfoToComponent(List<DynamicObject> successObjs, DynamicObject redInfo, boolean isComponentBw,
            OperationResult operationResult) {
        // Written onto the sheet before the send so that it is part of the uploaded data.
        redInfo.set("componenttype", isComponentBw ? "1" : "0");
        submitByChannel(TaxInvoiceServiceClient.CHANNEL_COMPONENT, successObjs, redInfo, operationResult);
    }

    public static void componentRevoke(List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        revokeByChannel(TaxInvoiceServiceClient.CHANNEL_COMPONENT, successObjs, redInfo, operationResult);
    }

    private static void submitByChannel(String channel, List<DynamicObject> successObjs, DynamicObject redInfo,
            OperationResult operationResult) {
        // On success the response must carry infocode, status and statusmsg, and the sheet is
        // added to successObjs for the caller to save.
        MsgResponse response = TaxInvoiceServiceClient.send(channel, "redInfoUpload", TaxInvoiceServiceClient.toJson(redInfo));
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject resp = JSON.parseObject(response.getRespData());
            setUploaded(redInfo, resp.getString("infocode"), resp.getString("status"), resp.getString("statusmsg"));
            successObjs.add(redInfo);
        } else {
            // On failure the status fields are left as they are, the message is cut to 200 chars
            // with StringUtils.left, and the error is reported against the sheet's serial number.
            redInfo.set("statusdescribe", StringUtils.left(response.getErrorMsg(), 200));
            operationResult.addErrorInfo(buildValidationErrorInfo(redInfo, String.format(ResManager.loadKDString("信息表流水号%1$s上传失败：%2$s",
                    "RedInfoHelper_7", "imc-sim-formplugin", new Object[0]), redInfo.getString("infoserialno"), response.getErrorMsg())));
        }
    }

    /**
     * Sends only the sheet code, seller tax number and device number, and marks the sheet revoked
     * only on success.
     */
    static void revokeByChannel(String channel, List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        JSONObject data = new JSONObject();
        data.put("infocode", redInfo.getString("infocode"));
        data.put("salertaxno", redInfo.getString("salertaxno"));
        data.put("jqbh", redInfo.getString("jqbh"));
        MsgResponse response = TaxInvoiceServiceClient.send(channel, "redInfoRevoke", data);
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            setRevoked(redInfo);
            successObjs.add(redInfo);
        } else {
            operationResult.addErrorInfo(buildValidationErrorInfo(redInfo, String.format(ResManager.loadKDString("信息表%1$s撤销失败：%2$s",
                    "RedInfoHelper_8", "imc-sim-formplugin", new Object[0]), redInfo.getString("infocode"), response.getErrorMsg())));
        }
    }

    private static void setUploaded(DynamicObject redInfo, String infoCode, String infoStatus, String describe) {
        redInfo.set("infocode", infoCode);
        redInfo.set("infostatus", infoStatus);
        redInfo.set("statusdescribe", describe);
        // Only TZD0000 sets status 3; any other info status sets "2". Submitter and submit time
        // are stamped in either case.
        redInfo.set("status", INFO_STATUS_OK.equals(infoStatus) ? STATUS_UPLOADED : "2");
        redInfo.set("submitter", RequestContext.get().getCurrUserId());
        redInfo.set("submitdate", new Date());
    }

    private static void setRevoked(DynamicObject redInfo) {
        redInfo.set("status", STATUS_REVOKED);
        redInfo.set("infostatus", INFO_STATUS_REVOKED);
        redInfo.set("statusdescribe", ResManager.loadKDString("已撤销", "RedInfoHelper_9", "imc-sim-formplugin", new Object[0]));
    }

    /**
     * 经税控组件下载红字信息表
     */
    public static Resp93007 downloadRedInfo(RedInfoDownloadRequestDTO request, long orgId) {
        JSONObject query = new JSONObject();
        // Maps the request fields onto the query keys the component channel reads.
        query.put("salertaxno", request.getXhf_nsrsbh());
        query.put("buyertaxno", request.getGhf_nsrsbh());
        query.put("infocode", request.getXxbbh());
        query.put("invoicetype", request.getFpzl());
        query.put("jqbh", request.getKjf_sbbh());
        query.put("applytime_start", request.getQstkrq());
        query.put("applytime_end", request.getJstkrq());
        MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_COMPONENT, "redInfoDownload", query);
        // A failed download throws instead of returning a partial response.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(String.format(ResManager.loadKDString("下载失败，%s", "RedInfoHelper_10", "imc-sim-formplugin",
                    new Object[0]), response.getErrorMsg()));
        }
        List<JSONObject> infos = JSON.parseArray(response.getRespData(), JSONObject.class);
        Resp93007 resp = new Resp93007();
        // The record count is simply the size of the parsed list.
        resp.setZjls(infos.size());
        resp.setHzxxb(infos);
        return resp;
    }

    public static Resp93007 dynamicObjectBuildResp93007(int total, List<DynamicObject> redInfos) {
        Resp93007 resp = new Resp93007();
        // The total is given by the caller and can differ from the list size.
        resp.setZjls(total);
        resp.setHzxxb(redInfos.stream().map(TaxInvoiceServiceClient::toJson).collect(Collectors.toList()));
        return resp;
    }

    /**
     * 下载的红字信息表转单据：库中已有同编号的为 update（更新状态），否则为 save（新单据）
     */
    public static List<Pair<String, List<DynamicObject>>> convertResp93007ToDynamicObject(List<JSONObject> infos, long orgId, String jqbh) {
        List<DynamicObject> saves = new ArrayList<>();
        List<DynamicObject> updates = new ArrayList<>();
        for (JSONObject info : infos) {
            String infoCode = info.getString("infocode");
            // A blank code skips the lookup, so such a record is always saved as a new sheet.
            DynamicObject existing = StringUtils.isBlank(infoCode) ? null : BusinessDataServiceHelper.loadSingle(RED_INFO,
                    "infocode,status,infostatus,statusdescribe", new QFilter("infocode", "=", infoCode).toArray());
            if (existing != null) {
                existing.set("infostatus", info.getString("status"));
                existing.set("statusdescribe", info.getString("statusmsg"));
                // Revoked always sets status 5; approved raises only status "2" to 3, so an issued
                // or revoked local sheet keeps its status.
                if (INFO_STATUS_REVOKED.equals(info.getString("status"))) {
                    existing.set("status", STATUS_REVOKED);
                } else if (INFO_STATUS_OK.equals(info.getString("status")) && "2".equals(existing.getString("status"))) {
                    existing.set("status", STATUS_UPLOADED);
                }
                updates.add(existing);
                continue;
            }
            DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject(RED_INFO);
            for (Map.Entry<String, Object> e : info.entrySet()) {
                // Copies only scalar top-level values; id, items and nested JSON are skipped so
                // the new sheet keeps its own key.
                if (!"items".equals(e.getKey()) && !"id".equals(e.getKey()) && !(e.getValue() instanceof JSONArray)
                        && !(e.getValue() instanceof JSONObject)) {
                    redInfo.set(e.getKey(), e.getValue());
                }
            }
            redInfo.set("infostatus", info.getString("status"));
            redInfo.set("statusdescribe", info.getString("statusmsg"));
            // Same status mapping as setUploaded, plus TZD0082 mapping to status 5.
            redInfo.set("status", INFO_STATUS_OK.equals(info.getString("status")) ? STATUS_UPLOADED
                    : INFO_STATUS_REVOKED.equals(info.getString("status")) ? STATUS_REVOKED : "2");
            redInfo.set("org", orgId);
            redInfo.set("jqbh", jqbh);
            redInfo.set("infosource", "3");
            redInfo.set("orderno", UUID.next());
            JSONArray items = info.getJSONArray("items");
            DynamicObjectCollection entry = redInfo.getDynamicObjectCollection("items");
            for (int i = 0; items != null && i < items.size(); i++) {
                DynamicObject item = entry.addNew();
                for (Map.Entry<String, Object> e : items.getJSONObject(i).entrySet()) {
                    // Row id and seq are not copied, so the new rows get their own.
                    if (!"id".equals(e.getKey()) && !"seq".equals(e.getKey())) {
                        item.set(e.getKey(), e.getValue());
                    }
                }
            }
            saves.add(redInfo);
        }
        // "save" comes before "update", and empty groups are left out, so empty input returns an
        // empty list.
        List<Pair<String, List<DynamicObject>>> pairs = new ArrayList<>(2);
        if (!saves.isEmpty()) {
            pairs.add(Pair.of("save", saves));
        }
        if (!updates.isEmpty()) {
            pairs.add(Pair.of("update", updates));
        }
        return pairs;
    }
}
