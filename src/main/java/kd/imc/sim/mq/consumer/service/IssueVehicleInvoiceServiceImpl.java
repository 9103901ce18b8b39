/*
 * Issues a queued batch of vehicle invoices, given as order numbers, and skips records already
 * issued successfully. The batch is loaded in an order taken from the first record's organization
 * settings. It is then processed under a distributed lock keyed by the seller tax number and jqbh
 * of the first loaded record. Each invoice is marked underway, validated and issued through the
 * all-electronic or paper path, and failures are collected and saved at the end. The message is
 * acknowledged unless it was denied because the lock was busy.
 */
package kd.imc.sim.mq.consumer.service;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceIssueResponseDTO;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 机动车开票实现类
 */
public class IssueVehicleInvoiceServiceImpl extends AbstractIssueInvoiceService {
    private static final Log LOGGER = LogFactory.getLog(IssueVehicleInvoiceServiceImpl.class);

    @Override
    public void issueInvoice(Object msgBody, String messageId, boolean resend, MessageAcker ack) {
        // The body must be an ArrayList of order numbers, and the first one alone decides the
        // organization whose settings apply to the whole batch. An empty list makes get(0) throw
        // before any ack or deny is sent.
        ArrayList<String> orderNoList = (ArrayList<String>) msgBody;
        List<String> vehicleField = PropertieUtil.addFieldKey("sim_vatinvoice_vehicles");
        DynamicObject firstVehicle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice_vehicles",
                "orgid", new QFilter("orderno", "=", orderNoList.get(0)).toArray());

        // As used below, the left value decides whether one failure makes every later invoice in
        // the batch fail, and the right value is the sort field.
        Pair<Boolean, String> pair = getOrderByAndErrorContinue(DynamicObjectUtil.getDynamicObjectLongValue(firstVehicle.get("orgid")));
        pair = setOrderBy(vehicleField, pair);
        // Records already in the ok status are left out, so a resent message only retries what is
        // unfinished.
        DynamicObject[] vehicleInvoiceList = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles",
                String.join(",", vehicleField),
                new QFilter("orderno", "in", orderNoList.toArray())
                .and("issuestatus", "!=", IssueStatusEnum.ok.getCode()).toArray(),
                MessageFormat.format("{0} asc",pair.getRight()));
        if (vehicleInvoiceList.length == 0) {
            ack.discard(messageId);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.error("IssueVehicleInvoiceServiceImpl 未查询到非开票成功的数据：orderno--："
                        + msgBody);
            }
            return;
        }

        // The first record supplies the lock key for all records, so the batch is assumed to share
        // one seller tax number and jqbh.
        String lockKey = IssueInvoiceMqHelper.getIssueInvoiceLockKey(vehicleInvoiceList[0].getString("salertaxno"),
                vehicleInvoiceList[0].getString("jqbh"));
        boolean denied = false;
        try (DLock ignored = DLock.create(lockKey)) {
            if (!ignored.tryLock(1000)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("没有获取到锁，拒绝消息" + msgBody);
                }
                // 拒绝消息
                ack.deny(messageId);
                // This flag stops the finally block from acking a message that has just been
                // denied.
                denied = true;
                return;
            }
            List<DynamicObject> issueErrorInvoiceList = Lists.newArrayListWithCapacity(vehicleInvoiceList.length);
            for (DynamicObject vehicle : vehicleInvoiceList) {
                // With the flag on, once any earlier invoice has failed, each later one is marked
                // failed without being issued. For example, if the second of three fails
                // validation, the third gets the preceding-failure message.
                if (pair.getLeft() && issueErrorInvoiceList.size() > 0) {
                    updateInvoiceError(issueErrorInvoiceList, vehicle, ResManager.loadKDString("前置发票开票失败导致当前开票失败",
                            "IssueVehicleInvoiceServiceImpl_2", "imc-sim-formplugin"));
                } else {
                    // 更新开票状态为开票中
                    vehicle.set("issuestatus", IssueStatusEnum.underway.getCode());
                    // The underway status is saved before issuing, so it stays stored even if
                    // issuing throws.
                    ImcSaveServiceHelper.update(vehicle);
                    try {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("SimConsumer-开始进行开票orderno" + vehicle.getString("orderno"));
                        }
                        try {
                            VehicleInvoiceValidator.checkVehicleInvoice(vehicle);
                        } catch (MsgException ex) {
                            LOGGER.info("SimConsumer校验失败 " + ex.getErrorMsg());
                            updateInvoiceError(issueErrorInvoiceList, vehicle, ex.getErrorMsg());
                            // The invoice is already in the error list, so skipping the issue call
                            // is enough.
                            continue;
                        }
                        VehicleInvoiceIssueResponseDTO
                                response = issueAllVehicleInvoice(vehicle);
                        IssueInvoiceService.handleVehicleInvoiceIssueResponse(response, vehicle);
                        // Both SUCCESS and SUBMITED count as not failed. Any other code adds the
                        // record to the error list, which also triggers the cascade above.
                        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode()) && !ErrorType.SUBMITED.getCode().equals(response.getErrorCode())) {
                            issueErrorInvoiceList.add(vehicle);
                        }
                    } catch (Exception e) {
                        LOGGER.error("SimConsumer Exception：" + e.getMessage(), e);
                        updateInvoiceError(issueErrorInvoiceList, vehicle, e.getMessage());
                    }
                }
            }
            // Failed records are saved together once the loop ends, not one at a time.
            if (issueErrorInvoiceList.size() > 0) {
                ImcSaveServiceHelper.update(issueErrorInvoiceList);
            }
        } catch (Exception e) {
            // An exception that escapes the loop marks every record not yet in the ok status as
            // failed, with the message cut to 200. The message is still acked in finally.
            LOGGER.error("SimConsumer 开票异常", e);
            for (DynamicObject vehicle : vehicleInvoiceList) {
                if (IssueStatusEnum.ok.getCode().equals(vehicle.getString("issuestatus"))) {
                    continue;
                }
                vehicle.set("issuestatus", IssueStatusEnum
                        .getCode(ResManager.loadKDString("开票失败", "IssueVehicleInvoiceServiceImpl_7", "imc-sim-formplugin")));
                vehicle.set("result", GBKUtils.cutGBKString(e.getMessage(), 200));
            }
            ImcSaveServiceHelper.update(vehicleInvoiceList);
        } finally {
            if (!denied) {
                ack.ack(messageId);
            }
        }

    }

    /**
     * batchbelong maps to batchno and splitorder maps to billno. Any other field that is not among
     * the loaded vehicle fields also falls back to billno, so a field such as abc that is not
     * loaded becomes billno.
     */
    private Pair<Boolean, String> setOrderBy(List<String> vehicleField, Pair<Boolean, String> pair) {
        String orderBy = pair.getValue();
        switch (pair.getRight()) {
            case "batchbelong":
                orderBy = "batchno";
                break;
            case "splitorder":
                orderBy = "billno";
                break;
            default:
                if (!vehicleField.contains(pair.getRight())) {
                    orderBy = "billno";
                }
        }
        pair = Pair.of(pair.getLeft(), orderBy);
        return pair;
    }

    /**
     * The error text is cut to 160 with GBKUtils, which is shorter than the 200 used in the
     * batch-wide handler. Adding the record to the list both queues it for the final save and
     * counts as a failure for the cascade.
     */
    private void updateInvoiceError(List<DynamicObject> issueErrorInvoiceList, DynamicObject vehicle, String errMsg) {
        vehicle.set("issuestatus", IssueStatusEnum.failed
                .getCode());
        vehicle.set("result", GBKUtils.cutGBKString(errMsg, 160));
        issueErrorInvoiceList.add(vehicle);
    }


    /**
     * Only the all-electronic normal vehicle type goes through the electronic path. Every other
     * type is overwritten to the paper vehicle type before issuing, and the component's error code
     * and description are copied onto its response so both paths return the same shape.
     */
    public static VehicleInvoiceIssueResponseDTO issueAllVehicleInvoice(DynamicObject vehicle) {
        String invoiceType = vehicle.getString("invoicetype");
        VehicleInvoiceIssueResponseDTO response;
        if (InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode().equals(invoiceType)) {
            MsgResponse msgResponse = IssueInvoiceService.doIssueEleVehicleInvoice(vehicle);
            response = IssueInvoiceService.wrapMsgResponse(msgResponse);
        } else {
            vehicle.set("invoicetype", InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
            ComponentResponse<VehicleInvoiceIssueResponseDTO> comResponse = IssueInvoiceService.doIssueVehicleInvoice(vehicle);
            response = comResponse.getResponse();
            response.setErrorCode(comResponse.getErrcode());
            response.setDescription(comResponse.getDescription());
        }
        return response;
    }
}
