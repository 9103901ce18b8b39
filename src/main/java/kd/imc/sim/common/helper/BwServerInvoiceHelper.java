/*
 * Thin wrappers that send stock, blank-void, invoice-void and invoice-query requests to the tax
 * device service over the BW server channel.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 百望服务器设备的开票服务：库存、空白作废、发票作废、发票查询（应答为百望字段的发票数组）
 */
public final class BwServerInvoiceHelper {

    private BwServerInvoiceHelper() {
    }

    /**
     * @param equipmentNo 设备编号
     * @param jqbh        金税盘机器编号
     */
    public static MsgResponse getInvoiceStock(String equipmentNo, String terminalNo, String invoiceType, String jqbh, String taxNo) {
        // equipmentNo is not forwarded. jqbh fills the device slot and terminalNo the terminal
        // slot.
        return TaxDeviceRequests.stock(TaxInvoiceServiceClient.CHANNEL_BW_SERVER, taxNo, invoiceType, jqbh, terminalNo);
    }

    public static MsgResponse blankInvoiceAbolish(String taxNo, String invoiceCode, String invoiceType, String invoiceNo, String devNo,
            String terminalNo) {
        // Forwarded order differs from this method's signature: invoiceType goes ahead of
        // invoiceCode, and devNo and terminalNo come last.
        return TaxDeviceRequests.blankAbolish(TaxInvoiceServiceClient.CHANNEL_BW_SERVER, taxNo, invoiceType, invoiceCode, invoiceNo,
                devNo, terminalNo);
    }

    public static void invoiceAbolish(DynamicObject invoice, MsgResponse msgResponse) {
        // No abolisher is passed (null). The outcome is written into msgResponse rather than
        // returned.
        TaxDeviceRequests.abolish(TaxInvoiceServiceClient.CHANNEL_BW_SERVER, invoice, null, msgResponse);
    }

    /**
     * 查询设备上开具的发票：{salertaxno, jqbh, invoicetype, issuetime 起始日, terminalno}
     */
    public static MsgResponse getInvoice(JSONObject query) {
        // The query is sent as-is under the getInvoice operation, so callers build the keys listed
        // in the comment above.
        return TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_BW_SERVER, "getInvoice", query);
    }
}
