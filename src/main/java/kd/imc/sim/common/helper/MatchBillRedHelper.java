/*
 * Builds the documents that reverse blue invoices picked on a match bill. For digital invoices,
 * newRedConfirm copies the blue header into a new red confirmation. The caller adds negated lines
 * with addRedItem, apply totals them and submits to the all-electronic channel, and newRedInvoice
 * turns an accepted confirmation into an unissued red invoice. For tax-control invoices,
 * newTaxControlRedDoc builds the header, and the caller adds lines with addRedItem and then calls
 * sumItems. newRedHead stamps each red invoice or tax-control document with a fresh order number,
 * the red issue type, a not-issued status and the match bill's source bill ids.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * 匹配单红冲（数电工作台负数页与匹配单红冲操作共用）：按匹配到的蓝票明细申请红字确认单、凭确认单生成负数发票，
 * 税控蓝票按匹配明细生成负数发票或红字信息表
 */
public final class MatchBillRedHelper {

    /** 可开具红字发票的确认单状态：无需确认、购销双方已确认 */
    public static final List<String> USABLE = Arrays.asList(RedConfirmStatusEnum.NO_CONFIRM.getBillCode(),
            RedConfirmStatusEnum.ALL_CONFIRM.getBillCode());

    /**
     * Header fields copied unchanged from the blue invoice in both the confirmation and the
     * tax-control paths.
     */
    private static final String[] HEAD = {"salertaxno", "salername", "buyertaxno", "buyername", "invoicetype"};

    private MatchBillRedHelper() {
    }

    public static DynamicObject newRedConfirm(DynamicObject matchBill, Object blueId) {
        // Only the header is built here; rows are added afterwards through addRedItem.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle(blueId, "sim_vatinvoice");
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        for (String field : HEAD) {
            redConfirm.set(field, blue.get(field));
        }
        redConfirm.set("billno", matchBill.getString("billno"));
        redConfirm.set("org", matchBill.get("org"));
        redConfirm.set("applicant", "2");
        redConfirm.set("source", "10");
        redConfirm.set("redreason", matchBill.getString("redreason"));
        redConfirm.set("matchbillid", matchBill.getLong("id"));
        redConfirm.set("originalinvoiceid", blue.getPkValue());
        redConfirm.set("originalinvoicecode", blue.getString("invoicecode"));
        redConfirm.set("originalinvoiceno", blue.getString("invoiceno"));
        redConfirm.set("originalinvoicetype", blue.getString("invoicetype"));
        redConfirm.set("originalissuetime", blue.getDate("issuetime"));
        return redConfirm;
    }

    /**
     * 匹配到的蓝票明细记为红字确认单（或负数发票、红字信息表）的一行：金额、税额、数量取负
     */
    public static void addRedItem(DynamicObject redDoc, DynamicObject item, DynamicObject sub) {
        DynamicObject row = redDoc.getDynamicObjectCollection("items").addNew();
        // Falls back to the blue item's goods name when the matched row carries none.
        row.set("goodsname", StringUtils.defaultIfBlank(sub.getString("oriitemgoodsname"), item.getString("goodsname")));
        row.set("specification", sub.get("oriitemspecification"));
        row.set("unit", sub.get("oriitemunit"));
        row.set("taxrate", sub.getBigDecimal("oritaxrate"));
        row.set("unitprice", sub.get("oriitemunitprice"));
        // A missing quantity stays null, while amount and tax are always negated. Example: amount
        // 100 and tax 13 become -100 and -13.
        row.set("num", sub.get("oriitemnum") == null ? null : sub.getBigDecimal("oriitemnum").negate());
        row.set("amount", sub.getBigDecimal("oriitemamount").negate());
        row.set("tax", sub.getBigDecimal("oriitemtax").negate());
        // Reads back the already negated values, so the example row gets taxamount -113.
        row.set("taxamount", row.getBigDecimal("amount").add(row.getBigDecimal("tax")));
        row.set("originalseq", sub.get("oriitemseq"));
        row.set("originseq", sub.get("oriitemseq"));
        row.set("originalinvoiceitemid", sub.get("oriitemid"));
    }

    /**
     * Adds up the rows as stored, so rows from addRedItem give negative totals and no rows give
     * zeros; call it after the last row is added.
     */
    public static void sumItems(DynamicObject redDoc) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject row : redDoc.getDynamicObjectCollection("items")) {
            amount = amount.add(row.getBigDecimal("amount"));
            tax = tax.add(row.getBigDecimal("tax"));
        }
        redDoc.set("invoiceamount", amount);
        redDoc.set("totaltax", tax);
        redDoc.set("totalamount", amount.add(tax));
    }

    /**
     * 向税局申请：成功时写确认单编号与状态，失败时记录原因
     */
    public static boolean apply(DynamicObject redConfirm, List<String> errors) {
        // Totals are recomputed first so the request header agrees with the rows.
        sumItems(redConfirm);
        RedConfirmBillApplyRequest request = new RedConfirmBillApplyRequest();
        RedConfirmBillHelper.buildRedConfirmApply(request, redConfirm);
        MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_ALL_ELE, "redConfirmApply", request);
        // On success the confirmation number and status are read from the response JSON, and the
        // upload is marked with "1".
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            JSONObject resp = JSON.parseObject(response.getRespData());
            redConfirm.set("number", resp.getString("hzfpxxqrdbh"));
            redConfirm.set("confirmstatus", resp.getString("hzqrxxztDm"));
            redConfirm.set("uploadstatus", "1");
            return true;
        }
        // On failure the reason is stored on the confirmation and "invoice number：message" is
        // appended to the caller's list, which can collect errors from many calls.
        RedConfirmBillHelper.setFailReason(redConfirm, response.getErrorMsg());
        errors.add(redConfirm.getString("originalinvoiceno") + "：" + response.getErrorMsg());
        return false;
    }

    /**
     * 凭红字确认单生成负数发票（未开具），来源单据为匹配单的负数单据
     */
    public static DynamicObject newRedInvoice(DynamicObject redConfirm, String account, Object matchBillId) {
        // Copies the totals from the confirmation, so apply or sumItems must have run before this.
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : new String[]{"billno", "salertaxno", "salername", "buyertaxno", "buyername", "invoicetype", "redreason",
            "originalinvoicecode", "originalinvoiceno", "invoiceamount", "totaltax", "totalamount"}) {
            invoice.set(field, redConfirm.get(field));
        }
        invoice.set("orgid", redConfirm.get("org"));
        // The confirmation number becomes the invoice's info code.
        invoice.set("infocode", redConfirm.getString("number"));
        invoice.set("account", account);
        newRedHead(invoice, matchBillId);
        // Only amounts and goods fields are copied per row; the original sequence and item id stay
        // on the confirmation.
        for (DynamicObject row : redConfirm.getDynamicObjectCollection("items")) {
            DynamicObject item = invoice.getDynamicObjectCollection("items").addNew();
            for (String field : new String[]{"goodsname", "specification", "unit", "taxrate", "unitprice", "num", "amount", "tax", "taxamount"}) {
                item.set(field, row.get(field));
            }
        }
        return invoice;
    }

    /**
     * 税控蓝票的负数发票或红字信息表（entity）：表头取蓝票，明细由调用方按匹配明细加入（addRedItem）后合计（sumItems）
     */
    public static DynamicObject newTaxControlRedDoc(DynamicObject matchBill, DynamicObject blue, String entity) {
        DynamicObject redDoc = BusinessDataServiceHelper.newDynamicObject(entity);
        for (String field : HEAD) {
            redDoc.set(field, blue.get(field));
        }
        for (String field : new String[]{"jqbh", "orgid", "iselepaper", "hsbz"}) {
            redDoc.set(field, blue.get(field));
        }
        redDoc.set("billno", matchBill.getString("billno"));
        redDoc.set("redreason", matchBill.getString("redreason"));
        redDoc.set("originalinvoicecode", blue.getString("invoicecode"));
        redDoc.set("originalinvoiceno", blue.getString("invoiceno"));
        redDoc.set("originalissuetime", blue.getDate("issuetime"));
        // Takes the id from the match bill itself, whereas newRedInvoice takes it from the caller.
        newRedHead(redDoc, matchBill.getPkValue());
        return redDoc;
    }

    private static void newRedHead(DynamicObject redDoc, Object matchBillId) {
        redDoc.set("orderno", UUID.next());
        redDoc.set("billdate", new Date());
        redDoc.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redDoc.set("issuestatus", IssueStatusEnum.none.getCode());
        // Distinct sbillid values of the relation rows whose tbillid is the match bill, joined by
        // commas, for example "a,b"; with no relation rows the value is an empty string.
        redDoc.set("sourcebillids", QueryServiceHelper.query("sim_matchbill_relation", "sbillid",
                new QFilter("tbillid", "=", matchBillId).toArray()).stream()
                .map(r -> r.getString("sbillid")).distinct().collect(Collectors.joining(",")));
    }
}
