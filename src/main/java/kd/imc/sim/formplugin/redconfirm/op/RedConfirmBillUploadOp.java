/*
 * Uploads each red confirmation bill in the operation to the tax platform, choosing the channel by
 * the applicant's tax number: one channel sends an apply request built from the bill, the other
 * posts an issue-style request. The upload status, number, uuid, confirm status and fail reason
 * are written back on each bill, and failures are reported as operation errors. All bills are
 * saved at the end of the transaction. Only the successful bills are kept as the operation's data
 * entities, matched to their negative bills, and then assigned asynchronously after the
 * transaction.
 */
package kd.imc.sim.formplugin.redconfirm.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.service.LqptService;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;
import kd.imc.sim.common.dto.allele.issue.AllEleIssueRequestDTO;
import kd.imc.sim.common.helper.NegativeBillMatchHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 Description: 红字确认单上传
 */
public class RedConfirmBillUploadOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // 查询所有字段
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_red_confirm_bill", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObj = new ArrayList<>(dataEntities.length);
        // Optional account passed in the operation variables; when it is absent it stays empty and
        // the request keeps whatever account the built request already holds (see the blank check
        // below).
        String account = getOption().containsVariable("account") ? getOption().getVariableValue("account") : "";

        for (DynamicObject redConfirmBill : dataEntities) {
            String taxNo ;
            // Applicant "2" uses the seller tax number; any other value, including null, falls
            // back to the buyer's.
            if("2".equals(redConfirmBill.getString("applicant"))){
                // 销方申请
                taxNo = redConfirmBill.getString("salertaxno");
            }else {
                taxNo = redConfirmBill.getString("buyertaxno");
            }
            // The tax number alone decides the channel, and the bill is handled entirely inside
            // the branch taken.
            if(EnterpriseHelper.isLqptChannel(taxNo)){
                // 乐企通道上传
                redConfirmUploadLq(redConfirmBill,taxNo,successObj);
            }else {
                // 全电通道上传
                AllEleIssueRequestDTO allEleIssueRequestDTO = AllEleIssueInvoiceImpl.buildIssueInvoide(redConfirmBill);
                if (StringUtils.isNotBlank(account)) {
                    allEleIssueRequestDTO.setAccount(account);
                }
                allEleIssueRequestDTO.setRequest_path(AllEleInterfaceTypeEnum.RED_CONFIRM_BILL_APPLY.getRequestPath());
                RedConfirmBillHelper.addOriginalSeq(allEleIssueRequestDTO);
                AllEleResponseDTO<AllEleRedConfirmBillUploadResponseDTO> response = AllEleServiceHelper.doPost(taxNo, allEleIssueRequestDTO, AllEleRedConfirmBillUploadResponseDTO.class);
                if (response.getSuccess()) {
                    AllEleRedConfirmBillUploadResponseDTO uploadResponse = response.getData();
                    // A response with no uuid but a 16-character bill number counts as a failure
                    // even though the call succeeded; for example, a blank uuid with a
                    // 15-character number goes to the success branch instead.
                    if (StringUtils.isBlank(uploadResponse.getGovRedConfirmBillUuid()) &&
                            StringUtils.isNotBlank(uploadResponse.getRedConfirmBillNo()) &&
                            uploadResponse.getRedConfirmBillNo().length() == 16) {
                        //该蓝票已存在红字信息表时直接把状态改为失败
                        redConfirmBill.set("uploadstatus", "2");
                        redConfirmBill.set("failreason", "该蓝票存在红字信息表");
                        operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                                String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                                        "imc-sim-formplugin", new Object[0]), redConfirmBill.getString("orderno"),
                                        response.getDescription())));
                    } else {
                        redConfirmBill.set("uploadstatus", "1");
                        // The enter date comes back as text in yyyy-MM-dd HH:mm:ss form and is
                        // parsed here, whereas the other channel stamps the current time.
                        redConfirmBill.set("uploaddate", DateUtils.stringToDate(uploadResponse.getRedConfirmEnterDate(), "yyyy-MM-dd HH:mm:ss"));
                        redConfirmBill.set("govuuid", uploadResponse.getGovRedConfirmBillUuid());
                        redConfirmBill.set("number", uploadResponse.getRedConfirmBillNo());
                        redConfirmBill.set("confirmstatus", uploadResponse.getRedConfirmBillStatus());
                        redConfirmBill.set("failreason", "");
                        // Only for enteridentity "0" with confirm status no-confirm or
                        // buyer-confirm is the request's account stored on the bill; the drawer is
                        // then looked up from the seller tax number and that account, and is
                        // skipped when the account is blank.
                        if ("0".equals(redConfirmBill.getString("enteridentity")) &&
                                (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(redConfirmBill.getString("confirmstatus")) ||
                                        RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode().equals(redConfirmBill.getString( "confirmstatus")))) {
                            redConfirmBill.set("account", allEleIssueRequestDTO.getAccount());
                            if (StringUtils.isNotBlank(allEleIssueRequestDTO.getAccount())) {
                                redConfirmBill.set("drawer", AllEleAuthHelper.getDrawerByAccount(allEleIssueRequestDTO.getSalerTaxNo(),
                                        allEleIssueRequestDTO.getAccount()));
                            }
                        }
                        // Only bills in this list reach the negative-bill matching and the later
                        // assignment.
                        successObj.add(redConfirmBill);
                    }

                } else if (response.getErrcode().equals("1304")) {
                    //记录临时数据，待后续重新上传
                    redConfirmBill.set("uploadstatus", "3");
                    // The bill is marked "3" without an error entry; this temp row, keyed by order
                    // number and bill id with operate "0", is saved at once in its own save call
                    // rather than together with the bills.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_red_comfirm_bill_temp");
                    dynamicObject.set("orderno", redConfirmBill.getString("orderno"));
                    dynamicObject.set("operate", "0");
                    dynamicObject.set("createdate", new Date());
                    dynamicObject.set("redid", redConfirmBill.get("id"));
                    ImcSaveServiceHelper.save(dynamicObject);
                } else {
                    redConfirmBill.set("uploadstatus", "2");
                    // The fail reason goes through the helper here, whereas the blank-uuid case
                    // above writes it directly.
                    RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
                    operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                            String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                                    "imc-sim-formplugin", new Object[0]), redConfirmBill.getString("orderno"),
                                    response.getDescription())));
                }
            }

        }
        // Runs on the successful bills only, before anything is saved.
        new NegativeBillMatchHelper().writeInfoCode2MatchBill(successObj);
        // Narrows the operation's entities to the successful bills, so later stages such as the
        // after-transaction assignment see only those.
        e.setDataEntities(successObj.toArray(new DynamicObject[0]));
        // Saves the original array, so failed bills also keep their status and fail reason.
        ImcSaveServiceHelper.save(dataEntities);
    }

    /**
     * Does the same write-back as the other channel, but the upload date is the current time and
     * no account or drawer is recorded; on failure the error is added to the operation result and
     * the bill stays out of successObj.
     */
    private void redConfirmUploadLq(DynamicObject redConfirmBill,String taxNo, List<DynamicObject> successObj) {
        RedConfirmBillApplyRequest request = (RedConfirmBillApplyRequest) DynamicObjectUtil.dynamicObject2Bean(RedConfirmBillApplyRequest.class,
                redConfirmBill);
        // Set after the field mapping, so the tax number chosen by applicant overrides any value
        // the mapping produced.
        request.setNsrsbh(taxNo);
        RedConfirmBillHelper.buildRedConfirmApply(request, redConfirmBill);
        LqptResponse response = new LqptService().send(request);
        if(response.success()){
            redConfirmBill.set("uploadstatus", "1");
            RedConfirmBillApplyResponse data = (RedConfirmBillApplyResponse)response.getData();
            redConfirmBill.set("uploaddate", new Date());
            redConfirmBill.set("govuuid", data.getUuid());
            redConfirmBill.set("number", data.getHzfpxxqrdbh());
            redConfirmBill.set("confirmstatus", data.getHzqrxxztDm());
            redConfirmBill.set("failreason", "");
            successObj.add(redConfirmBill);
        }else {
            redConfirmBill.set("uploadstatus", "2");
            RedConfirmBillHelper.setFailReason(redConfirmBill, response.getDescription());
            operationResult.addErrorInfo(RedInfoHelper.buildValidationErrorInfo(redConfirmBill,
                    String.format(ResManager.loadKDString("流水号%1$s上传失败，%2$s", "RedConfirmBillUploadOp_1",
                            "imc-sim-formplugin", new Object[0]), redConfirmBill.getString("orderno"),
                            response.getDescription())));
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] redConfirmList = e.getDataEntities();
        // The context is captured on the calling thread because the pool runs the lambda later; it
        // is copied in before any helper call.
        RequestContext context = RequestContext.get();
        //异步执行分配任务
        ThreadPools.executeOnceIncludeRequestContext("assignRedConfirm", () -> {
            RequestContext.copyAndSet(context);
            RedConfirmBillHelper redConfirmBillHelper = new RedConfirmBillHelper();
            for (DynamicObject recConfirm : redConfirmList) {
                // Each bill is assigned on its own, with its org id and applicant, in a
                // one-element list.
                List<DynamicObject> redConfirms = new ArrayList<>(4);
                redConfirms.add(recConfirm);
                redConfirmBillHelper.assignRedConfirm(DynamicObjectUtil.getDynamicObjectLongValue(recConfirm.get("org")),
                        recConfirm.getString("applicant"), redConfirms);
            }
        });
    }
}
