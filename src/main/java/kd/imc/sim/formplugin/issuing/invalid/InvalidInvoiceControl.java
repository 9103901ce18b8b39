/*
 * Handles voided invoices on forms: it shows the result of a void dialog, checks that an invoice
 * can be viewed or reissued, and builds the reissue invoice. getReIssueInvoice calls
 * checkInvalidData first. It then either reuses the invoice referenced by reorderno or creates a
 * new one. It saves the voided invoice only when it creates a new reissue, and the returned
 * reissue is always left unsaved.
 */
package kd.imc.sim.formplugin.issuing.invalid;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;

/**
 * 作废发票：作废结果提示、作废重开
 */
public final class InvalidInvoiceControl {

    /** 作废重开的发票：购方类型 */
    private static final String BUYER_TYPE_REISSUE = "5";
    /** 被作废发票的重开状态：已重开 */
    private static final String REISSUED = "2";

    private InvalidInvoiceControl() {
    }

    /**
     * 作废弹窗返回的结果 {success 作废张数, defeat 失败张数, errmsg 失败原因}：全部成功时提示成功，否则列出失败的发票
     */
    public static void handlerInvalidSuccessOrErrorReturn(AbstractFormPlugin plugin, Object returnData) {
        // A JSONObject is used directly; anything else is parsed from its string form.
        JSONObject result = returnData instanceof JSONObject ? (JSONObject) returnData : JSON.parseObject(returnData.toString());
        int defeat = result.getIntValue("defeat");
        // The success count is reduced by the failure count, so success holds the total attempted.
        // For example, success 5 and defeat 2 show 3 succeeded and 2 failed. Missing keys read as
        // 0.
        int success = result.getIntValue("success") - defeat;
        if (defeat == 0) {
            plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("作废成功%s张发票", "InvalidInvoiceControl_0",
                    "imc-sim-formplugin", new Object[0]), success));
            return;
        }
        plugin.getView().showMessage(String.format(ResManager.loadKDString("作废成功%1$s张，失败%2$s张", "InvalidInvoiceControl_1",
                "imc-sim-formplugin", new Object[0]), success, defeat),
                String.join("\n", JSON.parseArray(result.getString("errmsg"), String.class)), MessageTypes.Default);
    }

    /**
     * 查看作废发票前校验：须为已作废的发票，空白作废的发票没有票面
     */
    public static void checkInvalidData(DynamicObject invoice) {
        // Status 6 is the voided status, as the message states. abolishtype 1 marks blank voiding,
        // which has no invoice face.
        if (!"6".equals(invoice.getString("invoicestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票%s不是作废状态", "InvalidInvoiceControl_2",
                    "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno")));
        }
        if ("1".equals(invoice.getString("abolishtype"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票%s为空白作废，没有票面内容", "InvalidInvoiceControl_3",
                    "imc-sim-formplugin", new Object[0]), invoice.getString("invoiceno")));
        }
    }

    /**
     * 作废发票的重开发票：已重开过但未开具成功的沿用上次的待开发票，否则按作废发票的票面新建（新流水号），
     * 作废发票记下重开流水号；重开发票归入批次 belongNo
     */
    public static DynamicObject getReIssueInvoice(DynamicObject invalidInvoice, String belongNo) {
        // Throws before any lookup if the invoice is not voided or was voided blank.
        checkInvalidData(invalidInvoice);
        DynamicObject reIssue = null;
        String reOrderNo = invalidInvoice.getString("reorderno");
        // reorderno links a voided invoice to its reissue by order number; a blank value means no
        // reissue has been made yet.
        if (StringUtils.isNotBlank(reOrderNo)) {
            reIssue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    new QFilter("orderno", "=", reOrderNo).toArray());
        }
        // A reissue that was already issued successfully blocks a second one; with any other
        // status the existing draft is reused.
        if (reIssue != null && IssueStatusEnum.ok.getCode().equals(reIssue.getString("issuestatus"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("发票%1$s已重开为发票%2$s，不能再次重开", "InvalidInvoiceControl_4",
                    "imc-sim-formplugin", new Object[0]), invalidInvoice.getString("invoiceno"), reIssue.getString("invoiceno")));
        }
        if (reIssue == null) {
            reIssue = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // After the voided invoice is copied, the fields tied to its issuing, voiding,
            // printing and reissue link are cleared so they do not carry over.
            DynamicObjectUtil.copyDynamicObject(invalidInvoice, reIssue, false, true, true);
            for (String field : new String[]{"invoicecode", "invoiceno", "issuetime", "checkcode", "abolishtype", "abolishreason",
                    "invaliddate", "printflag", "reorderno", "reissuestatus", "result"}) {
                reIssue.set(field, null);
            }
            // The new order number identifies the reissue and is written back to the voided
            // invoice below as reorderno.
            reIssue.set("orderno", UUID.next());
            reIssue.set("invoicestatus", "0");
            reIssue.set("issuestatus", IssueStatusEnum.none.getCode());
            reIssue.set("buyertype", BUYER_TYPE_REISSUE);
            invalidInvoice.set("reorderno", reIssue.getString("orderno"));
            invalidInvoice.set("reissuestatus", REISSUED);
            // Only the voided invoice is saved here; the reissue it now points to is stored only
            // when the caller saves the returned object.
            ImcSaveServiceHelper.save(invalidInvoice);
        }
        // The batch is set on both reused and new reissues, overwriting any earlier batch of a
        // reused draft.
        reIssue.set("batchbelong", belongNo);
        return reIssue;
    }
}
