/*
 * Handles the reply to a red-flush request for one vehicle invoice. A reply whose errcode is not
 * the success code only adds a message to the caller's list. A successful reply builds a new red
 * sim_vatinvoice_vehicles record from the original and sets the original's invoicestatus to "3".
 * Both records are then saved in one call.
 */
package kd.imc.sim.formplugin.vehicle.control;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.common.service.IssueInvoiceService;

/**
 * 机动车发票批量红冲的结果处理
 */
public final class VehicleInvoiceBatchRedController {

    private static final String[] AMOUNT_FIELDS = {"totalamount", "totaltax", "invoiceamount"};

    private VehicleInvoiceBatchRedController() {
    }

    /**
     * 红冲成功时按蓝票生成红字机动车发票（金额取负，记原发票代码号码），蓝票置为全额红冲；失败时记下原因
     */
    public static void handleRespData(List<String> errorMsg, DynamicObject vehicle, JSONObject response) {
        // errorMsg belongs to the caller and is only appended to, so one list can collect failures
        // across a batch.
        if (!ErrorType.SUCCESS.getCode().equals(response.getString("errcode"))) {
            errorMsg.add(String.format(ResManager.loadKDString("发票号码%1$s红冲失败：%2$s", "VehicleInvoiceBatchRedController_0",
                    "imc-sim-formplugin", new Object[0]), vehicle.getString("invoiceno"), response.getString("description")));
            return;
        }
        DynamicObject red = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice_vehicles");
        // The red record starts from the original's values; the lines below overwrite what must
        // differ.
        DynamicObjectUtil.copyDynamicObject(vehicle, red, false, false, true);
        for (String field : AMOUNT_FIELDS) {
            // Each of the three amounts is negated, so totalamount 100.00 becomes -100.00.
            red.set(field, vehicle.getBigDecimal(field).negate());
        }
        // The _red suffix keeps billno and orderno distinct from the original's.
        red.set("billno", vehicle.getString("billno") + "_red");
        red.set("orderno", vehicle.getString("orderno") + "_red");
        red.set("issuetype", "1");
        // The original's code and number are kept as the original fields before the reply's new
        // code and number replace them.
        red.set("originalinvoicecode", vehicle.getString("invoicecode"));
        red.set("originalinvoiceno", vehicle.getString("invoiceno"));
        red.set("invoicecode", response.getString("invoicecode"));
        red.set("invoiceno", response.getString("invoiceno"));
        red.set("issuetime", IssueInvoiceService.handleIssueTime(response.getString("issuetime")));
        red.set("issuestatus", IssueStatusEnum.ok.getCode());
        red.set("invoicestatus", "0");
        vehicle.set("invoicestatus", "3");
        // Passing both records to one save call writes the new red invoice and the original's
        // status "3" together.
        ImcSaveServiceHelper.save(new DynamicObject[]{red, vehicle});
    }
}
