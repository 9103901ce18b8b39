/*
 * Posts a caller-built JSON request to the bdm_lqpt_service url plus /collect and returns the
 * answer parsed as a JSONObject, without checking its contents.
 */
package kd.imc.bdm.lqpt.service.collect;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 乐企发票归集（查询）服务：报文带接口类型 api_type，发往配置 bdm_lqpt_service.url 下的 /collect，应答 {errcode, description, data}
 */
public class InvoiceCollectionService {

    public JSONObject send(JSONObject request) {
        String url = ImcConfigUtil.getValue("bdm_lqpt_service", "url");
        // Unlike LqptService, a missing url throws KDBizException instead of returning an error
        // response.
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("未配置乐企服务地址", "InvoiceCollectionService_0", "imc-bdm-common", new Object[0]));
        }
        // HTTP and parse failures are not caught here and reach the caller.
        return JSON.parseObject(HttpClientUtils.postjson(StringUtils.removeEnd(url, "/") + "/collect", null, request.toJSONString(), 10000, 60000));
    }
}
