/*
 * Sends one invoice through the component channel's invoicePush call. Only when the response code
 * equals the success code does it mark the invoice as pushed and, optionally, save it. A failed
 * push is logged with the invoice number and leaves the invoice unchanged.
 */
package kd.imc.sim.common.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 税控组件开具的发票推送到税务云（生成版式文件）
 */
public final class ImcPushInvoiceToIsmcService {

    private static final Log LOGGER = LogFactory.getLog(ImcPushInvoiceToIsmcService.class);

    private ImcPushInvoiceToIsmcService() {
    }

    /**
     * 推送成功的发票上传税务云状态置为1（已推送，待同步版式文件）
     *
     * @param save 是否保存上传状态
     */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean save) {
        MsgResponse response = TaxInvoiceServiceClient.send(TaxInvoiceServiceClient.CHANNEL_COMPONENT, "invoicePush",
                TaxInvoiceServiceClient.toJson(invoice));
        // Any non-success code returns early, so the status changes only after a successful
        // response.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            LOGGER.error("push invoice " + invoice.getString("invoiceno") + " to ismc failed: " + response.getErrorMsg());
            return;
        }
        invoice.set("uploadismcstatus", "1");
        if (save) {
            // With save false the caller must persist the status change itself.
            ImcSaveServiceHelper.update(invoice);
        }
    }
}
