/*
 * Posts a zip stream to a file service over HttpURLConnection, optionally through an HTTP proxy,
 * and returns the parsed JSON reply when its errcode signals success.
 */
package kd.imc.bdm.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * HTTP调用
 */
public final class HttpUtil {

    private HttpUtil() {
    }

    /**
     * 上传压缩包到发票云文件服务，返回应答 {errcode, description, data: {originalUrl}}
     *
     * @param proxy 代理（host:port），为空时直连
     */
    public static JSONObject uploadZipFile(String url, String proxy, InputStream in, String fileName, Map<String, String> headers,
            String clientId) throws IOException {
        // proxy is split at the first colon into host and port; a value without a numeric port
        // makes Integer.parseInt throw NumberFormatException.
        HttpURLConnection conn = (HttpURLConnection) (StringUtils.isBlank(proxy) ? new URL(url).openConnection()
                : new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(StringUtils.substringBefore(proxy, ":"),
                Integer.parseInt(StringUtils.substringAfter(proxy, ":"))))));
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/zip");
            conn.setRequestProperty("client-id", clientId);
            // The file name is URL-encoded as UTF-8 so non-ASCII names fit in a header; caller
            // headers are applied after the fixed ones and can override them.
            conn.setRequestProperty("file-name", URLEncoder.encode(fileName, StandardCharsets.UTF_8.name()));
            headers.forEach(conn::setRequestProperty);
            try (OutputStream out = conn.getOutputStream()) {
                IOUtils.copy(in, out);
            }
            // getInputStream throws IOException for an error HTTP status, and an errcode other
            // than "0000" is raised as an IOException carrying the description.
            try (InputStream answer = conn.getInputStream()) {
                JSONObject result = JSON.parseObject(IOUtils.toString(answer, StandardCharsets.UTF_8));
                if (!"0000".equals(result.getString("errcode"))) {
                    throw new IOException(result.getString("description"));
                }
                return result;
            }
        } finally {
            // disconnect runs in finally on both success and failure; the input stream in is not
            // closed here.
            conn.disconnect();
        }
    }
}
