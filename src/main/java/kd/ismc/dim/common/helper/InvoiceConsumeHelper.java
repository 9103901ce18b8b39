/*
 * Posts one invoice as an invoiceResult message to the invoice cloud receive path. The entity is
 * turned into a map, wrapped in a one-element list inside MsgRequest, serialised with a fixed date
 * format and sent as JSON. MsgException is thrown when the URL is not configured or the reply is
 * not a success, so the caller sees every failure as an exception.
 */
package kd.ismc.dim.common.helper;

import java.util.Collections;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.ismc.dim.common.message.constant.ErrorType;
import kd.ismc.dim.common.message.exception.MsgException;
import kd.ismc.dim.common.message.model.MsgRequest;
import kd.ismc.dim.common.util.DynamicObjectUtil;
import kd.ismc.dim.common.util.IsmcConfigUtil;

/**
 * 发票结果消息：把税控系统云的发票数据(含明细)推送给发票云，地址取参数配置 dim_imc_config / dim_invoice_cloud_url
 */
public class InvoiceConsumeHelper {

    private static final Log LOGGER = LogFactory.getLog(InvoiceConsumeHelper.class);

    private static final String RECEIVE_PATH = "/kapi/app/imc/invoiceReceive";

    private static final String MSG_TYPE = "invoiceResult";

    public static void sendOneInvoiceMessage(DynamicObject invoice) {
        String cloudUrl = IsmcConfigUtil.getValue("dim_imc_config", "dim_invoice_cloud_url");
        if (StringUtils.isBlank(cloudUrl)) {
            throw new MsgException("未配置发票云地址(dim_invoice_cloud_url)，发票消息未发送");
        }
        MsgRequest request = new MsgRequest();
        request.setMsgType(MSG_TYPE);
        request.setReqData(Collections.singletonList(DynamicObjectUtil.dynamicObject2Map(invoice)));
        // Dates are written as yyyy-MM-dd HH:mm:ss text instead of fastjson's default numeric
        // timestamp.
        String body = JSON.toJSONStringWithDateFormat(request, "yyyy-MM-dd HH:mm:ss");
        LOGGER.info("sendOneInvoiceMessage request: " + body);
        String answer = HttpClientUtils.postjson(cloudUrl + RECEIVE_PATH, null, body, 10000, 30000);
        LOGGER.info("sendOneInvoiceMessage response: " + answer);
        JSONObject response = JSON.parseObject(answer);
        // Success needs errorCode to equal the SUCCESS code. If the reply does not parse into an
        // object, the raw reply text goes into the error message instead of errorMsg.
        if (response == null || !ErrorType.SUCCESS.getCode().equals(response.getString("errorCode"))) {
            throw new MsgException(String.format("发票号码:%s的发票消息发送失败：%s", invoice.getString("invoiceno"),
                    response == null ? answer : response.getString("errorMsg")));
        }
    }
}
