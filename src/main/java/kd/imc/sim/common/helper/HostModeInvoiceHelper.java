/*
 * Sends stock, blank-void, invoice-void and red-info download requests over the host-mode channel.
 * Red-info revocation is delegated to RedInfoHelper with that channel.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 主机模式（托管、区块链）设备的开票服务：库存、空白作废、发票作废、红字信息表下载与撤销
 */
public final class HostModeInvoiceHelper {

    private HostModeInvoiceHelper() {
    }

    public static MsgResponse getInvoiceStock(String taxNo, String invoiceType, String devNo) {
        // No terminal is passed (null); devNo fills the device slot.
        return TaxDeviceRequests.stock(TaxInvoiceServiceClient.CHANNEL_HOST_MODE, taxNo, invoiceType, devNo, null);
    }

    public static MsgResponse blankInvoiceAbolish(String taxNo, String invoiceType, String devNo) {
        // Only tax number, type and device are sent. Invoice code, number and terminal are null.
        return TaxDeviceRequests.blankAbolish(TaxInvoiceServiceClient.CHANNEL_HOST_MODE, taxNo, invoiceType, null, null, devNo, null);
    }

    /**
     * 作废发票，结果写入 msgResponse
     */
    public static void invoiceAbolish(DynamicObject invoice, MsgResponse msgResponse) {
        // The abolisher is null for this channel.
        TaxDeviceRequests.abolish(TaxInvoiceServiceClient.CHANNEL_HOST_MODE, invoice, null, msgResponse);
    }

    /**
     * 下载红字信息表，应答为 {zjls, hzxxb}
     */
    public static MsgResponse redInfoDownload(JSONObject query) {
        // The query is passed unchanged; the response data has the shape noted in the comment
        // above.
        return TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_HOST_MODE, "redInfoDownload", query);
    }

    public static void revokeRedInfo(List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        // Arguments pass straight through with the host-mode channel, sharing RedInfoHelper's
        // revocation path with LyServerInvoiceHelper.
        RedInfoHelper.revokeByChannel(TaxInvoiceServiceClient.CHANNEL_HOST_MODE, successObjs, redInfo, operationResult);
    }
}
