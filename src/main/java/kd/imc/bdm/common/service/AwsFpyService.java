/*
 * Wraps the configured file service. newInstance reads dim_imc_config_fpy, requires a url, strips
 * one trailing slash and defaults the proxy to an empty string. getAccessToken posts the client
 * credentials as JSON to the token path under that base URL, and returns the token or throws
 * MsgException carrying the reply's errcode. replaceUrl is static and reads the configuration on
 * every call. It swaps the scheme and host of a link for those of the configured url while keeping
 * the link's own path.
 */
package kd.imc.bdm.common.service;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.bos.util.HttpClientUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 发票云文件服务(AWS)：地址、代理取配置 dim_imc_config_fpy（url、proxy），凭客户端id和密钥换取访问令牌
 */
public class AwsFpyService {

    private static final String CONFIG_TYPE = "dim_imc_config_fpy";
    /**
     * This is appended to baseUrl, which has no trailing slash, so the path begins with one.
     */
    private static final String TOKEN_PATH = "/base/oauth/token";

    private final String baseUrl;
    private final String proxy;

    private AwsFpyService(String baseUrl, String proxy) {
        this.baseUrl = baseUrl;
        this.proxy = proxy;
    }

    public static AwsFpyService newInstance() {
        Map<String, String> config = ImcConfigUtil.getValue(CONFIG_TYPE);
        String baseUrl = ImcConfigUtil.getValue(config, "url", "dim_imc_config_fpy_url");
        if (StringUtils.isBlank(baseUrl)) {
            throw new KDBizException(ResManager.loadKDString("未配置发票云文件服务地址", "AwsFpyService_0", "imc-bdm-common", new Object[0]));
        }
        // removeEnd strips only a single trailing slash.
        return new AwsFpyService(StringUtils.removeEnd(baseUrl, "/"),
                StringUtils.defaultString(ImcConfigUtil.getValue(config, "proxy", "dim_imc_config_fpy_proxy")));
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * 访问文件服务的代理，未配置时为空串
     */
    public String getProxy() {
        return proxy;
    }

    /**
     * 用客户端id和密钥换取访问令牌
     */
    public String getAccessToken(String clientId, String clientSecret) {
        JSONObject request = new JSONObject();
        request.put("client_id", clientId);
        request.put("client_secret", clientSecret);
        JSONObject answer = JSON.parseObject(HttpClientUtils.postjson(baseUrl + TOKEN_PATH, null, request.toJSONString(), 10000, 30000));
        JSONObject data = answer.getJSONObject("data");
        // Success needs errcode 0000, a data object and a non-blank access_token. If any of these
        // is missing, the method throws with the reply's errcode as the code, which may be null,
        // and the reply's description in the message.
        if (!"0000".equals(answer.getString("errcode")) || data == null || StringUtils.isBlank(data.getString("access_token"))) {
            throw new MsgException(answer.getString("errcode"), String.format(ResManager.loadKDString("获取发票云访问令牌失败：%s",
                    "AwsFpyService_1", "imc-bdm-common", new Object[0]), answer.getString("description")));
        }
        return data.getString("access_token");
    }

    /**
     * 发票云文件链接换成配置的文件服务地址（私有部署时文件服务地址不同），未配置时原样返回
     */
    public static String replaceUrl(String url) {
        String baseUrl = ImcConfigUtil.getValue(ImcConfigUtil.getValue(CONFIG_TYPE), "url", "dim_imc_config_fpy_url");
        // A blank link, or one without a scheme separator, is also returned as it is.
        if (StringUtils.isBlank(url) || StringUtils.isBlank(baseUrl) || !url.contains("://")) {
            return url;
        }
        // pathStart is the first slash after the link's host, and -1 means the link has no path.
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        int baseHostEnd = baseUrl.indexOf('/', baseUrl.indexOf("://") + 3);
        String host = baseHostEnd < 0 ? baseUrl : baseUrl.substring(0, baseHostEnd);
        // When the link has no path, only the configured host is returned.
        return pathStart < 0 ? host : host + url.substring(pathStart);
    }
}
