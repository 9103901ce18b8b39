/*
 * HTTP client for the external invoice service. channelOf turns an equipment type and a fully
 * digital flag into a channel name. send wraps a message type and payload in a MsgRequest, posts
 * it as JSON to the configured base URL plus the channel, and parses the reply into a MsgResponse.
 * toJson flattens a bill into a JSON payload. The request helpers in this package build their
 * payloads and call send.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.constant.EquipmentType;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 开票服务（税控设备：主机模式、百望服务器、领优服务器、税控组件、虚拟设备；数电开票通道）的报文收发。
 * 报文 {msgType, reqData} 发往 配置 sim_invoice_service.url 下的 /{通道}，返回 {errorCode, errorMsg, respData}
 */
public final class TaxInvoiceServiceClient {

    private static final Log LOGGER = LogFactory.getLog(TaxInvoiceServiceClient.class);

    /**
     * The channel names are used as the last path segment of the service URL.
     */
    public static final String CHANNEL_ALL_ELE = "allele";
    public static final String CHANNEL_LQPT = "lqpt";
    public static final String CHANNEL_HOST_MODE = "hostmode";
    public static final String CHANNEL_BW_SERVER = "bwserver";
    public static final String CHANNEL_LY_SERVER = "lyserver";
    public static final String CHANNEL_COMPONENT = "component";
    public static final String CHANNEL_VIRTUAL = "virtual";

    private TaxInvoiceServiceClient() {
    }

    /**
     * 设备类型对应的通道：3 虚拟设备，4/6/7 主机模式（含区块链），8 百望服务器，9/10/11 领优服务器，其余为税控组件
     */
    public static String channelOf(String equipmentType, boolean allEle) {
        // The fully digital flag is checked first, so the equipment type is ignored when it is
        // set.
        if (allEle) {
            return CHANNEL_ALL_ELE;
        }
        // The ly-server check comes before the switch, so any type that EquipmentType recognizes
        // as an ly server goes there, whatever its code.
        if (EquipmentType.isLyServer(equipmentType)) {
            return CHANNEL_LY_SERVER;
        }
        // A null type becomes empty text and, like any unlisted code, falls to the component
        // channel.
        switch (StringUtils.defaultString(equipmentType)) {
            case "3":
                return CHANNEL_VIRTUAL;
            case "4":
            case "6":
            case "7":
                return CHANNEL_HOST_MODE;
            case "8":
                return CHANNEL_BW_SERVER;
            default:
                return CHANNEL_COMPONENT;
        }
    }

    public static MsgResponse send(String channel, String msgType, Object reqData) {
        // The base URL is read from configuration on every call, so a changed setting takes effect
        // without a restart of this class.
        String url = ImcConfigUtil.getValue("sim_invoice_service", "url");
        // A blank URL returns a failure response without making a network call.
        if (StringUtils.isBlank(url)) {
            return MsgResponse.valueOfError(ResManager.loadKDString("未配置开票服务地址", "TaxInvoiceServiceClient_0",
                    "imc-sim-formplugin", new Object[0]), ErrorType.FAIL.getCode());
        }
        MsgRequest request = new MsgRequest();
        request.setMsgType(msgType);
        request.setReqData(reqData);
        String body = JSON.toJSONString(request);
        try {
            // A trailing slash is removed from the base URL, so a base ending in "/" plus channel
            // "lqpt" still gets exactly one slash between them.
            String answer = HttpClientUtils.postjson(StringUtils.removeEnd(url, "/") + "/" + channel, null, body, 10000, 60000);
            MsgResponse response = JSON.parseObject(answer, MsgResponse.class);
            // A null reply or a reply without an error code is turned into a "no answer" failure,
            // so a returned response always carries an error code.
            if (response == null || StringUtils.isBlank(response.getErrorCode())) {
                return MsgResponse.valueOfError(ResManager.loadKDString("开票服务无应答", "TaxInvoiceServiceClient_1",
                        "imc-sim-formplugin", new Object[0]), ErrorType.FAIL.getCode());
            }
            return response;
        } catch (RuntimeException e) {
            LOGGER.error("TaxInvoiceServiceClient " + msgType + " failed", e);
            return MsgResponse.valueOfError(String.format(ResManager.loadKDString("调用开票服务失败：%s", "TaxInvoiceServiceClient_2",
                    "imc-sim-formplugin", new Object[0]), e.getMessage()), ErrorType.FAIL.getCode());
        }
    }

    /**
     * 单据转报文：基础资料取主键，日期为 yyyy-MM-dd HH:mm:ss，分录为数组
     */
    public static JSONObject toJson(DynamicObject bill) {
        // The top-level map goes through plain's Map branch, and the cast relies on
        // dynamicObject2Map returning a Map.
        return (JSONObject) plain(DynamicObjectUtil.dynamicObject2Map(bill));
    }

    @SuppressWarnings("unchecked")
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            // A referenced data object is replaced by its primary key only.
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Date) {
            // A new SimpleDateFormat is created for each value because the class is not
            // thread-safe, and it formats in the JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof Map) {
            // JSONObject(true) keeps insertion order, so fields appear in the same order as in the
            // source map.
            JSONObject json = new JSONObject(true);
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                json.put(e.getKey(), plain(e.getValue()));
            }
            return json;
        }
        // Entry lists become arrays, and each element is flattened recursively.
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object o : (List<Object>) value) {
                array.add(plain(o));
            }
            return array;
        }
        // Strings, numbers, booleans and null pass through unchanged.
        return value;
    }
}
