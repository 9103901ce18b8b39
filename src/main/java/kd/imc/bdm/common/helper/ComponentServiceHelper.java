/*
 * Builds the tax-control component address for a device and exchanges JSON with it.
 * getComponentRequestUrl checks the device against bdm_tax_equipment before delegating to
 * getComponentUrl. doPost sends the body and turns a runtime failure into an error answer, and the
 * typed doPost converts that answer's data section into a ComponentResponse. Callers therefore
 * read the error code from the answer for connection failures instead of catching an exception.
 */
package kd.imc.bdm.common.helper;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 税控开票组件：组件服务地址取配置 bdm_component.url，每台设备的组件客户端名为 租户id+设备编号，
 * 请求地址为 组件服务地址/客户端名；报文 {czlx, hxbzdh, sjd}，应答 {errcode, description, sjd}
 */
public final class ComponentServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(ComponentServiceHelper.class);

    private ComponentServiceHelper() {
    }

    /**
     * 设备的组件客户端地址
     */
    public static String getComponentUrl(String equipmentNo) {
        String url = ImcConfigUtil.getValue("bdm_component", "url");
        if (StringUtils.isBlank(url)) {
            throw new KDBizException(ResManager.loadKDString("未配置开票组件服务地址", "ComponentServiceHelper_0",
                    "imc-bdm-common", new Object[0]));
        }
        // A trailing slash in the config is dropped before the separator, and the tenant id and
        // device number are joined with no separator. For example, config "svc/", tenant "t1" and
        // device "A01" give "svc/t1A01"; a null device adds nothing.
        return StringUtils.removeEnd(url, "/") + '/' + RequestContext.get().getTenantId() + StringUtils.defaultString(equipmentNo);
    }

    /**
     * 向设备发请求的地址，设备须是已维护的税控设备
     */
    public static String getComponentRequestUrl(String equipmentNo) {
        if (StringUtils.isBlank(equipmentNo)) {
            throw new KDBizException(ResManager.loadKDString("请选择开票设备", "ComponentServiceHelper_1",
                    "imc-bdm-common", new Object[0]));
        }
        // Only a device number already stored in bdm_tax_equipment is accepted.
        if (!QueryServiceHelper.exists("bdm_tax_equipment", new QFilter("equipmentno", "=", equipmentNo).toArray())) {
            throw new KDBizException(String.format(ResManager.loadKDString("开票设备%s不存在", "ComponentServiceHelper_2",
                    "imc-bdm-common", new Object[0]), equipmentNo));
        }
        return getComponentUrl(equipmentNo);
    }

    /**
     * 发送报文，返回组件的应答；组件连接失败时返回码为9999
     */
    public static JSONObject doPost(String url, String body) {
        // Logs the full request body and the answer at info level.
        LOGGER.info("开票组件请求：" + url + " " + body);
        try {
            String answer = HttpClientUtils.postjson(url, null, body, 10000, 60000);
            LOGGER.info("开票组件应答：" + answer);
            return JSON.parseObject(answer);
        } catch (RuntimeException e) {
            LOGGER.error("开票组件连接失败", e);
            JSONObject error = new JSONObject();
            error.put("errcode", ErrorType.FAIL.getCode());
            error.put("description", String.format(ResManager.loadKDString("开票组件连接失败，请确认组件已启动：%s",
                    "ComponentServiceHelper_3", "imc-bdm-common", new Object[0]), e.getMessage()));
            return error;
        }
    }

    /**
     * 发送报文，应答的数据段(sjd)转为指定类型
     */
    public static <T> ComponentResponse<T> doPost(String url, String body, Class<T> clazz) {
        JSONObject answer = doPost(url, body);
        ComponentResponse<T> response = new ComponentResponse<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        JSONObject sjd = answer.getJSONObject("sjd");
        if (sjd != null) {
            // Without a data section setResponse is not called. The error answer built by doPost
            // has no sjd, so in that case only errcode and description are filled.
            response.setResponse(sjd.toJavaObject(clazz));
        }
        return response;
    }
}
