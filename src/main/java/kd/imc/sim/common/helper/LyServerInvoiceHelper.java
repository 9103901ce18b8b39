/*
 * Wraps tax device requests over the LY server channel: stock, blank void, invoice void, invoice
 * query and red-info download. Red-info revocation is delegated to RedInfoHelper.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 税控服务器（LyServer）开票帮助类：库存、空白作废、发票作废、发票查询、红字信息表下载与撤销
 */
public class LyServerInvoiceHelper {

    private LyServerInvoiceHelper() {
    }

    public static MsgResponse getInvoiceStock(String equipmentNo, String terminalNo, String invoiceType, String jqbh, String taxNo) {
        // equipmentNo is not sent; jqbh is the device and terminalNo the terminal, as in the BW
        // server helper.
        return TaxDeviceRequests.stock(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, taxNo, invoiceType, jqbh, terminalNo);
    }

    public static MsgResponse blankInvoiceAbolish(String taxNo, String invoiceCode, String invoiceType, String invoiceNo, String devNo) {
        // No terminal is passed for this channel. invoiceType goes ahead of invoiceCode in the
        // forwarded call.
        return TaxDeviceRequests.blankAbolish(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, taxNo, invoiceType, invoiceCode, invoiceNo,
                devNo, null);
    }

    public static void invoiceAbolish(DynamicObject invoice, String abolisher, MsgResponse msgResponse) {
        // This channel forwards the abolisher, and results land in msgResponse.
        TaxDeviceRequests.abolish(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, invoice, abolisher, msgResponse);
    }

    /**
     * 查询设备上开具的发票：{jqbh, invoicetype, startDate, endDate, terminalno}，应答为发票数组
     */
    public static MsgResponse getInvoice(JSONObject query) {
        // The query keys follow the comment above, using startDate and endDate where the BW server
        // query uses issuetime.
        return TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, "getInvoice", query);
    }

    /**
     * 下载红字信息表，应答为红字信息表数组
     */
    public static MsgResponse redInfoDownload(JSONObject query) {
        // Sent unchanged under redInfoDownload; the response data is an array of red info tables.
        return TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, "redInfoDownload", query);
    }

    public static void revokeRedInfo(List<DynamicObject> successObjs, DynamicObject redInfo, OperationResult operationResult) {
        // Same revocation path as host mode, differing only in channel.
        RedInfoHelper.revokeByChannel(TaxInvoiceServiceClient.CHANNEL_LY_SERVER, successObjs, redInfo, operationResult);
    }
}
