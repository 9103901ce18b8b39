/*
 * Pushes a scanned-code invoice to the configured bdm_mcloud url. The outcome is recorded on the
 * invoice's existing invsm_qr_callback_log rows for the M_CLOUDE bus type. No rows are ever
 * created here, so an invoice with no pending row leaves no record.
 */
package kd.imc.bdm.common.util;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.constant.table.InvsmQrCallbackLogConstant;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 扫码开票的发票推送到移动云卡包（地址取配置 bdm_mcloud.url），结果记入推送记录 invsm_qr_callback_log
 */
public final class CallbackMcloudUtil {

    private static final Log LOGGER = LogFactory.getLog(CallbackMcloudUtil.class);
    private static final String QR_CALLBACK_LOG = "invsm_qr_callback_log";

    private CallbackMcloudUtil() {
    }

    public static void dealInvoice2Mcloud(DynamicObject invoice) {
        // An ordered body of ten invoice fields as stored, plus issuetime as text.
        JSONObject body = new JSONObject(true);
        for (String field : new String[]{"invoicecode", "invoiceno", "invoicetype", "salertaxno", "salername", "buyername",
            "buyertaxno", "buyerphone", "totalamount", "pdffileurl"}) {
            body.put(field, invoice.get(field));
        }
        body.put("issuetime", DateUtils.format(invoice.getDate("issuetime")));
        String code;
        String message;
        try {
            // The url comes from config bdm_mcloud/url, with 10000 for both timeouts.
            JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(ImcConfigUtil.getValue("bdm_mcloud", "url"), null,
                    body.toJSONString(), 10000, 10000));
            code = answer.getString("errcode");
            message = answer.getString("description");
        } catch (RuntimeException e) {
            LOGGER.error("dealInvoice2Mcloud " + invoice.getString("invoiceno"), e);
            code = "9999";
            message = e.getMessage();
        }
        // Only rows not already at "0000" are touched, so rows that succeeded before keep their
        // result.
        DynamicObject[] logs = BusinessDataServiceHelper.load(QR_CALLBACK_LOG, "retry_times,callback_code,callback_msg",
                new QFilter("vat_invoice_ids", "=", invoice.getPkValue())
                        .and("bus_type", "=", InvsmQrCallbackLogConstant.BusTypeEnum.M_CLOUDE.getValue())
                        .and("callback_code", "!=", "0000").toArray());
        for (DynamicObject log : logs) {
            log.set("callback_code", code);
            log.set("callback_msg", StringUtils.left(message, 500));
            // Every touched row gets one more retry, whether this push worked or not.
            log.set("retry_times", log.getInt("retry_times") + 1);
        }
        ImcSaveServiceHelper.update(logs);
    }
}
