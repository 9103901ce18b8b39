/*
 * Posts a MsgRequest as JSON to a path under the configured mobile cloud URL and parses the reply
 * into MsgResponse. send reads the URL from bdm_ismc_config_move, joins it with the path, and logs
 * both the request and the response. It turns a missing URL or any IOException into an error
 * response with the FAIL code instead of throwing. post performs the raw HTTP exchange and turns
 * statuses of 400 and above into an IOException, so both kinds of failure end up in the catch in
 * send.
 */
package kd.imc.bdm.common.message.send;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgRequest;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.ImcConfigUtil;

/**
 * 向移动云(imac)发送报文，地址取移动云配置
 */
public class SendMsg2Imac {

    private static final Log LOGGER = LogFactory.getLog(SendMsg2Imac.class);

    public static MsgResponse send(MsgRequest request, String path) {
        Map<String, String> moveConfig = ImcConfigUtil.getValue("bdm_ismc_config_move");
        String cloudUrl = moveConfig.get("bdm_ismc_config_move_cloud_url");
        if (StringUtils.isBlank(cloudUrl)) {
            return MsgResponse.valueOfError(ResManager.loadKDString("未配置移动云地址", "SendMsg2Imac_0", "imc-bdm-common", new Object[0]),
                    ErrorType.FAIL.getCode());
        }
        // One trailing slash is removed before the path is appended. For example, a base ending in
        // app/ with the path /x gives app/x, so the path is expected to start with a slash.
        String url = cloudUrl.endsWith("/") ? cloudUrl.substring(0, cloudUrl.length() - 1) + path : cloudUrl + path;
        String body = JSON.toJSONString(request);
        LOGGER.info("SendMsg2Imac request: " + body);
        try {
            String answer = post(url, body);
            LOGGER.info("SendMsg2Imac response: " + answer);
            // Parse failures are not IOExceptions, so they are not caught here and reach the
            // caller.
            return JSON.parseObject(answer, MsgResponse.class);
        } catch (IOException e) {
            LOGGER.error("SendMsg2Imac error", e);
            return MsgResponse.valueOfError(String.format(ResManager.loadKDString("调用移动云服务失败：%s", "SendMsg2Imac_1", "imc-bdm-common", new Object[0]),
                    e.getMessage()), ErrorType.FAIL.getCode());
        }
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The connect timeout is 10 seconds and the read timeout is 30 seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int status = conn.getResponseCode();
            // For error statuses the body is read from the error stream, which can be null; that
            // is why there is an empty-string fallback.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            String answer = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            if (status >= 400) {
                // The error body goes into the exception message, so it reaches both the log and
                // the error response text.
                throw new IOException("HTTP " + status + " " + answer);
            }
            return answer;
        } finally {
            // disconnect runs in finally, so the connection is released whether the call succeeds
            // or fails.
            conn.disconnect();
        }
    }
}
