/*
 * Sends a request object to the configured invoice service and turns the JSON answer into an
 * LqptResponse. The static INTERFACES table maps each supported request class to a message type
 * and to the class that respData is parsed into. send looks the request up in that table, wraps it
 * as {msgType, reqData}, posts it to the configured url plus /lqpt, and copies errorCode and
 * errorMsg from the answer. Configuration and connection problems come back as code 9999 rather
 * than being thrown.
 */
package kd.imc.bdm.lqpt.service;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmapply.RedConfirmBillApplyRequest;
import kd.imc.bdm.lqpt.model.request.base.summary.SummaryQueryRequest;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmapply.RedConfirmBillApplyResponse;
import kd.imc.bdm.lqpt.model.response.base.summary.SummaryQueryResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * 乐企平台接口：报文 {msgType, reqData} 发往开票服务地址(sim_invoice_service.url)的乐企通道，
 * 应答 {errorCode, errorMsg, respData}，respData 按请求对应的应答类型解析
 */
public class LqptService {

    /** 请求类型 -> 报文类型、应答类型 */
    private static final Map<Class<?>, Object[]> INTERFACES = new HashMap<>();

    static {
        // Element 0 is the msgType string and element 1 is the response class; send relies on this
        // order and casts element 1 to Class.
        INTERFACES.put(SummaryQueryRequest.class, new Object[]{"summaryQuery", SummaryQueryResponse.class});
        INTERFACES.put(RedConfirmBillApplyRequest.class, new Object[]{"redConfirmApply", RedConfirmBillApplyResponse.class});
    }

    public LqptResponse send(Object request) {
        // The lookup uses the exact runtime class, so a subclass of a registered request is not
        // found and gets code 9999.
        Object[] api = INTERFACES.get(request.getClass());
        String url = ImcConfigUtil.getValue("sim_invoice_service", "url");
        if (api == null || StringUtils.isBlank(url)) {
            return new LqptResponse("9999", ResManager.loadKDString("未配置乐企服务地址或不支持的乐企接口", "LqptService_0",
                    "imc-bdm-common", new Object[0]), null);
        }
        JSONObject message = new JSONObject(true);
        message.put("msgType", api[0]);
        message.put("reqData", request);
        JSONObject answer;
        try {
            // The trailing slash is removed first, so a url ending in / does not produce a double
            // slash before lqpt.
            answer = JSON.parseObject(HttpClientUtils.postjson(StringUtils.removeEnd(url, "/") + "/lqpt", null,
                    message.toJSONString(), 10000, 60000));
        } catch (RuntimeException e) {
            return new LqptResponse("9999", String.format(ResManager.loadKDString("乐企服务连接失败：%s", "LqptService_1",
                    "imc-bdm-common", new Object[0]), e.getMessage()), null);
        }
        // A blank respData gives a null body, while errorCode and errorMsg are still copied.
        String respData = answer.getString("respData");
        return new LqptResponse(answer.getString("errorCode"), answer.getString("errorMsg"),
                StringUtils.isBlank(respData) ? null : JSON.parseObject(respData, (Class<?>) api[1]));
    }
}
