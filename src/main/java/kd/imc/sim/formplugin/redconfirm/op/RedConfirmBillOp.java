package kd.imc.sim.formplugin.redconfirm.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.enums.CancelRedEum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.invoice.RemarkTemplateHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单的税局操作：确认（btn_confirm）、拒绝（btn_refuse）、撤销（btn_revoke）、凭确认单开具红票（issue）；
 * 列表的批量操作（batch_*、btn_red）只校验所选单据并在结果信息中返回申请方税号，由列表交给后台任务逐张处理
 */
public class RedConfirmBillOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String opKey = e.getOperationKey();
        List<DynamicObject> passed = new ArrayList<>();
        String taxNo = null;
        for (DynamicObject redConfirm : e.getDataEntities()) {
            String error = check(opKey, redConfirm);
            if (error == null && !opKey.startsWith("batch_") && !"btn_red".equals(opKey)) {
                error = execute(opKey, redConfirm);
            }
            if (error != null) {
                operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirm,
                        String.format(ResManager.loadKDString("红字确认单%1$s：%2$s", "RedConfirmBillOp_0", "imc-sim-formplugin",
                                new Object[0]), StringUtils.defaultIfBlank(redConfirm.getString("number"), redConfirm.getString("billno")), error)));
                continue;
            }
            taxNo = partyTaxNo(opKey, redConfirm);
            passed.add(redConfirm);
        }
        DynamicObject[] rows = passed.toArray(new DynamicObject[0]);
        e.setDataEntities(rows);
        if (opKey.startsWith("batch_") || "btn_red".equals(opKey)) {
            JSONObject json = new JSONObject();
            json.put("taxNo", taxNo);
            json.put("org", getOption().getVariableValue("org", ""));
            json.put("statusDescription", getOption().getVariableValue("statusDescription", ""));
            JSONObject arParam = BotpHelper.cancelOrRedArInvoice(rows, CancelRedEum.ISSUE_RED_CONFIRM);
            if ("btn_red".equals(opKey) && arParam.getIntValue("billPksSize") > 0) {
                json.put("cancelOrRedArInvoiceBillPks", arParam);
            }
            operationResult.setMessage(json.toJSONString());
        } else {
            ImcSaveServiceHelper.save(rows);
        }
    }

    /** 操作的前提，不满足时返回原因 */
    private static String check(String opKey, DynamicObject redConfirm) {
        String status = redConfirm.getString("confirmstatus");
        boolean uploaded = "1".equals(redConfirm.getString("uploadstatus"));
        switch (opKey) {
            case "batch_submit":
                return uploaded ? ResManager.loadKDString("已上传，不能再次提交", "RedConfirmBillOp_1", "imc-sim-formplugin", new Object[0]) : null;
            case "batch_confirm":
            case "batch_refuse":
            case "btn_confirm":
            case "btn_refuse":
                return uploaded && isWaiting(status) ? null
                        : ResManager.loadKDString("不是待确认的状态", "RedConfirmBillOp_2", "imc-sim-formplugin", new Object[0]);
            case "batch_revoke":
            case "btn_revoke":
                return uploaded && (isWaiting(status) || isConfirmed(status)) && StringUtils.isBlank(redConfirm.getString("invoiceno")) ? null
                        : ResManager.loadKDString("未上传、已作废或已开具红票，不能撤销", "RedConfirmBillOp_3", "imc-sim-formplugin", new Object[0]);
            default:
                if (!uploaded || !isConfirmed(status)) {
                    return ResManager.loadKDString("购销双方未确认，不能开具红票", "RedConfirmBillOp_4", "imc-sim-formplugin", new Object[0]);
                }
                return StringUtils.isBlank(redConfirm.getString("invoiceno")) ? null : String.format(ResManager.loadKDString(
                        "已开具红票%s", "RedConfirmBillOp_5", "imc-sim-formplugin", new Object[0]), redConfirm.getString("invoiceno"));
        }
    }

    private String execute(String opKey, DynamicObject redConfirm) {
        if ("issue".equals(opKey)) {
            return issue(redConfirm);
        }
        JSONObject request = new JSONObject();
        request.put("request_path", ("btn_revoke".equals(opKey) ? AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_REVOKE
                : AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_CONFIRM).getRequestPath());
        request.put("account", getOption().getVariableValue("account", redConfirm.getString("account")));
        request.put("redConfirmBillNo", redConfirm.getString("number"));
        request.put("confirmType", "btn_refuse".equals(opKey) ? "N" : "Y");
        AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(partyTaxNo(opKey, redConfirm),
                request, AllEleRedConfirmBillUploadResponseDTO.class);
        if (!response.getSuccess()) {
            return response.getDescription();
        }
        redConfirm.set("confirmstatus", response.getData().getRedConfirmBillStatus());
        return null;
    }

    /** 凭确认单开具数电红票：红票（sim_vatinvoice）取确认单的购销方、原蓝票、金额与明细，确认单编号为其信息表编号 */
    private String issue(DynamicObject redConfirm) {
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : new String[]{"invoicetype", "buyername", "buyertaxno", "salername", "salertaxno", "originalinvoicecode",
                "originalinvoiceno", "invoiceamount", "totaltax", "totalamount", "drawer", "buyeremail", "buyerphone"}) {
            invoice.set(field, redConfirm.get(field));
        }
        String sellerOrg = getOption().getVariableValue("sellerOrgPk", "");
        invoice.set("orgid", StringUtils.isNumeric(sellerOrg) ? Long.valueOf(sellerOrg) : redConfirm.get("org"));
        invoice.set("infocode", redConfirm.getString("number"));
        invoice.set("issuetype", "1");
        invoice.set("orderno", UUID.next());
        invoice.set("billno", redConfirm.getString("billno"));
        invoice.set("billdate", new Date());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("account", getOption().getVariableValue("account", redConfirm.getString("account")));
        invoice.set("invoicingoperator", RequestContext.get().getCurrUserId());
        invoice.set("invoiceremark", StringUtils.defaultString(redConfirm.getString("remark"))
                + RemarkTemplateHelper.generateRedAllEleRemark(redConfirm.getString("number"), redConfirm.getString("originalinvoiceno")));
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject redItem : redConfirm.getDynamicObjectCollection("items")) {
            DynamicObject item = items.addNew();
            for (String field : new String[]{"goodsname", "goodscode", "specification", "unit", "num", "unitprice", "taxrate", "amount",
                    "tax", "taxamount", "rowtype"}) {
                item.set(field, redItem.get(field));
            }
        }
        MsgResponse response = IssueInvoiceService.doIssueInvoice(invoice);
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            redConfirm.set("issuestatus", IssueStatusEnum.failed.getCode());
            RedConfirmBillHelper.setFailReason(redConfirm, response.getErrorMsg());
            ImcSaveServiceHelper.save(redConfirm);
            return response.getErrorMsg();
        }
        redConfirm.set("issuestatus", IssueStatusEnum.ok.getCode());
        redConfirm.set("invoiceno", invoice.getString("invoiceno"));
        redConfirm.set("issuedate", invoice.getDate("issuetime"));
        redConfirm.set("failreason", "");
        return null;
    }

    /** 操作方的税号：确认、拒绝由待确认的一方（销方录入待购方确认为购方，购方录入待销方确认为销方），其余为申请方 */
    private static String partyTaxNo(String opKey, DynamicObject redConfirm) {
        if (opKey.endsWith("_confirm") || opKey.endsWith("_refuse")) {
            return RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(redConfirm.getString("confirmstatus"))
                    ? redConfirm.getString("buyertaxno") : redConfirm.getString("salertaxno");
        }
        return "issue".equals(opKey) || "btn_red".equals(opKey) ? redConfirm.getString("salertaxno") : RedConfirmBillHelper.getApplyTaxNo(redConfirm);
    }

    private static boolean isWaiting(String status) {
        return RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(status) || RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode().equals(status);
    }

    private static boolean isConfirmed(String status) {
        return RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(status) || RedConfirmStatusEnum.ALL_CONFIRM.getBillCode().equals(status);
    }
}
