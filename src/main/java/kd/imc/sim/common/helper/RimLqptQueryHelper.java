/*
 * Looks up an invoice on the "lqpt" channel of the invoice service by tax number, type, code,
 * number and issue date. It copies the issue time the service returns, with hours, minutes and
 * seconds, into the response's kprq.
 */
package kd.imc.sim.common.helper;

import java.util.Date;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.lqpt.model.response.collect.InvoiceStatusQueryResponse;
import kd.imc.sim.common.helper.issueinvoice.TaxInvoiceServiceClient;

/**
 * 乐企归集：按发票代码、号码查询发票（收票方也可查）
 */
public class RimLqptQueryHelper {

    /**
     * 发票入账状态查询，应答带税局记录的开票日期（含时分秒）
     */
    public InvoiceStatusQueryResponse invoiceAccountingQuery(String taxNo, String invoiceType, String invoiceCode, String invoiceNo,
            Date issueTime) {
        JSONObject query = new JSONObject();
        query.put("nsrsbh", taxNo);
        query.put("invoicetype", invoiceType);
        query.put("invoicecode", invoiceCode);
        query.put("invoiceno", invoiceNo);
        query.put("issuetime", DateUtils.format(issueTime));
        MsgResponse response = TaxInvoiceServiceClient.send("lqpt", "getInvoice", query);
        // Any error code other than success becomes a KDBizException carrying the service's
        // message, so a returned response always comes from a successful call.
        if (!ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            throw new KDBizException(response.getErrorMsg());
        }
        JSONArray found = JSON.parseArray(response.getRespData());
        InvoiceStatusQueryResponse answer = new InvoiceStatusQueryResponse();
        // A null or empty result array still returns a response, with kprq left unset. When
        // several rows come back, only the first is read.
        if (found != null && !found.isEmpty()) {
            // The returned issuetime text must follow the "yyyy-MM-dd HH:mm:ss" pattern that is
            // passed to stringToDate.
            answer.setKprq(DateUtils.stringToDate(found.getJSONObject(0).getString("issuetime"), "yyyy-MM-dd HH:mm:ss"));
        }
        return answer;
    }
}
