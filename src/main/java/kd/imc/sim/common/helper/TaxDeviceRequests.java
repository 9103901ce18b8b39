/*
 * Builds the request bodies for three tax-device operations: a stock query, a blank-invoice void
 * and a void of an issued invoice. Each is sent through TaxInvoiceServiceClient on the channel the
 * caller chooses. The first two return the service response. abolish instead copies the result
 * into a response object that the caller supplies.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 税控设备开票服务的公共报文：库存、空白作废、发票作废
 */
final class TaxDeviceRequests {

    private TaxDeviceRequests() {
    }

    /**
     * Arguments are put into the body as given and are not checked here.
     */
    static MsgResponse stock(String channel, String taxNo, String invoiceType, String jqbh, String terminalNo) {
        JSONObject data = new JSONObject();
        data.put("salertaxno", taxNo);
        data.put("invoicetype", invoiceType);
        data.put("jqbh", jqbh);
        data.put("terminalno", terminalNo);
        return TaxInvoiceServiceClient.send(channel, "getInvoiceStock", data);
    }

    static MsgResponse blankAbolish(String channel, String taxNo, String invoiceType, String invoiceCode, String invoiceNo, String jqbh,
            String terminalNo) {
        JSONObject data = new JSONObject();
        data.put("salertaxno", taxNo);
        data.put("invoicetype", invoiceType);
        data.put("invoicecode", invoiceCode);
        data.put("invoiceno", invoiceNo);
        data.put("jqbh", jqbh);
        data.put("terminalno", terminalNo);
        // A blank void always records the current request user as the person who voided it.
        data.put("abolisher", RequestContext.get().getUserName());
        return TaxInvoiceServiceClient.send(channel, "blankInvoiceAbolish", data);
    }

    /**
     * 作废已开发票，结果（返回码、提示、应答）写入 out
     */
    static void abolish(String channel, DynamicObject invoice, String abolisher, MsgResponse out) {
        // Seller tax number, type, code, number and jqbh are read from the invoice record. Unlike
        // the other two requests, this body carries no terminalno.
        JSONObject data = new JSONObject();
        data.put("salertaxno", invoice.getString("salertaxno"));
        data.put("invoicetype", invoice.getString("invoicetype"));
        data.put("invoicecode", invoice.getString("invoicecode"));
        data.put("invoiceno", invoice.getString("invoiceno"));
        data.put("jqbh", invoice.getString("jqbh"));
        // An explicit abolisher wins, and null falls back to the current request user's name.
        data.put("abolisher", abolisher == null ? RequestContext.get().getUserName() : abolisher);
        MsgResponse response = TaxInvoiceServiceClient.send(channel, "invoiceAbolish", data);
        // Only the error code, message and response data of out are overwritten, and its other
        // fields keep their values.
        out.setErrorCode(response.getErrorCode());
        out.setErrorMsg(response.getErrorMsg());
        out.setRespData(response.getRespData());
    }
}
