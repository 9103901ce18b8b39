/*
 * Sends paper invoice print jobs to the tax device channel chosen from the device's type, and
 * converts the device reply into a ComponentResponse.
 */
package kd.imc.sim.common.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.dto.PrintInvoiceDTO;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;
import kd.imc.sim.common.utils.DeviceUtil;

/**
 * 纸质发票打印
 */
public final class PaperPrintHelper {

    private PaperPrintHelper() {
    }

    /**
     * 打印页面的入参
     */
    public static Map<String, Object> getCustomParams(AbstractFormPlugin plugin) {
        return plugin.getView().getFormShowParameter().getCustomParams();
    }

    /**
     * 经开票设备打印发票（套打），应答的 errcode 为 0 表示打印成功
     */
    public static ComponentResponse<String> printInvoice(PrintInvoiceDTO printInvoice, String devNo) {
        // The DTO is converted to JSON by fastjson, then jqbh is added to name the target device.
        JSONObject data = (JSONObject) JSONObject.toJSON(printInvoice);
        data.put("jqbh", devNo);
        // The channel is derived from the device type that DeviceUtil reports for devNo.
        MsgResponse msgResponse = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.channelOf(DeviceUtil.getDevType(devNo), false),
                "printInvoice", data);
        ComponentResponse<String> response = new ComponentResponse<>();
        boolean success = ErrorType.SUCCESS.getCode().equals(msgResponse.getErrorCode());
        // Success maps to "0" whatever the SUCCESS code is, and failures keep the device error
        // code. Description and response data are copied either way.
        response.setErrcode(success ? "0" : msgResponse.getErrorCode());
        response.setDescription(msgResponse.getErrorMsg());
        response.setResponse(msgResponse.getRespData());
        return response;
    }
}
